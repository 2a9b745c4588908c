/*
 * Lists contacts from one of two sources, the phone or Weibo, and lets the user follow or invite
 * each. showTab resets the list, cancels any pending request and starts the sync for the chosen
 * tab. For Weibo it first checks the stored token, falls back to a fresh authorization, then calls
 * loadSinaContacts. Both syncs report to mContactsListener, which fills mContacts for
 * ContactsAdapter and switches the loading view. Registered contacts can be followed
 * optimistically by attention; others get an invite by SMS or through Weibo.
 */
package callara.client.android.petstar.ui.setting.invite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ContactUserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

/**
 * 邀请好友: friends from the phone contacts or from Weibo (mutual follows). Those already on the
 * app can be followed; the others get an SMS or a Weibo invite carrying my invite code.
 */
public class InviteFriendActivity extends PetstarActivity {
    private static final int TAB_PHONE = 0;
    private static final int TAB_WEIBO = 1;

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private TextView mPhoneTab;
    private TextView mWeiboTab;
    private LayoutInflater mLayoutInflater;
    /**
     * Rows for the current tab only; cleared whenever a tab is shown and replaced wholesale by
     * each sync result.
     */
    private final List<ContactUserBean> mContacts = new ArrayList<>();
    private final ContactsAdapter mContactsAdapter = new ContactsAdapter();
    /**
     * The tab in front; token and authorization callbacks compare against it so a late Weibo
     * answer does not touch the phone tab.
     */
    private int mTab;
    /**
     * Token of the last Weibo sync, reused when inviting a Weibo contact.
     */
    private String mSinaToken;
    /**
     * The current sync request; showTab cancels it before starting another and finish cancels it
     * on close.
     */
    private Controller mLastController;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, InviteFriendActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_invite_friend);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        ((ListView) findViewById(R.id.contacts_list_view)).setAdapter(mContactsAdapter);
        mPhoneTab = (TextView) findViewById(R.id.phone_contacts_tab);
        mWeiboTab = (TextView) findViewById(R.id.weibo_contacts_tab);
        mPhoneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_PHONE);
            }
        });
        mWeiboTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_WEIBO);
            }
        });
        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
            @Override
            public void onClickFailView() {
                // Tapping the failure view retries whichever tab failed.
                showTab(mTab);
            }
        });
        showTab(TAB_PHONE);
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("邀请好友");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showTab(int tab) {
        mTab = tab;
        mPhoneTab.setSelected(tab == TAB_PHONE);
        mWeiboTab.setSelected(tab == TAB_WEIBO);
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mContacts.clear();
        mContactsAdapter.notifyDataSetChanged();
        mLoadingView.setLoading("正在同步联系人...");
        if (tab == TAB_PHONE) {
            // The phone sync returns its request at once; on the Weibo path mLastController is set
            // only later, in loadSinaContacts.
            mLastController = UserController.getInstance().syncPhoneContacts(getLoginAccount(), getContext(), mContactsListener);
        } else {
            // A valid stored token goes straight to loading; otherwise Weibo authorization runs,
            // and its success ends in the same loadSinaContacts.
            checkSinaTokenExpired(new OnCheckTokenListener() {
                @Override
                public void onComplete(String uid, String token, long expiresTime) {
                    loadSinaContacts(uid, token);
                }

                @Override
                public void onFail() {
                    sinaAuth(new OnAuthListener() {
                        @Override
                        public void onComplete(String uid, String token, long expiresTime) {
                            loadSinaContacts(uid, token);
                        }

                        @Override
                        public void onFail() {
                            // Also called for a cancelled auth, not always on the main thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The failure is shown only if the user is still on the Weibo
                                    // tab.
                                    if (mTab == TAB_WEIBO) {
                                        mLoadingView.setLoadFailVisible("微博授权失败");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            // A cancelled authorization is shown the same way as a failed one.
                            onFail();
                        }
                    });
                }
            });
        }
    }

    private void loadSinaContacts(String sinaUid, String token) {
        // Drops a token that arrives after the user has moved back to the phone tab.
        if (mTab != TAB_WEIBO) {
            return;
        }
        mSinaToken = token;
        // Requests only page 1, with up to 200 entries.
        mLastController = UserController.getInstance().syncSinaContacts(getLoginAccount(), token, sinaUid, 1, 200, mContactsListener);
    }

    private String getInviteText() {
        // The logged-in account's invite code appended to a fixed invitation sentence; used by
        // both SMS and Weibo invites.
        return "我在有宠等你，快来加入吧！我的邀请码：" + getLoginAccount().getInviteCode();
    }

    private Listener<List<ContactUserBean>> mContactsListener = new Listener<List<ContactUserBean>>() {
        @Override
        public void onComplete(Controller controller, List<ContactUserBean> result, Object... otherResults) {
            // A null result is treated as an empty list and so shows the no-data view.
            mContacts.clear();
            if (result != null) {
                mContacts.addAll(result);
            }
            mContactsAdapter.notifyDataSetChanged();
            if (mContacts.isEmpty()) {
                mLoadingView.setNoDataVisible("没有找到好友");
            } else {
                mLoadingView.setLoading(false);
            }
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            // The error detail replaces the list area; tapping it retries through showTab(mTab).
            mLoadingView.setLoadFailVisible(error.getDetail());
        }
    };

    private class ContactsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public ContactUserBean getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent, so the item root's layout parameters are not applied.
                convertView = mLayoutInflater.inflate(R.layout.invite_contact_list_item, null);
            }
            SimpleDraweeView icon = (SimpleDraweeView) convertView.findViewById(R.id.icon);
            TextView name = (TextView) convertView.findViewById(R.id.nickname);
            TextView account = (TextView) convertView.findViewById(R.id.account);
            TextView action = (TextView) convertView.findViewById(R.id.action);
            final ContactUserBean contact = mContacts.get(position);
            // A contact with a user is already registered: the row opens their space and offers a
            // follow; without one it offers an invite.
            if (contact.user != null) {
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(contact.user.icon)));
                name.setText(contact.user.nickName);
                account.setText(contact.name);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OtherSpaceActivity.launch(getActivity(), contact.user.uid, contact.user);
                    }
                });
                // A followed contact or my own account gets a disabled label, and the click
                // listener is cleared because row views are recycled.
                if (contact.isFriend() || contact.user.uid == getLoginAccount().getUid()) {
                    setActionView(action, "已关注", false);
                    action.setOnClickListener(null);
                } else {
                    setActionView(action, "+关注", true);
                    action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attention(contact);
                        }
                    });
                }
            } else {
                // Every field and listener is reset because convertView may still carry a
                // registered contact's state.
                icon.setImageURI(null);
                name.setText(contact.name);
                // The account line is left empty on the Weibo tab.
                account.setText(mTab == TAB_PHONE ? contact.account : "");
                convertView.setOnClickListener(null);
                setActionView(action, "邀请", true);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invite(contact);
                    }
                });
            }
            return convertView;
        }

        private void setActionView(TextView view, String text, boolean enabled) {
            view.setText(text);
            view.setEnabled(enabled);
            view.setTextColor(getResources().getColor(enabled ? R.color.vi : R.color.c999999));
            view.setBackgroundResource(enabled ? R.drawable.corners_stroke_vi_transparent_bg_small
                    : R.drawable.corners_stroke_gray_transparent_bg_small);
        }
    }

    private void attention(final ContactUserBean contact) {
        // isFriend is set before the request and reset to 0 on failure, each time followed by a
        // refresh, so the row changes at once and reverts if following fails.
        contact.isFriend = 1;
        mContactsAdapter.notifyDataSetChanged();
        UserController.getInstance().addFriend(getLoginAccount(), contact.user, new Listener<Boolean>() {
            @Override
            public void onFail(Controller controller, ClientException error) {
                ToastUtils.show(getActivity(), "关注失败");
                contact.isFriend = 0;
                mContactsAdapter.notifyDataSetChanged();
            }
        });
    }

    private void invite(ContactUserBean contact) {
        if (mTab == TAB_PHONE) {
            // Phone invites open an SMS to the contact's account with the invite text and the
            // mobile share link.
            shareToShortMessage(contact.account,
                    getInviteText() + " " + WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_MOBILE));
        } else {
            // Weibo invites go through the server with the saved Weibo token, the contact's
            // account, the invite text, the Weibo share link and my avatar URL from getS100PicUrl.
            UserController.getInstance().inviteSinaFriend(getLoginAccount(), mSinaToken, contact.account, getInviteText(),
                    WebUrlConfig.getShareUrl(WebUrlConfig.SHARE_FROM_WEIBO),
                    ImageDisplayer.getS100PicUrl(getLoginAccount().getAvatar()), new Listener<Boolean>() {
                        @Override
                        public void onComplete(Controller controller, Boolean result, Object... otherResults) {
                            ToastUtils.show(getActivity(), "邀请成功");
                        }

                        @Override
                        public void onFail(Controller controller, ClientException error) {
                            ToastUtils.show(getActivity(), "邀请好友失败");
                        }
                    });
        }
    }
}
