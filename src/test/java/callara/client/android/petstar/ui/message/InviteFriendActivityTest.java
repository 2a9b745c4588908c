/*
 * Covers the add-friends screen, reached through the third item of the messages tab's title-bar
 * popup, which openAddFriends returns. One test follows a listed user, searches for them by name
 * and opens the nearby-users screen. The other scans QR codes from pictures written by picture():
 * first a blank one, then one encoding the friend's share link, which opens that friend's space.
 */
package callara.client.android.petstar.ui.message;

import static callara.client.android.petstar.Stage.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.find.square.NearUsersActivity;
import callara.client.android.petstar.ui.main.MessagesFragment;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.petstar.ui.qrcode.CaptureActivity;
import callara.client.android.qrcode.utils.QrcodeUtils;
import callara.client.android.standin.State;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendActivityTest {

    /**
     * Logs in with the given mobile through the messages tab, then picks popup item 2 to reach the
     * add-friends screen.
     */
    private InviteFriendActivity openAddFriends(String mobile) throws Exception {
        MessagesFragment messages = ChatStage.messagesTab(mobile);
        messages.getView().findViewById(R.id.title_bar_right).performClick();
        ChatStage.choosePopupItem(2);
        return Stage.next(messages.getActivity(), InviteFriendActivity.class);
    }

    @Test
    public void findsAndFollowsPeople() throws Exception {
        State.User star = Stage.user("13900000492", "secret1", "Star Cat");
        InviteFriendActivity invite = openAddFriends("13900000491");
        ListView list = (ListView) invite.findViewById(R.id.search_listview);
        // Row 0 is the header, so more than two items means user rows have loaded.
        Stage.until(() -> list.getAdapter().getCount() > 2);
        View row = null;
        // Scans rows from 1, after the header, until one's nickname is the star's.
        for (int i = 1; row == null; i++) {
            View candidate = Stage.row(list, i);
            row = "Star Cat".equals(text(candidate, R.id.nickname)) ? candidate : null;
        }
        row.findViewById(R.id.isAttention).performClick();
        // The button switches to the followed text at once, before the server-side follow is
        // confirmed below.
        assertEquals("已关注", text(row, R.id.isAttention));
        Stage.until(() -> Stage.servers().state.follows(invite.getLoginAccount().getUid(), star.uid));

        View head = Stage.row(list, 0);
        head.findViewById(R.id.search_view).performClick();
        SearchUserActivity search = Stage.next(invite, SearchUserActivity.class);
        ((EditText) search.findViewById(R.id.search_edit)).setText("star");
        Stage.click(search, R.id.search_or_cancle_view);
        ListView found = (ListView) search.findViewById(R.id.search_result_listview);
        Stage.until(() -> found.getAdapter().getCount() == 1);
        assertEquals("Star Cat", text(Stage.row(found, 0), R.id.nickname));
        found.performItemClick(Stage.row(found, 0), 0, 0);
        // Picking the result starts a screen with the user's uid as its uid extra.
        assertEquals(star.uid, shadowOf(search).getNextStartedActivity().getLongExtra("uid", 0));

        head.findViewById(R.id.near_user_layout).performClick();
        assertEquals(NearUsersActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scansAFriendsQrCodeFromAPicture() throws Exception {
        InviteFriendActivity invite = openAddFriends("13900000493");
        State.User friend = Stage.user("13900000494", "secret1", "Friend");
        Stage.row((ListView) invite.findViewById(R.id.search_listview), 0).findViewById(R.id.qrcode_scan_layout).performClick();
        CaptureActivity capture = Stage.next(invite, CaptureActivity.class);

        // A blank 200 by 200 bitmap holds no code, so the scan ends in the no-code toast.
        Stage.pick(capture, picture("blank.jpg", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        Stage.until(() -> "未发现二维码".equals(ShadowToast.getTextOfLatestToast()));

        // The picture button is pressed again to pick a second image.
        Stage.click(capture, R.id.choice_image);
        // The code encodes the share link built from the friend's uid and invite code, which the
        // scanner resolves to the friend's space.
        Stage.pick(capture, picture("code.jpg", QrcodeUtils.createQrcode(WebUrlConfig.getShareQrcodeUrl(friend.uid + "", friend.inviteCode, 1))));
        Stage.until(() -> shadowOf(capture).peekNextStartedActivity() != null);
        Intent opened = shadowOf(capture).getNextStartedActivity();
        assertEquals(OtherSpaceActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(friend.uid, opened.getLongExtra("uid", 0));
    }

    private static File picture(String name, Bitmap bitmap) throws Exception {
        // Writes the bitmap as a full-quality JPEG into the cache directory, replacing any file of
        // that name, and returns it for picking.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }
}
