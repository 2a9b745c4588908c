package callara.client.android.petstar.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import callara.client.android.library.bean.NoticeAddFriendBean;
import callara.client.android.library.bean.NoticeReviewHelpBean;
import callara.client.android.library.bean.NoticeSystemUserBean;
import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpReviewDetailActivity;
import callara.client.android.petstar.ui.main.MessagesFragment;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.standin.MessageServer;
import callara.client.android.standin.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticesActivityTest {

    @Rule
    public final ChatStage.MessageService messageService = new ChatStage.MessageService();

    /**
     * Builds a system notice whose content names its open type, so the rows can be told apart,
     * with the given redirect.
     */
    private static NoticeSystemUserBean system(int openType, String redirectUrl) {
        NoticeSystemUserBean bean = new NoticeSystemUserBean();
        bean.content = "news " + openType;
        bean.openType = openType;
        bean.redirectUrl = redirectUrl;
        return bean;
    }

    @Test
    public void eachNoticeOpensWhatItTellsOf() throws Exception {
        MessagesFragment messages = ChatStage.messagesTab("13900000481");
        long me = messages.getLoginAccount().getUid();
        messageService.start();
        State.User friend = Stage.user("13900000482", "secret1", "Friend");
        MessageServer server = Stage.servers().messages;
        NoticeAddFriendBean joined = new NoticeAddFriendBean();
        joined.content = "你的好友 Friend 加入了有宠";
        NoticeReviewHelpBean answered = new NoticeReviewHelpBean();
        answered.type = 1;
        answered.helpId = 7;
        answered.reviewId = 9;
        answered.reply = "feed less";
        // pushed oldest first; the list shows the newest first
        server.pushNotice(me, 4, "", 10002, system(3, "http://www.petsite.example/news"));
        server.pushNotice(me, 4, "", 10002, system(2, "youchong://help/index"));
        server.pushNotice(me, 4, "", 10002, system(1, "http://www.petsite.example/app"));
        server.pushNotice(me, 3, "", friend.uid, answered);
        server.pushNotice(me, 2, "", friend.uid, joined);
        server.pushNotice(me, 1, "Friend 关注了你", friend.uid, null);
        // All six must be counted unread before the screen opens, so it does not open with fewer
        // rows.
        Stage.until(() -> messages.getLoginAccount().getLocalMessageStore().getUnReadedNoticeCount() == 6);

        // Row 2 of the messages tab is the entry that opens the notices screen.
        NoticesActivity notices = ChatStage.openRow(messages, 2, NoticesActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.notices_list_view);
        Stage.until(() -> list.getAdapter().getCount() == 6);
        // Expected targets, newest first: follow and friend-joined open the friend's space and the
        // help reply its review detail. Open types 1 and 2 open the web view and help screens.
        // Type 3 has no component and yields a view intent on its URL instead.
        Class<?>[] opened = {OtherSpaceActivity.class, OtherSpaceActivity.class, ExpertHelpReviewDetailActivity.class,
                PublicWebViewActivity.class, ExpertHelpActivity.class, null};
        for (int row = 0; row < opened.length; row++) {
            Stage.row(list, row).performClick();
            // Each tap's intent is taken off the shadow's queue, so the next row's check sees only
            // its own.
            Intent intent = shadowOf(notices).getNextStartedActivity();
            if (opened[row] == null) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals("http://www.petsite.example/news", intent.getDataString());
            } else {
                assertEquals(opened[row].getName(), intent.getComponent().getClassName());
                if (opened[row] == OtherSpaceActivity.class) {
                    assertEquals(friend.uid, intent.getLongExtra("uid", 0));
                }
            }
        }
    }
}
