/*
 * Lets the user search other users by keyword, page through the results and open a tapped user's
 * space. One label next to the input switches between 搜索 and 取消: pressing it as 搜索 starts a fresh
 * search, and pressing it as 取消 resets the input. Every request goes through UserController and
 * reports to one shared listener. That listener's branches depend on mPageNextNo: a value of 1
 * means a first page that replaces mUserBeans, and a higher value means a page appended below. The
 * Mugen attacher asks for further pages as the list scrolls, gated by the isLoading flag the
 * listener sets and clears.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.UserListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import org.valtarex.loadingview.LoadingView;

/**
 * 搜索好友
 * 
 */
public class SearchUserActivity extends PetstarActivity {

    private static final String SEARCH_TYPE = "type";

    private TitleBar mTitleBar;

    private LayoutInflater mLayoutInflater;

    private EditText mSearchEditView;

    /**
     * The same view is both the search button and the cancel button. Its current text is the only
     * record of which mode it is in, and the click handler reads it back by comparing strings.
     */
    private TextView mSearchOrCancleView;

    private ListView mSearchResultListView;

    private LoadingView mLoadingView;

    private LoadMoreView mLoadMoreView;

    private BaseAttacher mLoadMoreAttacher;

    private TextView mNoSearchView;

    /**
     * Set in onStart and cleared in onComplete and onFail; Mugen reads it through isLoading() so
     * scrolling cannot start a second page request while one is pending.
     */
    private boolean isLoading;

    /**
     * Backs the adapter and holds every page fetched for the current keyword; it is cleared only
     * when a page-1 response arrives.
     */
    private final List<UserBean> mUserBeans = new ArrayList<>();
    /**
     * Text put back into the input on cancel or back, with the caret placed after it.
     */
    private String mInitKeyword = "";
    /**
     * Keyword of the current search. Load-more pages reuse it, so editing the input afterwards
     * does not change what the next page asks for.
     */
    private String mKeyWord = "";
    private final UsersRecyclerAdapter mUsersRecyclerAdapter = new UsersRecyclerAdapter();

    /**
     * Next page to request. searchData resets it to 1 and each successful response adds 1. After
     * page 1 completes it is 2, so the next onStart shows the footer instead of the full loading
     * view.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 20;
    /**
     * Most recent request, kept so a fresh search can cancel it.
     */
    private Controller mLastController;

    public SearchUserActivity() {
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, SearchUserActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_search);

        initTitleBar();

        mLayoutInflater = LayoutInflater.from(this);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);

        mSearchEditView = (EditText) findViewById(R.id.search_edit);
        mSearchOrCancleView = (TextView) findViewById(R.id.search_or_cancle_view);
        mSearchResultListView = (ListView) findViewById(R.id.search_result_listview);
        mNoSearchView = (TextView) findViewById(R.id.no_search_view);

        // Stays hidden until a response leaves at least one user in mUserBeans.
        mSearchResultListView.setVisibility(View.GONE);
        mSearchResultListView.setAdapter(mUsersRecyclerAdapter);
        mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    UserBean user = (UserBean) parent.getAdapter().getItem(position);
                    if (user != null) {
                        OtherSpaceActivity.launch(getActivity(), user.uid, user);
                    }

                }
            }
        });
        mSearchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Input made only of spaces counts as empty and hides any results shown.
                String keyword = s.toString().trim();
                if (keyword.isEmpty()) {
                    mSearchOrCancleView.setText("取消");
                    mSearchResultListView.setVisibility(View.GONE);
                    mNoSearchView.setVisibility(View.GONE);
                } else {
                    mSearchOrCancleView.setText("搜索");
                }
            }
        });
        mSearchOrCancleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode is chosen by comparing the label text, so it must match the strings written
                // by the watcher, search and onBack exactly.
                if (mSearchOrCancleView.getText().toString().equals("搜索")) {
                    String keyword = mSearchEditView.getText().toString().trim();
                    search(keyword);
                    KeyBoardUtils.hideSoftInput(getActivity());
                } else {
                    mSearchEditView.setText(mInitKeyword);
                    mSearchEditView.setSelection(mInitKeyword.length());
                    mSearchResultListView.setVisibility(View.GONE);
                    mNoSearchView.setVisibility(View.GONE);
                }
            }
        });
        // The callbacks wire the list's scroll position to searchMoreData; isLoading keeps a
        // request still in flight from being doubled.
        mLoadMoreAttacher = Mugen.with(mSearchResultListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                searchMoreData();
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
        // Sets how near the end of the list the attacher fires onLoadMore.
        mLoadMoreAttacher.setLoadMoreOffset(4);
    }

    @Override
    public void finish() {
        super.finish();
        // Hides the keyboard that belongs to the input so it does not stay open after the screen
        // closes.
        KeyBoardUtils.hideSoftInput(getContext(), mSearchEditView);
    }
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("搜索");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }
    /**
     * setText fires afterTextChanged, which sets the label to 搜索 for a non-empty keyword. The
     * later setText("取消") must come after it so that the next press resets the input instead of
     * searching again.
     */
    private void search(String keyword) {
        mKeyWord = keyword;
        mSearchEditView.setText(keyword);
        mSearchEditView.setSelection(keyword.length());
        mSearchOrCancleView.setText("取消");
        searchData();
    }

    public void searchData() {
        // Page numbers start at 1. Resetting here makes onStart and onComplete treat the request
        // as a fresh search, which clears old results. A load-more still running is cancelled so
        // its response cannot be taken as page 1.
        if (mLastController != null) {
            mLastController.cancelController();
        }
        mPageNextNo = 1;
        searchDataImpl();
    }

    /**
     * Neither cancels the running request nor resets the page, so the listener appends the result
     * to the list already shown.
     */
    private void searchMoreData() {
        searchDataImpl();
    }

    private void searchDataImpl() {
        // The returned controller is stored so that a later searchData can cancel it.
        mLastController = UserController.getInstance().getUserByKeyword(getLoginAccount(),mKeyWord,mPageNextNo,mPageSize,mGetUserByUserNameBeanListener);
    }

    private Listener<UserListBean> mGetUserByUserNameBeanListener = new Listener<UserListBean>() {
        @Override
        public void onStart(Controller controller) {
            isLoading = true;
            // Page 1 shows the full-screen loading view; later pages show only the footer's
            // loading text.
            if (mPageNextNo <= 1) {
                mLoadingView.setLoading(R.string.loading);
                mLoadMoreView.setVisibility(View.GONE);
            } else {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            }
        }

        @Override
        public void onComplete(Controller controller, UserListBean result, Object... otherResults) {
            // The screen may already be gone when the response arrives; touching views then is
            // skipped.
            if (getContext() == null) {
                return;
            }
            // A first page replaces the earlier results rather than adding to them.
            if (mPageNextNo <= 1) {
                mUserBeans.clear();
                mUsersRecyclerAdapter.notifyDataSetInvalidated();
                mLoadingView.setLoading(false);
            }
            if (result != null) {
                if (result.users != null && !result.users.isEmpty()) {
                    mUserBeans.addAll(result.users);
                    mUsersRecyclerAdapter.notifyDataSetChanged();
                }
                if (result.users != null && !result.users.isEmpty()) {
                    // With count 45 and page size 20, load-more stays enabled after the first page
                    // (20 < 45) and the second (40 < 45), and turns off after the third (45 >=
                    // 45).
                    if (mUserBeans.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    // A page with no users ends paging for this keyword.
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }
            // The footer is set to its end text after any response; onStart switches it back when
            // another page loads.
            mLoadMoreView.noMoreText();
            if (mUserBeans.isEmpty()) {
                mNoSearchView.setVisibility(View.VISIBLE);
                mSearchResultListView.setVisibility(View.GONE);
            } else {
                mSearchResultListView.setVisibility(View.VISIBLE);
                mNoSearchView.setVisibility(View.GONE);
            }
            // Advanced only after the page-1 checks above, so they still see the number that was
            // requested.
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onFail(Controller controller, ClientException error) {
            if (getContext() == null) {
                return;
            }
            if (mPageNextNo <= 1) {
                mLoadingView.setLoading(false);
            }
            mLoadMoreView.noMoreText();
            // If the first page fails, or nothing was loaded before, the empty-result view
            // replaces the list.
            if (mPageNextNo <= 1 || mUserBeans.isEmpty()) {
                mNoSearchView.setVisibility(View.VISIBLE);
                mSearchResultListView.setVisibility(View.GONE);
            }
            // mPageNextNo is not advanced on failure, so the next scroll-triggered load asks for
            // the same page again.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the hardware back key through onBack, which always returns true, so the event is
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onBack();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back works in two stages: if results are showing it only hides them and restores the input;
     * otherwise it closes the screen.
     */
    private boolean onBack(){
        if (mSearchResultListView.getVisibility() == View.GONE) {
            finish();
        } else {
            mSearchResultListView.setVisibility(View.GONE);
            mNoSearchView.setVisibility(View.GONE);
            mSearchEditView.setText(mInitKeyword);
            mSearchEditView.setSelection(mInitKeyword.length());
            // Runs after the watcher fired by setText, so 搜索 is the label left showing.
            mSearchOrCancleView.setText("搜索");
        }
        return true;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private class UserViewHolder {
        public SimpleDraweeView icon;
        public TextView name;
        public TextView location;

        public UserViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.nickname);
            location = (TextView) view.findViewById(R.id.location);
        }
    }

    /**
     * Reads mUserBeans directly, so every change to that list has to be followed by a notify call.
     */
    private class UsersRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUserBeans.size();
        }

        @Override
        public UserBean getItem(int position) {
            return mUserBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;

            if (convertView == null) {
                // A row is inflated only when no recycled view is offered; its holder travels with
                // it as the tag.
                convertView = mLayoutInflater.inflate(R.layout.user_list_item, null);
                holder = new UserViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }

            UserBean user = mUserBeans.get(position);
            // The avatar URL comes from ImageDisplayer and is parsed to a Uri for the Fresco view.
            holder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(user.icon)));
            holder.name.setText(user.nickName);
            // Draws the boy icon to the right of the name when isBoy() is true, and the girl icon
            // otherwise.
            ViewUtils.setRightDrawable(holder.name,
                    user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
            holder.location.setText(user.cityName);
            return convertView;
        }
    }
}
