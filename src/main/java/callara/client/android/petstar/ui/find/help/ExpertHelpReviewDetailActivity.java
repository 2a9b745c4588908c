/*
 * Needs only the id pair mHelpId and mReviewId. Beans passed in the intent are used directly;
 * otherwise getHelpReviewInfo fills them in and showReview renders the header. Replies load page
 * by page into mReplyList, which backs ReplyAdapter below that header; Mugen calls
 * loadReplies(false) as the user nears the end of the list. The input bar's listener is swapped
 * between replying to the answer and replying to a tapped reply. Sending adds the new reply
 * locally and raises the counts in the beans, and finish packs those beans into the result for the
 * caller.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpReviewBean;
import callara.client.android.library.bean.ExpertHelpReviewReplyBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One answer of a help post with its whole reply thread. Opened from the help detail (with the
 * beans, for a result carrying the changed answer and help under "ExpertHelpReviewBean" and
 * "ExpertHelpBean") or from a notice (with ids only; the answer is loaded and the help title
 * leads to the help post).
 */
public class ExpertHelpReviewDetailActivity extends PetstarActivity {

    private LayoutInflater mLayoutInflater;
    private Account mAccount;
    private long mHelpId;
    private long mReviewId;
    /**
     * Null until loaded when the screen opens with ids only; code that uses these beans either
     * checks for null or runs only after they are set.
     */
    private ExpertHelpBean mExpertHelpBean;
    private ExpertHelpReviewBean mReviewBean;

    private View mHeadView;
    private CommentInputBar mCommentInputBar;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * Read by Mugen so a second page is not requested while one is loading; set in onStart,
     * cleared in onComplete and onFail.
     */
    private boolean isLoading;
    /**
     * Time cursor taken from the last page's result.time; 0 asks for the first page.
     */
    private long mPageNextNo;
    private final int mPageSize = 20;
    private final List<ExpertHelpReviewReplyBean> mReplyList = new ArrayList<>();
    private final ReplyAdapter mReplyAdapter = new ReplyAdapter();

    /**
     * Both beans are required; if either is null, nothing is launched.
     */
    public static void launch(Activity activity, ExpertHelpBean help, ExpertHelpReviewBean review, int requestCode) {
        if (activity != null && help != null && review != null) {
            activity.startActivityForResult(new Intent(activity, ExpertHelpReviewDetailActivity.class)
                    .putExtra("help", help).putExtra("review", review), requestCode);
        }
    }

    /**
     * int ids are widened to long because onCreate reads them with getLongExtra; fromNotice turns
     * on the help title link.
     */
    public static void launch(Activity activity, int helpId, int reviewId, boolean fromNotice) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ExpertHelpReviewDetailActivity.class)
                    .putExtra("helpId", (long) helpId).putExtra("reviewId", (long) reviewId).putExtra("fromNotice", fromNotice));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExpertHelpBean = (ExpertHelpBean) getIntent().getSerializableExtra("help");
        mReviewBean = (ExpertHelpReviewBean) getIntent().getSerializableExtra("review");
        // Bean ids win over the plain extras; with neither present, -1 makes the check below close
        // the screen.
        mHelpId = mExpertHelpBean != null ? mExpertHelpBean.id : getIntent().getLongExtra("helpId", -1);
        mReviewId = mReviewBean != null ? mReviewBean.id : getIntent().getLongExtra("reviewId", -1);
        // Returns before any view is set up, which is why finish checks mCommentInputBar for null.
        if (mHelpId <= 0 || mReviewId <= 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_expert_help_review_detail);
        mLayoutInflater = LayoutInflater.from(this);
        mAccount = getLoginAccount();
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("回答详情");
        titleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Inflated without a parent because ListView.addHeaderView attaches it below.
        mHeadView = mLayoutInflater.inflate(R.layout.expert_help_review_detail_head, null);
        View helpTitleView = mHeadView.findViewById(R.id.help_title);
        // The link to the help post is turned on only for notice opens; otherwise the title view
        // keeps whatever visibility the layout gives it.
        if (getIntent().getBooleanExtra("fromNotice", false)) {
            helpTitleView.setVisibility(View.VISIBLE);
            helpTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExpertHelpDetailActivity.launch(getActivity(), mHelpId);
                }
            });
        }
        // Tapping the header replies to the answer itself, but only once the answer bean is
        // loaded.
        mHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReviewBean != null) {
                    startReply(null);
                }
            }
        });
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.replies_list_view);
        // Header and footer are added as non-selectable, so they are not list items the user can
        // pick.
        listView.addHeaderView(mHeadView, null, false);
        listView.addFooterView(mLoadMoreView, null, false);
        listView.setAdapter(mReplyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the wrapping adapter that counts the header, so position
                // maps to it directly; the header and footer give no reply bean and fail the
                // instanceof check.
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof ExpertHelpReviewReplyBean) {
                    onClickReply((ExpertHelpReviewReplyBean) item);
                }
            }
        });
        // hasLoadedAllItems always answers false, so it is setLoadMoreEnabled in loadReplies that
        // switches paging on and off.
        mLoadMoreAttacher = Mugen.with(listView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadReplies(false);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return false;
            }
        });
        mLoadMoreAttacher.setLoadMoreOffset(4);

        // The mask covers the screen while the keyboard is up; a touch on it closes the input and
        // is consumed, so the list underneath does not react.
        findViewById(R.id.input_mask).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentInputBar.hideAll();
                return true;
            }
        });
        mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
        // 500 matches the length check in onInputMessage.
        mCommentInputBar.setMaxLength(500);
        // Until the answer is known, the hint reads plain 回复 and a send goes to the answer.
        resetInputBar();

        if (mReviewBean != null) {
            showReview();
        } else {
            // Cached and fresh results both go through onComplete, so the header may be drawn
            // twice, first from cache and then from the server.
            FindHelpController.getInstance().getHelpReviewInfo(mAccount, mReviewId, mHelpId, new Listener<GetHelpReviewInfoBean>() {
                @Override
                public void onCacheComplete(Controller controller, GetHelpReviewInfoBean result, Object... otherResults) {
                    onComplete(controller, result);
                }

                @Override
                public void onComplete(Controller controller, GetHelpReviewInfoBean result, Object... otherResults) {
                    mExpertHelpBean = result.help;
                    mReviewBean = result.review;
                    showReview();
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            });
        }
        // Replies need only mReviewId, so they load alongside the answer info rather than after
        // it.
        loadReplies(true);
    }

    private void showReview() {
        if (mReviewBean.user != null) {
            ((SimpleDraweeView) mHeadView.findViewById(R.id.icon)).setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(mReviewBean.user.icon)));
            ((TextView) mHeadView.findViewById(R.id.name)).setText(mReviewBean.user.nickName);
        }
        // isExpert 1 shows the badge; cell is shown with the 楼 suffix, e.g. 3 becomes 3楼.
        mHeadView.findViewById(R.id.vip_icon).setVisibility(mReviewBean.isExpert == 1 ? View.VISIBLE : View.GONE);
        ((TextView) mHeadView.findViewById(R.id.layer)).setText(mReviewBean.cell + "楼");
        ((TextView) mHeadView.findViewById(R.id.time)).setText(TimeUtils.timeFormat(mReviewBean.reviewTime));
        ((TextView) mHeadView.findViewById(R.id.content)).setText(Html.fromHtml(mReviewBean.content));
        // The help title is filled only when the help bean is present.
        if (mExpertHelpBean != null) {
            ((TextView) mHeadView.findViewById(R.id.help_title)).setText("原帖：" + mExpertHelpBean.title);
        }
        // Refreshes the input hint now that the answer's author is known.
        resetInputBar();
    }

    /**
     * Pages by the server's time cursor; 0 asks for the first page, which replaces the list.
     */
    private void loadReplies(final boolean first) {
        if (first) {
            mPageNextNo = 0;
        }
        FindHelpController.getInstance().getHelpReviewReplyList(mAccount, first, mReviewId, mPageNextNo, mPageSize, new Listener<GetExpertHelpReviewReptyListBean>() {
            @Override
            public void onStart(Controller controller) {
                // Shows the footer with its loading text while the request runs.
                isLoading = true;
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            }

            @Override
            public void onCacheComplete(Controller controller, GetExpertHelpReviewReptyListBean result, Object... otherResults) {
                // A cached page replaces the list but leaves the cursor and paging state alone;
                // onComplete sets those when the server answers.
                mReplyList.clear();
                mReplyList.addAll(result.replyList);
                mReplyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete(Controller controller, GetExpertHelpReviewReptyListBean result, Object... otherResults) {
                // Only the first page clears the list; later pages append.
                if (first) {
                    mReplyList.clear();
                }
                mReplyList.addAll(result.replyList);
                mReplyAdapter.notifyDataSetChanged();
                mPageNextNo = result.time;
                // Paging continues only while pages come back non-empty and the list is short of
                // the server count. E.g. with count 45, two pages of 20 give 40 < 45, so paging
                // continues; a third page of 5 reaches 45 and stops it.
                boolean hasMore = !result.replyList.isEmpty() && mReplyList.size() < result.count;
                mLoadMoreAttacher.setLoadMoreEnabled(hasMore);
                if (hasMore) {
                    mLoadMoreAttacher.start();
                }
                // The footer drops its loading text once the page arrives, whether or not more
                // remain.
                mLoadMoreView.noMoreText();
                isLoading = false;
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                mLoadMoreView.noMoreText();
                // After a failure paging stays enabled, so a later scroll retries from the same
                // cursor.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                isLoading = false;
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * Your own reply can be deleted; tapping anyone else's replies to its author.
     */
    private void onClickReply(final ExpertHelpReviewReplyBean reply) {
        // Ownership is decided by uid; a reply without a user matches neither branch, so tapping
        // it does nothing.
        if (reply.user != null && reply.user.uid == mAccount.getUid()) {
            ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("删除").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    // The delete is sent without a listener and the reply is removed locally at
                    // once, without waiting for the server; replyCount is kept from going below 0.
                    FindHelpController.getInstance().deleteHelpReply(mAccount, reply.id, null);
                    mReplyList.remove(reply);
                    if (mReviewBean != null) {
                        mReviewBean.replyCount = Math.max(mReviewBean.replyCount - 1, 0);
                    }
                    mReplyAdapter.notifyDataSetChanged();
                }
            }).show();
        } else if (mReviewBean != null && reply.user != null) {
            // Replying to someone else needs the answer loaded, since startReply and the send path
            // read mReviewBean.
            startReply(reply);
        }
    }

    private void startReply(ExpertHelpReviewReplyBean reply) {
        // A new listener binds the target reply; null means the reply goes to the answer itself.
        mCommentInputBar.setCommentInputBarListener(new ReplyInputBarListener(reply));
        mCommentInputBar.resetInputEditText();
        // For a reply target, onClickReply has already checked reply.user; with no target, the
        // header tap guarantees mReviewBean is set.
        mCommentInputBar.setInputEditTextHint("回复：" + (reply != null ? reply.user.nickName : mReviewBean.user.nickName));
        mCommentInputBar.showInputKeyBoard();
    }

    /** Back to a reply to the answer itself. */
    private void resetInputBar() {
        // Also used after each send and each keyboard close, so the next message goes to the
        // answer unless another reply is tapped.
        mCommentInputBar.setCommentInputBarListener(new ReplyInputBarListener(null));
        mCommentInputBar.setInputEditTextHint(mReviewBean != null && mReviewBean.user != null ? "回复：" + mReviewBean.user.nickName : "回复");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first asks the input bar to close itself; only when it does not handle the key does
        // back leave the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCommentInputBar != null && mCommentInputBar.onBackKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // The current replies replace the bean's replyList, so the caller sees added and deleted
        // replies. The help bean goes under ExpertHelpDetailActivity.EXPER_HELP_BEAN, and with no
        // review bean no result is set.
        if (mReviewBean != null) {
            mReviewBean.replyList = new ArrayList<>(mReplyList);
            Intent data = new Intent();
            data.putExtra("ExpertHelpReviewBean", mReviewBean);
            data.putExtra(ExpertHelpDetailActivity.EXPER_HELP_BEAN, mExpertHelpBean);
            setResult(RESULT_OK, data);
        }
        // Null when finish runs from the early return in onCreate.
        if (mCommentInputBar != null) {
            mCommentInputBar.hideAll();
            mCommentInputBar.release();
        }
        super.finish();
    }

    /**
     * Sends a reply to the answer (reply null, type 1) or to one reply (type 2).
     */
    private class ReplyInputBarListener implements CommentInputBar.CommentInputBarListener {

        /**
         * Null when replying to the answer itself.
         */
        private final ExpertHelpReviewReplyBean mReply;

        ReplyInputBarListener(ExpertHelpReviewReplyBean reply) {
            mReply = reply;
        }

        @Override
        public void onInputMessage(CharSequence message) {
            final String content = message.toString();
            // Blank input, or a send before the answer is loaded, is dropped without notice.
            if (TextUtils.isEmpty(content.trim()) || mReviewBean == null) {
                return;
            }
            // The length check counts the untrimmed text, spaces included.
            if (content.length() > 500) {
                ToastUtils.show(getContext(), "输入文字过长");
                return;
            }
            // Type 2 targets a reply and sends its author's uid and its id; type 1 sends 0 for
            // both.
            int type = mReply != null ? 2 : 1;
            long atUid = mReply != null ? mReply.user.uid : 0;
            long replyId = mReply != null ? mReply.id : 0;
            FindHelpController.getInstance().replyHelp(mAccount, mHelpId, mReviewId, type, atUid, replyId, content, new Listener<ReviewHelpBean>() {
                @Override
                public void onComplete(Controller controller, ReviewHelpBean result, Object... otherResults) {
                    // The new reply is built locally from the account and text rather than
                    // reloaded. atUser is the tapped reply's author or the answer's author, which
                    // decides whether the adapter adds the 回复 prefix.
                    ExpertHelpReviewReplyBean bean = new ExpertHelpReviewReplyBean();
                    bean.id = result.id;
                    bean.user = mAccount.makeUserBean();
                    bean.atUser = mReply != null ? mReply.user : mReviewBean.user;
                    bean.content = content;
                    mReplyList.add(bean);
                    mReviewBean.replyCount++;
                    // The help's reviewCount rises with each reply as well.
                    if (mExpertHelpBean != null) {
                        mExpertHelpBean.reviewCount++;
                    }
                    mReplyAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(Controller controller, ClientException error) {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            });
            // The input is cleared and the target reset right after sending, before the server
            // answers; the callback still uses the mReply captured by this listener.
            mCommentInputBar.resetInputEditText();
            resetInputBar();
        }

        @Override
        public void onShowInputMethod() {
            // Shows the mask while the keyboard is up so a tap outside the bar closes it.
            findViewById(R.id.input_mask).setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideInputMethod() {
            // Closing the keyboard throws away the draft and points the next message back at the
            // answer.
            mCommentInputBar.resetInputEditText();
            resetInputBar();
            findViewById(R.id.input_mask).setVisibility(View.GONE);
        }
    }

    private class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mReplyList.size();
        }

        @Override
        public ExpertHelpReviewReplyBean getItem(int position) {
            return mReplyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; the list has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no view is handed back for reuse.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_review_reply_item, parent, false);
            }
            ExpertHelpReviewReplyBean reply = getItem(position);
            SimpleDraweeView iconView = (SimpleDraweeView) convertView.findViewById(R.id.icon);
            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            if (reply.user != null) {
                iconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(reply.user.icon)));
                nameView.setText(reply.user.nickName);
            }
            convertView.findViewById(R.id.vip_icon).setVisibility(reply.isExpert == 1 ? View.VISIBLE : View.GONE);
            // The markup is reduced to plain text so the prefix can be joined to it as a plain
            // string.
            String content = Html.fromHtml(reply.content).toString();
            // As in the help detail, " 回复 X" shows only when the reply is aimed at someone else.
            if (reply.atUser != null && reply.user != null && reply.atUser.uid != reply.user.uid) {
                content = "回复 " + reply.atUser.nickName + " : " + content;
            }
            ((TextView) convertView.findViewById(R.id.content)).setText(content);
            return convertView;
        }
    }
}
