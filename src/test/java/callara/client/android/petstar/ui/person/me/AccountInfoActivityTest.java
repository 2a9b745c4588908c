package callara.client.android.petstar.ui.person.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.petstar.Profiles;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoActivityTest {

    private static AccountInfoActivity open(String mobile) throws Exception {
        Stage.login(mobile, "before");
        return Stage.start(AccountInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountInfoActivity.class));
    }

    @Test
    public void editsAvatarNicknameGenderAndSignature() throws Exception {
        AccountInfoActivity info = open("13820000001");
        State.User me = Profiles.me("13820000001");

        Stage.click(info, R.id.icon_layout);
        Profiles.clickText(info, "手机相册选取");
        Profiles.pick(info, Profiles.picture("avatar"));
        Stage.until(() -> me.icon != null);
        assertTrue(Profiles.state().files.containsKey(me.icon.substring(me.icon.indexOf("/files/") + 7)));

        Stage.click(info, R.id.name_layout);
        EditNickNameActivity name = Stage.next(info, EditNickNameActivity.class);
        ((EditText) name.findViewById(R.id.edit)).setText("after");
        Stage.click(name, R.id.title_bar_right);
        Stage.until(() -> "after".equals(me.nickName));
        assertEquals("after", ((TextView) info.findViewById(R.id.nickname)).getText().toString());

        Stage.click(info, R.id.gender_layout);
        Stage.click(Stage.next(info, EditGenderActivity.class), R.id.girl_layout);
        Stage.until(() -> me.gender == 2);
        assertEquals("女", ((TextView) info.findViewById(R.id.gender)).getText().toString());

        Stage.click(info, R.id.sign_layout);
        EditSignActivity sign = Stage.next(info, EditSignActivity.class);
        ((EditText) sign.findViewById(R.id.edit)).setText("爱狗人士");
        Stage.click(sign, R.id.title_bar_left);
        Stage.until(() -> "爱狗人士".equals(me.signText));
        assertEquals("爱狗人士", ((TextView) info.findViewById(R.id.sign)).getText().toString());
    }

    @Test
    public void choosesMyCityFromTheProvinceList() throws Exception {
        AccountInfoActivity info = open("13820000002");
        State.User me = Profiles.me("13820000002");

        Stage.click(info, R.id.city_layout);
        EditLocationActivity provinces = Stage.next(info, EditLocationActivity.class);
        ListView list = (ListView) provinces.findViewById(R.id.cities_recycler_view);
        Stage.until(() -> list.getAdapter().getCount() > 1);
        Profiles.clickRow(list, "广东");
        ChoiceCityActivity cities = Stage.next(provinces, ChoiceCityActivity.class);
        Profiles.clickRow((ListView) cities.findViewById(R.id.cities_recycler_view), "深圳");
        Profiles.returnResult(provinces, cities);
        Profiles.returnResult(info, provinces);
        Stage.until(() -> me.cityId == 440300);
        assertEquals("深圳", me.cityName);
        assertEquals("广东 深圳", ((TextView) info.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void nicknameChecks() throws Exception {
        AccountInfoActivity info = open("13820000003");
        State.User me = Profiles.me("13820000003");
        Stage.click(info, R.id.name_layout);
        EditNickNameActivity name = Stage.next(info, EditNickNameActivity.class);
        EditText edit = (EditText) name.findViewById(R.id.edit);

        edit.setText("   ");
        Stage.click(name, R.id.title_bar_right);
        assertEquals("昵称不允许为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!name.isFinishing());

        // 20 Chinese characters are 40 units: the field keeps the first 32 (16 characters)
        edit.setText("");
        edit.getText().append("一二三四五六七八九十一二三四五六七八九十");
        assertEquals("一二三四五六七八九十一二三四五六", edit.getText().toString());
        Stage.click(name, R.id.title_bar_right);
        Stage.until(() -> "一二三四五六七八九十一二三四五六".equals(me.nickName));
    }
}
