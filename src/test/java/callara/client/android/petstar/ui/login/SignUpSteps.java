package callara.client.android.petstar.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;

import java.io.File;

import org.robolectric.shadows.ShadowToast;

/** Steps of the account screens their tests share: typing, toasts, the avatar and the city. */
final class SignUpSteps {
    private SignUpSteps() {
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the button and waits for a toast; returns it. */
    static String toastAfter(Activity activity, int button) throws Exception {
        // The reset comes first. Otherwise a toast left from an earlier step would end the wait at
        // once and be returned.
        ShadowToast.reset();
        Stage.click(activity, button);
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The avatar from the album: the action sheet's album button, then the picker's answer. */
    static void pickAvatar(Activity activity) throws Exception {
        File photo = Stage.picture("avatar");
        activity.findViewById(R.id.profile_image).performClick();
        Stage.clickText(activity, "手机相册选取");
        // The album picker is answered with the prepared file.
        Stage.pick(activity, photo);
    }

    /** The city picker's answer. */
    static void pickCity(Activity activity, int cityId, String cityName) {
        activity.findViewById(R.id.choice_city_layout).performClick();
        ClientLocation location = new ClientLocation();
        location.cityId = cityId;
        location.cityName = cityName;
        // Only the id and names are set, and the province takes the same name as the city.
        location.provinceName = cityName;
        Stage.answer(activity, new Intent().putExtra("clientLocation", location));
    }
}
