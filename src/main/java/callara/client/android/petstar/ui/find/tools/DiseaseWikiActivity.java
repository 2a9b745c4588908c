/*
 * Shows the diseases of one pet race as a letter-sectioned list with sticky headers, a side index
 * bar and a name search box. The race id and name come from the launch intent, and FindController
 * delivers the list into mItems, first from cache when it has one and then from the network. Every
 * change to what is shown, whether a new load or a search result, goes through poplulateAsync. It
 * sorts a copy on AsyncQueueExecutor and computes section letters and their start positions. It
 * then swaps these into mFilterItems and the section lists on the UI thread, where the adapter,
 * index bar and filter read them.
 */
package callara.client.android.petstar.ui.find.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.bean.DiseaseBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.listviewfilter.IIndexBarFilter;
import callara.client.android.uilibrary.listviewfilter.IndexBarView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.valtarex.loadingview.LoadingView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DiseaseWikiActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private EditText mSearchView;
    private TextView mSearchIcon;
    private TextView mPreviewTextView;
    private StickyListHeadersListView mPinnedSectionListView;
    private IndexBarView mIndexBarView;

    /**
     * Race name used only in the title bar text.
     */
    private String mRaceName;
    /**
     * Reads as -1 when the intent lacks the extra, and any negative value makes onCreate close the
     * screen.
     */
    private int mRaceId;
    private LoadingView mLoadingView;
    private LayoutInflater mLayoutInflater;

    /**
     * Full, unfiltered result of the latest load. It is replaced and read under its own lock
     * because the search filter walks it on a filter worker thread.
     */
    private final List<DiseaseBean> mItems = new ArrayList<>();
    /**
     * Sorted items the adapter shows right now. It is replaced only on the UI thread at the end of
     * poplulate, so getCount and getItem see a stable list between updates.
     */
    private List<DiseaseBean> mFilterItems = new ArrayList<>();

    /**
     * Runs parallel to mListSectionString: entry k is the adapter position where section k starts.
     * For sorted letters ai, an, bo this holds 0 and 2, while the strings hold A and B.
     */
    private final List<Integer> mListSectionPos = new ArrayList<>();
    private final List<Object> mListSectionString = new ArrayList<>();
    private final PinnedSectionListAdapter mPinnedSectionListAdapter = new PinnedSectionListAdapter();

    /**
     * Handle for the running disease request, kept so finish can cancel it; a retry from the
     * failure view overwrites it.
     */
    private Controller mLastController;

    /**
     * Callers must pass a non-negative raceId, since onCreate finishes the screen otherwise; a
     * null activity is ignored.
     */
    public static void launch(Activity activity, String raceName, int raceId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, DiseaseWikiActivity.class)
                    .putExtra("raceName", raceName)
                    .putExtra("raceId", raceId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRaceName = getIntent().getStringExtra("raceName");
        mRaceId = getIntent().getIntExtra("raceId", -1);

        // A missing raceId extra reads as -1, so the screen closes before any layout, listener or
        // request is set up.
        if (mRaceId < 0) {
            finish();
        } else {
            setContentView(R.layout.activity_disease_wiki);

            mLayoutInflater = LayoutInflater.from(this);
            initTitleBar();
            mSearchView = (EditText) findViewById(R.id.search_view);
            mSearchIcon = (TextView) findViewById(R.id.search_icon);
            mPreviewTextView = (TextView) findViewById(R.id.preview_view);
            mIndexBarView = (IndexBarView) findViewById(R.id.indexbarview);

            mSearchView.addTextChangedListener(mFilterTextWatcher);

            mPinnedSectionListView = (StickyListHeadersListView) findViewById(R.id.pinned_section_list_view);
            mLoadingView = (LoadingView) findViewById(R.id.loadingView);

            // Each touch on the list is first offered to the index bar; when the bar returns true
            // the event counts as consumed and the list does not handle it.
            mPinnedSectionListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mIndexBarView != null) {
                        return mIndexBarView.onTouchEvent(event);
                    }
                    return false;
                }
            });
            mPinnedSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is read through the adapter, so position refers to the filtered,
                    // sorted mFilterItems, not to mItems.
                    DiseaseBean b = (DiseaseBean) parent.getAdapter().getItem(position);
                    DiseaseWikiWebviewActivity.launch(getActivity(), b.introduceUrl, b.name);
                }
            });
            initData();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    private void initData() {
        // Results can arrive twice, once from cache and once from the network. Each arrival
        // replaces mItems whole and redraws through poplulateAsync with the full list, whatever is
        // typed in the search box.
        mLastController = FindController.getInstance().getDiseaseList(getLoginAccount(), mRaceId, new Listener<GetDiseasesBean>() {
            @Override
            public void onComplete(Controller controller, GetDiseasesBean result, Object... otherResults) {
                if (getContext() != null) {
                    synchronized (mItems) {
                        mItems.clear();
                        if (result.diseases != null) {
                            mItems.addAll(result.diseases);
                        }
                    }
                    poplulateAsync(mItems);
                    // An empty result shows the no-data view; poplulate, running later on the UI
                    // thread, makes the same choice again from mFilterItems.
                    if (!mItems.isEmpty()) {
                        mLoadingView.setLoading(false);
                    } else {
                        mLoadingView.setNoDataVisible("没有查找到相关疾病");
                    }
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetDiseasesBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                if (getContext() != null) {
                    synchronized (mItems) {
                        mItems.clear();
                        // Unlike onComplete, the loading view is left to poplulate, which hides it
                        // or shows no-data once the cached list has been sorted.
                        if (result.diseases != null && !result.diseases.isEmpty()) {
                            mItems.addAll(result.diseases);
                        }
                    }
                    poplulateAsync(mItems);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cache, the waiting message stays until onComplete or onFail replaces it.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onFail(Controller controller, ClientException exception) {
                if (getContext() != null) {
                    // With nothing loaded yet, the failure view offers a retry that calls initData
                    // again. If items from cache or an earlier load exist, they stay on screen and
                    // only a toast shows the error.
                    if (mItems.isEmpty()) {
                        mLoadingView.setLoadFailVisible(exception.getDetail());
                        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                            @Override
                            public void onClickFailView() {
                                initData();
                            }
                        });
                    } else {
                        ToastUtils.show(getContext(), exception.getDetail());
                    }
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        // The title is the race name passed in the intent followed by a fixed suffix.
        mTitleBar.setTitleView(mRaceName + "疾病");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The first call attaches the adapter and later calls only notify it. The index bar is always
     * given the current section lists and redrawn, since every populate rebuilds them.
     */
    private void updateListView() {
        if (mPinnedSectionListView.getAdapter() == null) {
            mPinnedSectionListView.setAdapter(mPinnedSectionListAdapter);
        } else {
            mPinnedSectionListAdapter.notifyDataSetChanged();
        }
        mIndexBarView.setData(mIndexBarFilter, mListSectionString, mListSectionPos);
        mIndexBarView.invalidate();
    }

    private void poplulateAsync(final List<DiseaseBean> diseaseBeans) {
        // A copy taken on the calling thread is sorted, so mItems itself is not reordered on the
        // executor thread.
        final List<DiseaseBean> snapshot = new ArrayList<DiseaseBean>(diseaseBeans);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                poplulate(snapshot);
            }
        });
    }

    private void poplulate(final List<DiseaseBean> diseaseBeans) {
        final List<Object> listSectionString = new ArrayList<Object>();
        final List<Integer> listSectionPos = new ArrayList<Integer>();

        // An empty input skips sorting and leaves both section lists empty, so the UI step clears
        // the list and shows the no-data view.
        if (diseaseBeans.size() > 0) {
            // The comparator also fills in any empty letter from the name; the loop below fills in
            // any the comparator never saw before substring(0, 1).
            Collections.sort(diseaseBeans, new SortIgnoreCase());
            String prev_section = "";

            for (int i = 0; i < diseaseBeans.size(); i++) {
                final DiseaseBean current_item = diseaseBeans.get(i);
                if (TextUtils.isEmpty(current_item.letter)) {
                    current_item.letter = getPinyin(current_item.name);
                }
                // Takes the first character of the letter field upper-cased.
                final String current_section = current_item.letter.substring(0, 1).toUpperCase(Locale.getDefault());
                // Items are sorted by letter, so equal first characters are adjacent and a new
                // section starts only where the first character changes. For letters ai, an, bo
                // the loop adds A at 0 and B at 2.
                if (!prev_section.equals(current_section)) {
                    listSectionString.add(current_section);
                    listSectionPos.add(i);
                    prev_section = current_section;
                }
            }
        }

        // Shared state is swapped only on the UI thread, so the adapter and index bar never see
        // half-built lists; the new sections are built in locals for that reason.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFilterItems.clear();
                mFilterItems.addAll(diseaseBeans);
                mListSectionString.clear();
                mListSectionString.addAll(listSectionString);
                mListSectionPos.clear();
                mListSectionPos.addAll(listSectionPos);
                updateListView();
                if (mFilterItems.isEmpty()) {
                    mLoadingView.setNoDataVisible("没有找到相关疾病");
                } else {
                    mLoadingView.setLoading(false);
                }
            }
        });
    }

    /**
     * The index bar calls this with a section's string and its start position taken from
     * mListSectionPos. It shows that string in the preview view and jumps the list to that
     * position.
     */
    private IIndexBarFilter mIndexBarFilter = new IIndexBarFilter() {
        @Override
        public void filterList(float y, final int position, String str) {
            mPreviewTextView.setText(str);
            mPinnedSectionListView.setSelection(position);
        }
    };

    private TextWatcher mFilterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Each edit starts an asynchronous filter run whose result reaches the list later through
        // publishResults and poplulateAsync. The immediate notifyDataSetChanged therefore redraws
        // the items still shown. The search icon is visible only while the box is empty.
        @Override
        public void afterTextChanged(final Editable editable) {
            final String text = editable.toString();
            if (mPinnedSectionListAdapter != null) {
                mPinnedSectionListAdapter.getFilter().filter(text);
                mPinnedSectionListAdapter.notifyDataSetChanged();
            }

            if (TextUtils.isEmpty(editable.toString())) {
                mSearchIcon.setVisibility(View.VISIBLE);
            } else {
                mSearchIcon.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Returns a sort key from a name's first character: its first Hanyu Pinyin reading when
     * pinyin4j returns one, or the character itself when it is an ASCII letter. Anything else,
     * including an empty name, gives #. For Dog the key is D, and for 5th it is #.
     */
    private static String getPinyin(String chs) {
        if (chs.length() >= 1) {
            final char c = chs.charAt(0);
            final String[] strArr = PinyinHelper.toHanyuPinyinStringArray(c);
            if (strArr != null && strArr.length > 0) {
                return strArr[0];
            } else {
                if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
                    return String.valueOf(c);
                }
            }
        }
        return "#";
    }

    /**
     * Orders beans by the letter field ignoring case, so Ai and an fall into the same A section.
     * Empty letters are filled in inside compare, which writes into the beans themselves, so they
     * are the same objects mItems holds.
     */
    private static class SortIgnoreCase implements Comparator<DiseaseBean> {
        @Override
        public int compare(DiseaseBean s1, DiseaseBean s2) {
            if (TextUtils.isEmpty(s1.letter)) {
                s1.letter = getPinyin(s1.name);
            }
            if (TextUtils.isEmpty(s2.letter)) {
                s2.letter = getPinyin(s2.name);
            }
            return s1.letter.compareToIgnoreCase(s2.letter);
        }
    }

    /**
     * Holds the name view of a row or a header layout; ItemViewHolder extends it for disease rows.
     */
    private static class ViewHolder {
        public TextView name;

        public ViewHolder(View itemView) {
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }

    private static class ItemViewHolder extends ViewHolder {
        public ImageView icon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Feeds mFilterItems to StickyListHeadersListView, which groups adjacent items with equal
     * getHeaderId under one header. Both the header text and the header id come from the item's
     * toString, the id being its first character.
     */
    private class PinnedSectionListAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {
        @Override
        public int getCount() {
            return mFilterItems.size();
        }

        @Override
        public DiseaseBean getItem(int i) {
            return mFilterItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            getItemViewType(position);
            ViewHolder viewHolder;
            // A recycled row already carries its holder as tag, so inflating and lookups happen
            // only for new rows.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_disease_list_item, null);
                viewHolder = new ItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final DiseaseBean bean = getItem(position);
            viewHolder.name.setText(bean.name);

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_disease_list_section_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(getItem(position).toString());
            return convertView;
        }

        @Override
        public long getHeaderId(int i) {
            return getItem(i).toString().charAt(0);
        }
    }

    /**
     * As android.widget.Filter does, performFiltering runs on a worker thread and publishResults
     * runs on the UI thread.
     */
    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final String constraintStr = constraint.toString();
            final FilterResults result = new FilterResults();
            if (TextUtils.isEmpty(constraintStr)) {
                // Synchronizes on mItems, which guards against UI-thread changes to it.
                synchronized (mItems) {
                    result.count = mItems.size();
                    // An empty query passes mItems itself; poplulateAsync sorts a copy of it.
                    result.values = mItems;
                }
            } else {
                ArrayList<DiseaseBean> filterItems = new ArrayList<>();
                synchronized (mItems) {
                    for (DiseaseBean item : mItems) {
                        // The match is a case-sensitive substring test on the name, so the query
                        // ab finds Tabby but not Abby.
                        if (item.name.indexOf(constraintStr) >= 0) {
                            filterItems.add(item);
                        }
                    }

                    result.count = filterItems.size();
                    result.values = filterItems;
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list is not shown as is. poplulateAsync sorts a copy and recomputes
            // sections, so index bar positions match the filtered result.
            ArrayList<DiseaseBean> filtered = (ArrayList<DiseaseBean>) results.values;
            poplulateAsync(filtered);
        }
    };
}
