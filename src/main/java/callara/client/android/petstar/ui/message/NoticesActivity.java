/*
 * Shows the logged-in account's notices in a list backed by a database cursor. MessagingController
 * loads the cursor asynchronously and hands it to mSearchMessagingListener, which swaps it into
 * NoticesListAdapter and switches the loading view between content, empty and failure states. The
 * adapter reads each row's type column to pick one of four row layouts and a matching holder. A
 * click on a row rebuilds that row's model and opens a user space, a help-reply detail, a web
 * page, an app command or an external link. Each query result is kept in mCursorResult until the
 * next result replaces it or finish releases it.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NoticeAddFriendBean;
import callara.client.android.library.bean.NoticeReviewHelpBean;
import callara.client.android.library.bean.NoticeSystemUserBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.store.db.model.NoticeModel;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.PublicWebViewActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpReviewDetailActivity;
import callara.client.android.petstar.ui.message.adapter.DESCAdapter;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.widget.SimpleWebView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.IntentUtils;

import org.valtarex.loadingview.LoadingView;

/**
 * Screen with a title bar and back button over the notice list; every return to the foreground
 * marks notices read and queries again.
 */
public class NoticesActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private ListView mListView;
    private NoticesListAdapter mNoticesListAdapter;
    private LoadingView mLoadingView;
    /**
     * Cursor and the SQLite helper that produced it, from the latest query; the listener closes
     * the previous helper when a new result arrives, and finish closes both.
     */
    private BaseControllers.CursorResult mCursorResult;
    /**
     * Runs redirect strings of system notices whose openType is 2.
     */
    private YourPetCommandHandlers mYourPetCommandHandlers;
    private LayoutInflater mLayoutInflater;

    /**
     * Does nothing when given a null activity.
     */
    public static void launch(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, NoticesActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_notices);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLayoutInflater = LayoutInflater.from(this);
        mYourPetCommandHandlers = new YourPetCommandHandlers(getActivity());
        initTitleBar();

        mListView = (ListView) findViewById(R.id.notices_list_view);
        // Transparent cache hint and selector stop the list from tinting row backgrounds while
        // scrolling or pressing.
        mListView.setCacheColorHint(0);
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        mNoticesListAdapter = new NoticesListAdapter(getContext());

        mListView.setAdapter(mNoticesListAdapter);
        // onResume runs right after onCreate and loads again, so a fresh start can deliver two
        // results; each one replaces the one before.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every time the screen comes to the front, all notices of the account are marked read
        // before the list is queried again.
        MessagingController.getInstance().setNoticeAllReaded(getLoginAccount());
        loadData();
    }

    /**
     * The adapter drops its cursor before the cursor and helper are closed, so the list no longer
     * reads from them; errors while closing are ignored.
     */
    @Override
    public void finish() {
        super.finish();
        if (mNoticesListAdapter != null) {
            mNoticesListAdapter.changeCursor(null);
        }
        try {
            if (mCursorResult != null) {
                mCursorResult.cursor.close();
                mCursorResult.localSqliteHelper.close();
            }
        } catch (Exception e) {

        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("通知");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through finish so the same cleanup runs as for the title bar's back
        // button, and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The query is asynchronous; the cursor or the error arrives through mSearchMessagingListener.
     */
    private void loadData() {
        MessagingController.getInstance().getNoticesCursor(getLoginAccount(), mSearchMessagingListener);
    }

    private Listener<BaseControllers.CursorResult> mSearchMessagingListener = new Listener<BaseControllers.CursorResult>() {
        @Override
        public void onComplete(Controller controller, BaseControllers.CursorResult result, Object... datas) {
            // The helper of the old result is closed before the new result takes its place in
            // mCursorResult.
            if (mCursorResult != null && mCursorResult.localSqliteHelper != null) {
                mCursorResult.localSqliteHelper.close();
            }
            mCursorResult = result;
            mNoticesListAdapter.changeCursor(mCursorResult.cursor);
            // With rows present the loading view steps aside; with zero rows it shows the
            // empty-state text instead.
            if (mCursorResult.cursor.getCount() > 0) {
                mLoadingView.setLoading(false);
            } else {
                mLoadingView.setNoDataVisible("暂无通知");
            }
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            // Shows the error detail and sets up a tap on the failure view to run the same query
            // again.
            super.onFail(controller, error);
            mLoadingView.setLoadFailVisible(error.getDetail());
            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {

                @Override
                public void onClickFailView() {
                    loadData();
                }
            });
        }
    };

    /**
     * Turns cursor rows into one of four row layouts, chosen by the notice's type column.
     */
    private class NoticesListAdapter extends DESCAdapter {

        public NoticesListAdapter(Context context) {
            super(context, null);
        }

        @Override
        public int getViewTypeCount() {
            // Must match the four layouts built in newView, for view types 0 to 3.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemViewType((Cursor) getItem(position));
        }

        public int getItemViewType(Cursor cursor) {
            NoticeModel noticeModel = getNoticeByCursor(cursor);
            // Stored types start at 1, so type 1 maps to view type 0 (attention), 2 to friend
            // join, 3 to review help and 4 to system user. For example, a row with type 3 gives 2
            // and is laid out as a help reply.
            return noticeModel.type - 1;
        }

        /**
         * Builds a fresh model from the row at the position each time; nothing is cached between
         * calls.
         */
        public NoticeModel getItemModel(int position) {
            return getNoticeByCursor((Cursor) getItem(position));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View convertView = null;
            int viewType = getItemViewType(cursor);
            if (viewType == 0) {
                convertView = mLayoutInflater.inflate(R.layout.notice_list_item_attention, null);
                convertView.setTag(new AttentionViewHolder(convertView));

            } else if (viewType == 1) {
                convertView = mLayoutInflater.inflate(R.layout.notice_list_item_friend_join_youchong, null);
                convertView.setTag(new FriendJoinViewHolder(convertView));

            } else if (viewType == 2) {
                convertView = mLayoutInflater.inflate(R.layout.notice_list_item_review_help, null);
                convertView.setTag(new ReviewHelpViewHoler(convertView));

            } else if (viewType == 3) {
                convertView = mLayoutInflater.inflate(R.layout.notice_list_item_system_user, null);
                convertView.setTag(new SystemUserViewHolder(convertView));
            }

            return convertView;

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor, int position) {
            NoticeModel noticeModel = getNoticeByCursor(cursor);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            UserBean user = noticeModel.getUser();
            if (user != null) {
                // Avatar is requested through the 100-size picture URL of the user's icon.
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
                viewHolder.name.setText(user.nickName);
                viewHolder.time.setText(TimeUtils.timeFormat(noticeModel.time));
            }
            if (viewHolder instanceof AttentionViewHolder) {
                AttentionViewHolder holder = (AttentionViewHolder) viewHolder;
                holder.content.setText(noticeModel.content);
                holder.location.setText(user.cityName);

            } else if (viewHolder instanceof FriendJoinViewHolder) {
                FriendJoinViewHolder holder = (FriendJoinViewHolder) viewHolder;
                NoticeAddFriendBean noticeAddFriendBean = noticeModel.getAddFriendNotice();
                if (noticeAddFriendBean != null) {
                    holder.content.setText(noticeAddFriendBean.content);
                }

            } else if (viewHolder instanceof ReviewHelpViewHoler) {
                ReviewHelpViewHoler holder = (ReviewHelpViewHoler) viewHolder;

                NoticeReviewHelpBean noticeReviewHelpBean = noticeModel.getReviewHelpNotice();
                if (noticeReviewHelpBean != null) {
                    // A reply of type 1 answers the user's own help request and quotes its title;
                    // type 2 answers a reply and quotes that reply's content.
                    if (noticeReviewHelpBean.type == 1) {
                        holder.content.setText("回复了我的求助");
                        holder.review.setText(noticeReviewHelpBean.reply);
                        holder.quote.setText(noticeReviewHelpBean.title);
                    } else if (noticeReviewHelpBean.type == 2) {
                        holder.content.setText("回复");
                        holder.review.setText(noticeReviewHelpBean.reply);
                        holder.quote.setText(noticeReviewHelpBean.content);
                    }
                }

            } else if (viewHolder instanceof SystemUserViewHolder) {
                SystemUserViewHolder holder = (SystemUserViewHolder) viewHolder;
                NoticeSystemUserBean noticeSystemUserBean = noticeModel.getSystemUserNotice();
                if (noticeSystemUserBean != null) {
                    // Rows are recycled, so visibility is set in both branches; otherwise a row
                    // without an image could keep the previous row's picture.
                    if (TextUtils.isEmpty(noticeSystemUserBean.imageUrl)) {
                        holder.img.setVisibility(View.GONE);
                    } else {
                        holder.img.setVisibility(View.VISIBLE);
                        holder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(noticeSystemUserBean.imageUrl)));
                    }
                    holder.content.setText(noticeSystemUserBean.content);

                    // The content web view gets the same click handler as the row, so a tap on the
                    // text opens the same target.
                    holder.content.setOnClickListener(new ItemOnClickListener(position));
                }
            }
            view.setOnClickListener(new ItemOnClickListener(position));
        }

        /**
         * Reads every column by name from the cursor's current row; user and common stay raw
         * strings that the model's getters turn into beans.
         */
        private NoticeModel getNoticeByCursor(Cursor cursor) {
            NoticeModel noticeModel = new NoticeModel();
            noticeModel._id = cursor.getInt(cursor.getColumnIndex("_id"));
            noticeModel.noticeId = cursor.getLong(cursor.getColumnIndex("noticeId"));
            noticeModel.type = cursor.getInt(cursor.getColumnIndex("type"));
            noticeModel.content = cursor.getString(cursor.getColumnIndex("content"));
            noticeModel.time = cursor.getLong(cursor.getColumnIndex("time"));
            noticeModel.user = cursor.getString(cursor.getColumnIndex("user"));
            noticeModel.status = cursor.getInt(cursor.getColumnIndex("status"));
            noticeModel.common = cursor.getString(cursor.getColumnIndex("common"));
            return noticeModel;
        }

        /**
         * Header views that every notice layout has; each subclass adds the views of its own
         * layout.
         */
        private class ViewHolder {
            public SimpleDraweeView icon;
            public TextView name;
            public TextView time;

            public ViewHolder(View convertView) {
                icon = (SimpleDraweeView) convertView.findViewById(R.id.icon);
                name = (TextView) convertView.findViewById(R.id.name);
                time = (TextView) convertView.findViewById(R.id.time);
            }
        }

        private class AttentionViewHolder extends ViewHolder {
            public TextView content;
            public TextView location;

            public AttentionViewHolder(View convertView) {
                super(convertView);
                content = (TextView) convertView.findViewById(R.id.content);
                location = (TextView) convertView.findViewById(R.id.location);
            }
        }

        private class FriendJoinViewHolder extends ViewHolder {
            public TextView content;
            public SimpleDraweeView img;

            public FriendJoinViewHolder(View convertView) {
                super(convertView);
                content = (TextView) convertView.findViewById(R.id.content);
                img = (SimpleDraweeView) convertView.findViewById(R.id.img);
            }
        }

        private class ReviewHelpViewHoler extends ViewHolder {
            public TextView content;
            public TextView review;
            public TextView quote;

            public ReviewHelpViewHoler(View convertView) {
                super(convertView);
                content = (TextView) convertView.findViewById(R.id.content);
                review = (TextView) convertView.findViewById(R.id.review);
                quote = (TextView) convertView.findViewById(R.id.quote);
            }
        }

        private class SystemUserViewHolder extends ViewHolder {
            public SimpleWebView content;
            public SimpleDraweeView img;

            public SystemUserViewHolder(View convertView) {
                super(convertView);
                content = (SimpleWebView) convertView.findViewById(R.id.content);
                img = (SimpleDraweeView) convertView.findViewById(R.id.img);
            }
        }

        /**
         * Keeps only the position and rebuilds the model when clicked, so the action reflects the
         * row the adapter's cursor holds at that moment.
         */
        private class ItemOnClickListener implements View.OnClickListener {

            private int position;

            public ItemOnClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                int viewType = mNoticesListAdapter.getItemViewType(position);
                NoticeModel noticeModel = mNoticesListAdapter.getItemModel(position);
                // Attention and friend-join notices both open the space of the user stored in the
                // notice.
                if (viewType == 0) {
                    UserBean user = noticeModel.getUser();
                    OtherSpaceActivity.launch(NoticesActivity.this.getActivity(), user.uid, user);

                } else if (viewType == 1) {
                    UserBean user = noticeModel.getUser();
                    OtherSpaceActivity.launch(NoticesActivity.this.getActivity(), user.uid, user);

                } else if (viewType == 2) {
                    // Opens the detail for the help and reply ids in the notice; nothing happens
                    // when the notice has no reply data.
                    NoticeReviewHelpBean noticeReviewHelpBean = noticeModel.getReviewHelpNotice();
                    if (noticeReviewHelpBean != null) {
                        ExpertHelpReviewDetailActivity.launch(NoticesActivity.this.getActivity(), noticeReviewHelpBean.helpId, noticeReviewHelpBean.reviewId, true);
                    }

                } else if (viewType == 3) {
                    NoticeSystemUserBean noticeSystemUserBean = noticeModel.getSystemUserNotice();
                    if (noticeSystemUserBean != null) {
                        // openType 1 opens the link in the app's web screen titled with the notice
                        // text, 2 runs it as an app command, 3 hands it to another app through a
                        // link intent; any other value does nothing.
                        if (noticeSystemUserBean.openType == 1) {
                            PublicWebViewActivity.launch(NoticesActivity.this.getActivity(), noticeSystemUserBean.redirectUrl, noticeSystemUserBean.content);
                        } else if (noticeSystemUserBean.openType == 2) {
                            mYourPetCommandHandlers.executeCommand(noticeSystemUserBean.redirectUrl);
                        } else if (noticeSystemUserBean.openType == 3) {
                            Intent intent = IntentUtils.openLink(noticeSystemUserBean.redirectUrl);
                            NoticesActivity.this.startActivity(intent);
                        }
                    }
                }
            }
        }
    }
}
