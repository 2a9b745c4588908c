package callara.client.android.petstar.ui.person.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;

import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

    /**
     * Logs in with the caller's mobile and starts the account screen directly by explicit intent;
     * each test passes its own mobile.
     */
    private static AccountInfoActivity open(String mobile) throws Exception {
        Stage.login(mobile, "before");
        return Stage.start(AccountInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountInfoActivity.class));
    }

    @Test
    public void editsAvatarNicknameGenderAndSignature() throws Exception {
        AccountInfoActivity info = open("13820000001");
        State.User me = Stage.me();

        Stage.click(info, R.id.icon_layout);
        Stage.clickText(info, "手机相册选取");
        Stage.pick(info, Stage.picture("avatar"));
        Stage.until(() -> me.icon != null);
        assertTrue(Profiles.state().files.containsKey(me.icon.substring(me.icon.indexOf("/files/") + 7)));

        Stage.click(info, R.id.name_layout);
        EditNickNameActivity name = Stage.next(info, EditNickNameActivity.class);
        ((EditText) name.findViewById(R.id.edit)).setText("after");
        // The nickname is saved with the right title-bar button, while the signature below is
        // committed by pressing the left one.
        Stage.click(name, R.id.title_bar_right);
        Stage.until(() -> "after".equals(me.nickName));
        assertEquals("after", ((TextView) info.findViewById(R.id.nickname)).getText().toString());

        Stage.click(info, R.id.gender_layout);
        Stage.click(Stage.next(info, EditGenderActivity.class), R.id.girl_layout);
        // Tapping the girl row must store gender 2, which the account screen then shows as "女"
        // (female).
        Stage.until(() -> me.gender == 2);
        assertEquals("女", ((TextView) info.findViewById(R.id.gender)).getText().toString());

        Stage.click(info, R.id.sign_layout);
        EditSignActivity sign = Stage.next(info, EditSignActivity.class);
        ((EditText) sign.findViewById(R.id.edit)).setText("爱狗人士");
        Stage.click(sign, R.id.title_bar_left);
        Stage.until(() -> "爱狗人士".equals(me.signText));
        assertEquals("爱狗人士", ((TextView) info.findViewById(R.id.sign)).getText().toString());
    }

    /** The platform's geocoder, which names the place of any fix 浙江 杭州. */
    @Implements(Geocoder.class)
    public static class HangzhouGeocoder {
        /**
         * Ignores the coordinates and maxResults and returns a one-element list whose Address has
         * only admin area and locality set; the GPS row later shows them joined by a space.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("浙江");
            address.setLocality("杭州");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = HangzhouGeocoder.class)
    public void choosesMyCityFromTheListOrByLocation() throws Exception {
        AccountInfoActivity info = open("13820000002");
        State.User me = Stage.me();

        Stage.click(info, R.id.city_layout);
        EditLocationActivity provinces = Stage.next(info, EditLocationActivity.class);
        ListView list = (ListView) provinces.findViewById(R.id.cities_recycler_view);
        Stage.until(() -> list.getAdapter().getCount() > 1);
        // Rows are matched by the string value of their adapter item, which is why the province
        // list is waited on above until it has items.
        Stage.tapRow(list, row -> "广东".equals(String.valueOf(row)));
        ChoiceCityActivity cities = Stage.next(provinces, ChoiceCityActivity.class);
        Stage.tapRow((ListView) cities.findViewById(R.id.cities_recycler_view), row -> "深圳".equals(String.valueOf(row)));
        // Results go back in reverse order of opening: the city screen's result goes to the
        // province screen, then the province screen's result goes to the account screen, and only
        // after both does the test expect the server record to change.
        Stage.returnResult(provinces, cities);
        Stage.returnResult(info, provinces);
        // The id 440300 is expected together with the name 深圳, and the account screen joins
        // province and city as "广东 深圳".
        Stage.until(() -> me.cityId == 440300);
        assertEquals("深圳", me.cityName);
        assertEquals("广东 深圳", ((TextView) info.findViewById(R.id.location)).getText().toString());

        // or where the phone is: the GPS row locates, then offers the place found
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled on the shadow LocationManager before the location screen opens, so the
        // GPS row finds an enabled provider.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Stage.click(info, R.id.city_layout);
        EditLocationActivity located = Stage.next(info, EditLocationActivity.class);
        TextView gps = (TextView) located.findViewById(R.id.gps_location);
        // The first tap starts locating; the simulated fix and the geocoder shadow then turn the
        // row text into "浙江 杭州", and the second tap chooses that place.
        gps.performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        shadowOf(locations).simulateLocation(fix);
        Stage.until(() -> "浙江 杭州".equals(gps.getText().toString()));
        gps.performClick();
        Stage.returnResult(info, located);
        // The located place must be saved as city id 330100, replacing the 440300 chosen from the
        // list earlier.
        Stage.until(() -> me.cityId == 330100);
    }

    @Test
    public void nicknameChecks() throws Exception {
        AccountInfoActivity info = open("13820000003");
        State.User me = Stage.me();
        Stage.click(info, R.id.name_layout);
        EditNickNameActivity name = Stage.next(info, EditNickNameActivity.class);
        EditText edit = (EditText) name.findViewById(R.id.edit);

        // A name of only spaces is refused with the toast "昵称不允许为空" (nickname may not be empty),
        // and the editor stays open.
        edit.setText("   ");
        Stage.click(name, R.id.title_bar_right);
        assertEquals("昵称不允许为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!name.isFinishing());

        // 20 Chinese characters are 40 units: the field keeps the first 32 (16 characters)
        edit.setText("");
        edit.getText().append("一二三四五六七八九十一二三四五六七八九十");
        assertEquals("一二三四五六七八九十一二三四五六", edit.getText().toString());
        Stage.click(name, R.id.title_bar_right);
        // The truncated 16-character text is what reaches the server.
        Stage.until(() -> "一二三四五六七八九十一二三四五六".equals(me.nickName));
    }

    @Test
    public void editsMyDeliveryAddress() throws Exception {
        AccountInfoActivity info = open("13820000004");
        State.User me = Stage.me();
        Stage.click(info, R.id.address_layout);
        // The click does not start the address editor at once, so the test waits for a pending
        // started activity before taking it.
        Stage.until(() -> shadowOf(info).peekNextStartedActivity() != null);
        EditReceiveAddressActivity edit = Stage.next(info, EditReceiveAddressActivity.class);
        ((EditText) edit.findViewById(R.id.name_edit)).setText("张三");
        ((EditText) edit.findViewById(R.id.mobile_edit)).setText("1391234567");
        ((EditText) edit.findViewById(R.id.address_edit)).setText("科技园一路1号");
        ((EditText) edit.findViewById(R.id.zipcode_edit)).setText("518000");
        Stage.click(edit, R.id.city_edit);
        // The area picker is a popup window; Robolectric's latest popup gives its content view,
        // with the province wheel and the done button.
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        WheelVerticalView provinces = (WheelVerticalView) window.findViewById(R.id.provinces);
        // The selection is set again on each poll until reading it back gives 1, which covers a
        // wheel whose items arrive later; the check below only requires two words joined by one
        // space.
        Stage.until(() -> {
            provinces.setCurrentItem(1);
            return provinces.getCurrentItem() == 1;
        });
        window.findViewById(R.id.done).performClick();
        String area = ((TextView) edit.findViewById(R.id.city_edit)).getText().toString();
        // The area text is passed as the assertion message, so a failure shows what was actually
        // filled in.
        assertTrue(area, area.matches("\\S+ \\S+"));

        // The mobile typed above has ten digits, so saving is refused with "手机号码位数不对" (wrong
        // number of digits); after an eleven-digit number the save goes through.
        Stage.click(edit, R.id.title_bar_right);
        assertEquals("手机号码位数不对", ShadowToast.getTextOfLatestToast());
        ((EditText) edit.findViewById(R.id.mobile_edit)).setText("13912345678");
        Stage.click(edit, R.id.title_bar_right);
        // The editor finishing marks a successful save; the server record must then hold the
        // picked area, the corrected mobile and the zip code.
        Stage.until(edit::isFinishing);
        assertEquals(area, me.deliveryAddress.area);
        assertEquals("13912345678", me.deliveryAddress.mobile);
        assertEquals("518000", me.deliveryAddress.post);

        // Reopening the editor must show the saved street address, so the editor fills its fields
        // from the saved data.
        Stage.click(info, R.id.address_layout);
        Stage.until(() -> shadowOf(info).peekNextStartedActivity() != null);
        EditReceiveAddressActivity again = Stage.next(info, EditReceiveAddressActivity.class);
        assertEquals("科技园一路1号", ((TextView) again.findViewById(R.id.address_edit)).getText().toString());
    }
}
