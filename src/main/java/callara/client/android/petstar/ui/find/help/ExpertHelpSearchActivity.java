/*
 * Runs a help-post search screen that switches between one word list and a paged result list. Each
 * text edit goes through afterTextChanged into showSuggests, which shows the stored keywords when
 * the trimmed text is empty and otherwise asks the server for suggestions. search() takes a
 * keyword from the search key or a tapped word, records it in the keyword bean, resets paging and
 * calls loadResults. loadResults fetches page mPageNum, and the Mugen attacher calls it again near
 * the end of the list while it is enabled. mKeyword is shared state that marks the text search()
 * set, so its own setText does not reopen suggestions.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpSearchSuggestListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches help posts of one type (0 = all). An empty box lists the recent keywords kept on the
 * device; typing lists the server's suggestions; a search (keyboard search key, or a tap on a
 * keyword or suggestion) lists the matching posts page by page and keeps the keyword.
 */
public class ExpertHelpSearchActivity extends PetstarActivity {

    /**
     * Help type read from the launching intent, 0 when the extra is absent; it is sent with every
     * suggestion and search request.
     */
    private int mType;
    private LayoutInflater mLayoutInflater;
    private EditText mSearchEdit;
    private View mWordsLayout;
    private View mClearKeywordsView;
    private ListView mResultListView;
    private LoadMoreView mLoadMoreView;
    /**
     * Scroll watcher that calls loadResults near the end of the list; it starts disabled and only
     * the loadResults callbacks turn it on.
     */
    private BaseAttacher mLoadMoreAttacher;

    /**
     * Recent keywords loaded from local storage; stays null until the load completes, and search()
     * skips recording keywords until then.
     */
    private ExpertHelpKeywordsBean mKeywordsBean;
    /**
     * Backing list of the word list, holding either the stored keywords or the current
     * suggestions, never both at once.
     */
    private final List<String> mWords = new ArrayList<>();
    private final WordAdapter mWordAdapter = new WordAdapter();
    private final List<ExpertHelpBean> mResults = new ArrayList<>();
    private final ResultAdapter mResultAdapter = new ResultAdapter();

    /**
     * Keyword of the search on screen, or null while the user is typing; afterTextChanged compares
     * against it to tell user edits from the text search() sets.
     */
    private String mKeyword;
    /**
     * One-based page to request next; search() resets it to 1, and it advances only after a page
     * that leaves more results on the server.
     */
    private int mPageNum = 1;
    private final int mPageSize = 20;
    /**
     * True from a search request's start until it completes or fails; Mugen reads it so it does
     * not request a second page while one is in flight.
     */
    private boolean isLoading;
    /**
     * Handles to the pending requests, kept so that a newer suggestion or search request can
     * cancel the older one before its reply overwrites the lists.
     */
    private Controller mSuggestController;
    private Controller mSearchController;

    /**
     * Does nothing when activity is null; type travels as the "type" extra that onCreate reads.
     */
    public static void launch(Activity activity, int type) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ExpertHelpSearchActivity.class).putExtra("type", type));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_help_search);
        mType = getIntent().getIntExtra("type", 0);
        mLayoutInflater = LayoutInflater.from(this);

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mWordsLayout = findViewById(R.id.words_layout);
        ListView wordsListView = (ListView) findViewById(R.id.words_list_view);
        wordsListView.setAdapter(mWordAdapter);
        wordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on either a stored keyword or a suggestion runs a search with that word.
                search(mWords.get(position));
            }
        });
        mClearKeywordsView = findViewById(R.id.clear_keywords);
        mClearKeywordsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory list is cleared before showKeywords rebuilds mWords, so the words
                // and the clear button disappear at once while the controller is asked to delete
                // the stored copy.
                mKeywordsBean.keywords.clear();
                FindHelpController.getInstance().deleteExpertHelpKeywords(getLoginAccount(), null);
                showKeywords();
            }
        });

        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.setVisibility(View.GONE);
        mResultListView = (ListView) findViewById(R.id.result_list_view);
        // The footer is added before setAdapter, which ListView required before Android 4.4; it
        // stays hidden until the first search request starts.
        mResultListView.addFooterView(mLoadMoreView);
        mResultListView.setAdapter(mResultAdapter);
        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer takes the position just past the results, so this check ignores taps
                // on it.
                if (position < mResults.size()) {
                    ExpertHelpDetailActivity.launch(getActivity(), mResults.get(position).id);
                }
            }
        });
        mLoadMoreAttacher = Mugen.with(mResultListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadResults();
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
        // Asks for the next page once the list scrolls to within four rows of its end.
        mLoadMoreAttacher.setLoadMoreOffset(4);
        // Stays off until a search returns a page with more results behind it.
        mLoadMoreAttacher.setLoadMoreEnabled(false);

        mSearchEdit = (EditText) findViewById(R.id.search_edit);
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's search action or a hardware Enter key; returning true
                // tells the editor the action was handled here.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    search(mSearchEdit.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set by search() itself is the keyword already searched for.
                if (!s.toString().equals(mKeyword)) {
                    // The text is trimmed, so a box holding only spaces counts as empty and brings
                    // back the stored keywords.
                    showSuggests(s.toString().trim());
                }
            }
        });

        // Loads the stored keywords once. If the user has typed by the time they arrive, the
        // suggestions stay on screen and the keywords show later, when the box is emptied.
        FindHelpController.getInstance().getExpertHelpKeywords(getLoginAccount(), new Listener<ExpertHelpKeywordsBean>() {
            @Override
            public void onComplete(Controller controller, ExpertHelpKeywordsBean result, Object... otherResults) {
                mKeywordsBean = result;
                if (mSearchEdit.getText().toString().trim().isEmpty()) {
                    showKeywords();
                }
            }
        });
    }

    /**
     * Fills the word list from the stored keywords, or leaves it empty while they are not loaded,
     * and hides the results; the clear button shows only when there is at least one keyword.
     */
    private void showKeywords() {
        mWords.clear();
        if (mKeywordsBean != null) {
            mWords.addAll(mKeywordsBean.keywords);
        }
        mWordAdapter.notifyDataSetChanged();
        mClearKeywordsView.setVisibility(mWords.isEmpty() ? View.GONE : View.VISIBLE);
        mWordsLayout.setVisibility(View.VISIBLE);
        mResultListView.setVisibility(View.GONE);
    }

    private void showSuggests(String keyword) {
        // With the keyword cleared, every later edit counts as a user edit, even retyping the word
        // that was searched.
        mKeyword = null;
        // Cancels the previous suggestion request so that an older reply cannot replace the list
        // for newer text.
        if (mSuggestController != null) {
            mSuggestController.cancelController();
        }
        if (keyword.isEmpty()) {
            showKeywords();
            return;
        }
        // Suggestions replace the word list and hide the clear button, because that button applies
        // only to stored keywords.
        mSuggestController = FindHelpController.getInstance().getHelpSearchSuggest(getLoginAccount(), mType, keyword, new Listener<GetExpertHelpSearchSuggestListBean>() {
            @Override
            public void onComplete(Controller controller, GetExpertHelpSearchSuggestListBean result, Object... otherResults) {
                mWords.clear();
                mWords.addAll(result.suggests);
                mWordAdapter.notifyDataSetChanged();
                mClearKeywordsView.setVisibility(View.GONE);
                mWordsLayout.setVisibility(View.VISIBLE);
                mResultListView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Ignores blank input. Otherwise it sets mKeyword before changing the box, so the TextWatcher
     * sees the same string and starts no suggestions, and it cancels any pending suggestion reply.
     * It then moves the keyword to the front of the stored list and restarts the results at page
     * 1. Example: keywords [cat, dog] and a search for "dog" give [dog, cat].
     */
    private void search(String keyword) {
        keyword = keyword.trim();
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        mKeyword = keyword;
        if (mSuggestController != null) {
            mSuggestController.cancelController();
        }
        // The box is rewritten only when it differs, as with a tapped word or untrimmed input, and
        // the cursor is then put after the keyword.
        if (!keyword.equals(mSearchEdit.getText().toString())) {
            mSearchEdit.setText(keyword);
            mSearchEdit.setSelection(keyword.length());
        }
        KeyBoardUtils.hideSoftInput(getActivity());
        if (mKeywordsBean != null) {
            // The newest keyword goes first; the store keeps at most ten.
            mKeywordsBean.keywords.remove(keyword);
            mKeywordsBean.keywords.add(0, keyword);
            FindHelpController.getInstance().saveExpertHelpKeywords(getLoginAccount(), mKeywordsBean, null);
        }
        mWordsLayout.setVisibility(View.GONE);
        mResultListView.setVisibility(View.VISIBLE);
        // Old results are dropped before the first page loads, because loadResults appends to
        // mResults.
        mResults.clear();
        mResultAdapter.notifyDataSetChanged();
        mPageNum = 1;
        loadResults();
    }

    /**
     * Requests page mPageNum for mKeyword and appends the posts it gets. search() calls it for
     * page 1 and the Mugen attacher for later pages, and each call cancels the request still in
     * flight.
     */
    private void loadResults() {
        if (mSearchController != null) {
            mSearchController.cancelController();
        }
        mSearchController = FindHelpController.getInstance().getHelpSearch(getLoginAccount(), mType, mKeyword, mPageNum, mPageSize, new Listener<GetExpertHelpListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            }

            @Override
            public void onComplete(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                isLoading = false;
                mResults.addAll(result.helps);
                mResultAdapter.notifyDataSetChanged();
                mLoadMoreView.noMoreText();
                // Paging stops when a page comes back empty or the list has reached the server's
                // total. Example: with a count of 45 and pages of 20, the list grows to 20, 40 and
                // 45, and the third page ends paging. Otherwise mPageNum moves on and the attacher
                // restarts to watch for the next scroll.
                if (result.helps.isEmpty() || mResults.size() >= result.count) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                    if (mResults.isEmpty()) {
                        ToastUtils.show(getContext(), "没有找到相关求助");
                    }
                } else {
                    mPageNum++;
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                    mLoadMoreAttacher.start();
                }
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // The page number is left unchanged, so the next load-more asks for the same page
                // again.
                isLoading = false;
                mLoadMoreView.noMoreText();
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * Rows of mWords with a single text view each; the same adapter serves both keywords and
     * suggestions.
     */
    private class WordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mWords.size();
        }

        @Override
        public String getItem(int position) {
            return mWords.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_search_word_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.word)).setText(getItem(position));
            return convertView;
        }
    }

    /**
     * Rows of mResults only; the footer rows past them come from the ListView's own wrapping of
     * this adapter.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mResults.size();
        }

        @Override
        public ExpertHelpBean getItem(int position) {
            return mResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_list_item, parent, false);
            }
            // A post without a user shows an empty name.
            ExpertHelpBean bean = getItem(position);
            ((TextView) convertView.findViewById(R.id.title)).setText(bean.title);
            ((TextView) convertView.findViewById(R.id.content)).setText(bean.content);
            ((TextView) convertView.findViewById(R.id.name)).setText(bean.user != null ? bean.user.nickName : "");
            ((TextView) convertView.findViewById(R.id.time)).setText(TimeUtils.timeFormat(bean.createTime));
            ((TextView) convertView.findViewById(R.id.reviewNum)).setText(String.valueOf(bean.reviewCount));
            return convertView;
        }
    }
}
