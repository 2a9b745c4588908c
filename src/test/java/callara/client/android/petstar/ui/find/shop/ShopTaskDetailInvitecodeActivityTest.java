package callara.client.android.petstar.ui.find.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.FindStage;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopTaskDetailInvitecodeActivityTest {

    private static ShopTaskDetailInvitecodeActivity inviteTask(String mobile) throws Exception {
        ShopAccountActivity account = ShopStage.tasks(mobile);
        ShopStage.tapTask(account, 4);
        return Stage.next(account, ShopTaskDetailInvitecodeActivity.class);
    }

    private static void send(ShopTaskDetailInvitecodeActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.invitecode_edit)).setText(code);
        Stage.click(screen, R.id.invitecode_send);
    }

    @Test
    public void entersAFriendsInviteCodeForCoins() throws Exception {
        State.User friend = Stage.user("13800080031", "secret1", "friend");
        final ShopTaskDetailInvitecodeActivity screen = inviteTask("13800080032");
        send(screen, friend.inviteCode);
        Stage.until(() -> screen.isFinishing());
        assertEquals(50, FindStage.me().coin);
        assertEquals(friend.inviteCode, FindStage.me().usedInviteCode);
    }

    @Test
    public void refusesAnEmptyAnUnknownAndASecondCode() throws Exception {
        State.User friend = Stage.user("13800080033", "secret1", "friend");
        final ShopTaskDetailInvitecodeActivity screen = inviteTask("13800080034");
        send(screen, "   ");
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());

        send(screen, "NOSUCH");
        Stage.until(() -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast()));

        FindStage.me().usedInviteCode = Stage.user("13800080035", "secret1", "other").inviteCode;
        send(screen, friend.inviteCode);
        Stage.until(() -> "您已经使用过邀请码".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertEquals(0, FindStage.me().coin);
    }
}
