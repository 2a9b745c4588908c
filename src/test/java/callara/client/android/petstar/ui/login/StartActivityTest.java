/*
 * Tests third-party login from the start screen. A first WeChat login with no account goes through
 * the profile and pet screens and follows the recommended users; a second WeChat login goes
 * straight to the main screen. Refused authorizations or profiles end in a toast.
 * Platform.answerNextActionWith decides how the next platform action answers. Results are checked
 * in the server state, where the WeChat account is looked up as type 4 with the id wechat-uid.
 */
package callara.client.android.petstar.ui.login;

import static callara.client.android.petstar.ui.login.SignUpSteps.toastAfter;
import static callara.client.android.petstar.ui.login.SignUpSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import cn.sharesdk.framework.Platform;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// real bitmap decoding: the platform avatar goes through Fresco's decoder
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static StartActivity startScreen() {
        Stage.servers();
        return Stage.start(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
    }

    @Test
    public void signsUpWithWeChatAndAPetThenLogsInWithWeChat() throws Exception {
        // A second user, expected to end up followed by the new WeChat user.
        State.User other = Stage.user("13833330001", "secret1", "Zhao");
        StartActivity start = startScreen();
        Stage.click(start, R.id.weichat_login_button);
        Stage.until(() -> shadowOf(start).peekNextStartedActivity() != null);

        // not registered (4101): the platform profile fills the sign-up screen, its avatar is uploaded again
        SubmitAccountInfoActivity info = Stage.next(start, SubmitAccountInfoActivity.class);
        // The nickname comes from the platform profile.
        assertEquals("Wechat user", ((TextView) info.findViewById(R.id.nickname_edit)).getText().toString());
        // A controller on the image view shows the platform avatar was handed to Fresco for
        // display.
        Stage.until(() -> ((SimpleDraweeView) info.findViewById(R.id.profile_image)).getController() != null);
        SignUpSteps.pickCity(info, 310100, "上海");
        Stage.click(info, R.id.add_pet_button);
        Stage.until(() -> shadowOf(info).peekNextStartedActivity() != null);
        AddPetActivity addPet = Stage.next(info, AddPetActivity.class);
        // Both the pet screen and the main screen are started from the profile screen.
        Stage.next(info, MainActivity.class);
        SignUpSteps.pickAvatar(addPet);
        type(addPet, R.id.petname_edit, "Dou");
        addPet.findViewById(R.id.breed_layout).performClick();
        PetBreedBean breed = new PetBreedBean();
        breed.id = 2;
        breed.name = "拉布拉多";
        // The breed picker's answer is faked through the result extra, carrying breed id 2.
        Stage.answer(addPet, new Intent().putExtra("result", breed));
        Stage.click(addPet, R.id.title_bar_right);
        Stage.until(() -> shadowOf(addPet).peekNextStartedActivity() != null);

        RecommendUserActivity recommend = Stage.next(addPet, RecommendUserActivity.class);
        Stage.until(() -> recommend.findViewById(R.id.users_recycler_view) != null
                && ((android.widget.ListView) recommend.findViewById(R.id.users_recycler_view)).getAdapter().getCount() > 0);
        // Following all recommended users is sent to the server; the follow is checked further
        // down.
        Stage.click(recommend, R.id.attentionAll);

        State state = Stage.servers().state;
        State.Account account = state.account(4, "wechat-uid");
        State.User user = state.user(account.uid);
        assertEquals("Wechat user", user.nickName);
        assertEquals("Wechat user", account.thirdName);
        assertEquals(310100, user.cityId);
        assertTrue(user.icon.contains("/files/"));
        assertEquals("Dou", state.petsOf(user.uid).get(0).name);
        // The follow may land after the click returns, hence the wait.
        Stage.until(() -> state.follows(user.uid, other.uid));

        // signed up: WeChat now logs straight in
        AccountManager.getInstance().clearLoginAccount();
        StartActivity again = startScreen();
        Stage.click(again, R.id.weichat_login_button);
        Stage.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        Stage.next(again, MainActivity.class);
        assertEquals(user.uid, AccountManager.getInstance().getLoginAccount().getUid());
    }

    @Test
    public void aRefusedAuthorizationOrProfileEndsWithAMessage() throws Exception {
        StartActivity start = startScreen();
        // Set before the tap, so the authorization itself is answered with an error.
        Platform.answerNextActionWith(Platform.ANSWER_ERROR);
        assertEquals("微信授权失败", toastAfter(start, R.id.weichat_login_button));
        Platform.answerNextActionWith(Platform.ANSWER_CANCEL);
        // A cancelled authorization is reported as a failure too.
        assertEquals("QQ授权失败", toastAfter(start, R.id.qq_login_button));
        // Weibo authorizes, the account is not registered, but the profile is refused
        ShadowToast.reset();
        Stage.click(start, R.id.sina_login_button);
        // Set after the tap, so the authorization already under way takes the default answer and
        // the next action, the profile request, gets the error.
        Platform.answerNextActionWith(Platform.ANSWER_ERROR);
        Stage.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("获取微博个人信息失败,请重新授权登录", ShadowToast.getTextOfLatestToast());
        // A null here means none of the three failures opened a screen.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
