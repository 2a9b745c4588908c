package callara.client.android.petstar.ui.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.library.location.ClientLocation;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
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
        ShadowToast.reset();
        Stage.click(activity, button);
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The avatar from the album: the action sheet's album button, then the picker's answer. */
    static void pickAvatar(Activity activity) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        activity.findViewById(R.id.profile_image).performClick();
        settle();
        assertTrue(withText(activity.getWindow().getDecorView(), "手机相册选取").performClick());
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(photo.getPath());
        answer(activity, new Intent().putStringArrayListExtra("select_result", paths));
    }

    /** The city picker's answer. */
    static void pickCity(Activity activity, int cityId, String cityName) {
        activity.findViewById(R.id.choice_city_layout).performClick();
        ClientLocation location = new ClientLocation();
        location.cityId = cityId;
        location.cityName = cityName;
        location.provinceName = cityName;
        answer(activity, new Intent().putExtra("clientLocation", location));
    }

    /** The screen the activity started for a result answers RESULT_OK with data. */
    static void answer(Activity activity, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        settle();
    }

    /** Runs the main looper past the next frame (posts wait behind a frame's sync barrier). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
