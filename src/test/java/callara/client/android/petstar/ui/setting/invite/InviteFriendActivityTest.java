/*
 * Drives the invite-friends flow end to end against the in-process server state. A fake contacts
 * provider is registered first, so the invite screen's contact queries reach it. The test then
 * goes from the messages tab's popup to the add-friend screen, and from there to the invite
 * screen. In the phone tab, the contact who has an account is followed and the other gets an SMS
 * that carries the invite code. Weibo friends are then seeded into the server state, and the Weibo
 * tab offers a follow for the registered friend and an invite for the other.
 */
package callara.client.android.petstar.ui.setting.invite;

import static callara.client.android.petstar.Stage.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import callara.client.android.petstar.ChatStage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.Stage;
import callara.client.android.petstar.ui.main.MessagesFragment;
import callara.client.android.standin.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendActivityTest {

    /** The phone's address book: Mom is on the app, Bob is not. */
    public static class Contacts extends Stage.QueryProvider {
        /**
         * Each row is {contact id, display name, phone}. Mom's number is the account created in
         * the test, and Bob's matches no account.
         */
        private static final String[][] PEOPLE = {{"1", "Mom", "13900000602"}, {"2", "Bob", "13800009999"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Any URI other than the phone table is answered as the contacts table, with one row
            // per person. The phone table gets only the numbers whose contact id matches the
            // selection.
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            for (String[] person : PEOPLE) {
                if (!phones) {
                    cursor.addRow(new Object[] {person[0], person[1]});
                } else if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + person[0])) {
                    cursor.addRow(new Object[] {person[2]});
                }
            }
            return cursor;
        }
    }

    @Test
    public void invitesFriendsFromPhoneContactsAndWeibo() throws Exception {
        // This must run before the invite screen opens, or its contact queries would not reach
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        State state = Stage.servers().state;
        MessagesFragment messages = ChatStage.messagesTab("13900000601");
        // The logged-in uid, used below to check the follow in the server state.
        long me = messages.getLoginAccount().getUid();
        // Mom's mobile matches contact 1, so her row offers a follow rather than an invite.
        State.User mom = Stage.user("13900000602", "secret1", "Mom");
        messages.getView().findViewById(R.id.title_bar_right).performClick();
        // Popup item 2 leads to the add-friend screen taken next.
        ChatStage.choosePopupItem(2);
        callara.client.android.petstar.ui.message.InviteFriendActivity add = Stage.next(messages.getActivity(),
                callara.client.android.petstar.ui.message.InviteFriendActivity.class);
        Stage.row((ListView) add.findViewById(R.id.search_listview), 0).findViewById(R.id.invite_friend_layout).performClick();
        InviteFriendActivity invite = Stage.next(add, InviteFriendActivity.class);

        ListView list = (ListView) invite.findViewById(R.id.contacts_list_view);
        // Contacts load asynchronously, so this waits for both rows before reading them.
        Stage.until(() -> list.getAdapter().getCount() == 2);
        View first = Stage.row(list, 0);
        assertEquals("Mom", text(first, R.id.nickname));
        first.findViewById(R.id.action).performClick();
        // The follow is checked on the server side, not on the row.
        Stage.until(() -> state.follows(me, mom.uid));
        View second = Stage.row(list, 1);
        assertEquals("Bob", text(second, R.id.nickname));
        // Bob has no account, so his action is the invite label.
        assertEquals("邀请", text(second, R.id.action));
        second.findViewById(R.id.action).performClick();
        // The tap starts an SMS intent addressed to Bob's number from PEOPLE, with the account's
        // invite code in its body.
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("smsto:13800009999", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(invite.getLoginAccount().getInviteCode()));

        // I signed in to Weibo before; Wei (a Weibo friend) is on the app, Lu is not
        Platform weibo = ShareSDK.getPlatform(invite, SinaWeibo.NAME);
        weibo.authorize();
        // The Weibo user id read from the authorized platform is registered as this user's Weibo
        // identity.
        long myWeibo = Long.parseLong(weibo.getDb().getUserId());
        state.addWeiboUser(myWeibo, "me on weibo", null);
        // Lu is added before Wei, and the tab is still expected to list Wei first.
        state.addWeiboFriends(myWeibo, state.addWeiboUser(3001, "Lu", null).id);
        state.addWeiboFriends(myWeibo, state.addWeiboUser(3002, "Wei", null).id);
        State.User wei = Stage.user("13900000603", "secret1", "Wei");
        State.Account weiWeibo = new State.Account();
        // An account of type 2 named "3002" ties Wei's app uid to that Weibo id, which makes Wei
        // show as on the app.
        weiWeibo.type = 2;
        weiWeibo.name = "3002";
        weiWeibo.uid = wei.uid;
        state.addAccount(weiWeibo);

        Stage.click(invite, R.id.weibo_contacts_tab);
        // The same list view is reused by the Weibo tab, so the wait is again for two rows.
        Stage.until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Wei", text(Stage.row(list, 0), R.id.nickname));
        assertEquals("+关注", text(Stage.row(list, 0), R.id.action));
        View lu = Stage.row(list, 1);
        assertEquals("Lu", text(lu, R.id.nickname));
        lu.findViewById(R.id.action).performClick();
        // Success shows as a toast, and the server records the invite with Lu's Weibo id 3001
        // first.
        Stage.until(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("3001", state.weiboInvites.get(0)[0]);
    }
}
