/*
 * Shows the breeds of one pet race as an alphabetical list with sticky letter headers, a side
 * index bar and a search box, and lets the user pick one. Breeds arrive from PetController through
 * a cache callback and a live callback, and each of them replaces mItems and calls poplulateAsync.
 * That method sorts a copy of the list and finds where each letter starts on AsyncQueueExecutor,
 * then on the UI thread swaps the results into mFilterItems and the two section lists and
 * refreshes the adapter and index bar. Typing in the search box runs mFilter over mItems and sends
 * its matches down the same poplulateAsync path. A tapped row either returns the breed to the
 * caller or opens its wiki page, depending on the launch mode.
 */
package callara.client.android.petstar.ui.pet.me;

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
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.tools.BreedWikiWebviewActivity;
import callara.client.android.petstar.ui.find.tools.ToolsActivity;
import callara.client.android.uilibrary.listviewfilter.IIndexBarFilter;
import callara.client.android.uilibrary.listviewfilter.IndexBarView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;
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

public class PetBreedChoiceThreeActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private TextView mSearchIcon;
    private EditText mSearchView;
    private StickyListHeadersListView mPinnedSectionListView;
    private LoadingView mLoadingView;
    /**
     * Read from the "raceId" extra; a missing extra gives -1, which makes onCreate finish at once.
     */
    private int mRaceId;
    private String mRaceName;
    private boolean mIsShowAllItem;
    /**
     * Null when started through the startActivityForResult overload, and a null mode makes a row
     * tap return the breed as the activity result.
     */
    private ToolsActivity.LaunchMode mLaunchMode;
    /**
     * Every breed from the latest load; the load callbacks and the filter's worker thread
     * synchronize on this list before reading or replacing its contents.
     */
    private List<PetBreedBean> mItems = new ArrayList<PetBreedBean>();
    /**
     * The rows actually shown, sorted; they are only replaced inside poplulate's UI-thread
     * runnable, and row clicks index into this list by position.
     */
    private List<PetBreedBean> mFilterItems = new ArrayList<PetBreedBean>();
    private IndexBarView mIndexBarView;
    /**
     * Parallel to mListSectionString: entry i holds the position in mFilterItems where the letter
     * at entry i starts, e.g. letters A, B, # starting at 0, 1, 3.
     */
    private List<Integer> mListSectionPos = new ArrayList<Integer>();
    private List<String> mListSectionString = new ArrayList<String>();
    private LayoutInflater mLayoutInflater;
    private final PinnedSectionListAdapter mPinnedSectionListAdapter = new PinnedSectionListAdapter();
    private TextWatcher mFilterTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Each edit restarts filtering with the whole current text, not just the change; the
            // search icon is shown only while the box is empty.
            String str = s.toString();
            if (mPinnedSectionListAdapter != null) {
                mPinnedSectionListAdapter.getFilter().filter(str);
            }
            if (TextUtils.isEmpty(s.toString())) {
                mSearchIcon.setVisibility(View.VISIBLE);
            } else {
                mSearchIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };
    private IIndexBarFilter mIndexBarFilter = new IIndexBarFilter() {
        @Override
        public void filterList(float sideIndexY, int position, String preview) {
            // The index bar hands back a list position and the inner list jumps there; the touch
            // offset and preview text go unused here.
            mPinnedSectionListView.getWrappedList().setSelection(position);
        }
    };

    /**
     * Starts the picker for a result; no launch mode is passed, so tapping a breed ends the
     * activity with the breed in the "result" extra. A null activity does nothing.
     */
    public static void launch(Activity activity, int requestCode, int raceId, String name, boolean isShowAllItem) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetBreedChoiceThreeActivity.class)
                    .putExtra("raceId", raceId)
                    .putExtra("name", name)
                    .putExtra("isShowAllItem", isShowAllItem), requestCode);
        }
    }

    /**
     * Starts the list without awaiting a result; with BreedWiki mode a tap opens that breed's wiki
     * page and the list stays open, and with any other non-null mode a tap does nothing.
     */
    public static void launch(Activity activity, int raceId, String name, ToolsActivity.LaunchMode launchMode, boolean isShowAllItem) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetBreedChoiceThreeActivity.class)
                    .putExtra("raceId", raceId)
                    .putExtra("name", name)
                    .putExtra("isShowAllItem", isShowAllItem)
                    .putExtra("launchMode", launchMode));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mRaceId = intent.getIntExtra("raceId", -1);
        mRaceName = intent.getStringExtra("name");
        mIsShowAllItem = intent.getBooleanExtra("isShowAllItem", false);
        mLaunchMode = (ToolsActivity.LaunchMode) getIntent().getSerializableExtra("launchMode");
        // A missing or negative race id ends the activity before any layout is set, so no view
        // field is touched.
        if (mRaceId < 0) {
            finish();
        } else {

            setContentView(R.layout.activity_pet_breeds);
            mLayoutInflater = LayoutInflater.from(this);
            initTitleBar();
            mSearchView = (EditText) findViewById(R.id.search_view);
            mSearchIcon = (TextView) findViewById(R.id.search_icon);
            mIndexBarView = (IndexBarView) findViewById(R.id.indexbarview);
            mPinnedSectionListView = (StickyListHeadersListView) findViewById(R.id.pinned_section_list_view);
            mLoadingView = (LoadingView) findViewById(R.id.loadingView);

            mSearchView.addTextChangedListener(mFilterTextWatcher);
            // Every touch on the inner list is first offered to the index bar; when the bar
            // returns true the event counts as consumed and the list does not handle it itself.
            mPinnedSectionListView.getWrappedList().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return ((mIndexBarView != null) ? mIndexBarView.onTouchEvent(event) : false);
                }
            });
            mPinnedSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PetBreedBean petBreedBean = mFilterItems.get(position);
                    if (petBreedBean != null) {
                        // A null launch mode returns the bean and closes this screen; BreedWiki
                        // opens the wiki page and keeps this screen open beneath it.
                        if (mLaunchMode == null) {
                            Intent intent = new Intent();
                            intent.putExtra("result", petBreedBean);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else if (mLaunchMode == ToolsActivity.LaunchMode.BreedWiki) {
                            BreedWikiWebviewActivity.launch(getActivity(), petBreedBean.id, petBreedBean.name);
                        }
                    }
                }
            });
            // The adapter is attached before loading starts, so even the cache callback can
            // already drive it.
            mPinnedSectionListView.setAdapter(mPinnedSectionListAdapter);
            initData();
        }
    }

    private void initData() {
        int type = mIsShowAllItem ? 0 : 2;
        // The cache result may arrive before the live one; both replace mItems wholesale, so the
        // live result overrides whatever the cache showed.
        PetController.getInstance().getPetBreeds(getLoginAccount(), mRaceId, type, new Listener<GetPetBreedsBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetPetBreedsBean result, Object... otherResults) {
                synchronized (mItems) {
                    mItems.clear();
                    // A null breeds array leaves mItems empty, which poplulate later reports as no
                    // data.
                    if (result.breeds != null) {
                        mItems.addAll(result.breeds);
                    }
                }
                poplulateAsync(mItems);
            }

            @Override
            public void onCacheFail(Controller controller) {
                // Without a cache, the loading message stays up until the live request answers.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onComplete(Controller controller, GetPetBreedsBean result, Object... otherResults) {
                synchronized (mItems) {
                    mItems.clear();
                    // The adapter is invalidated as mItems is emptied, but the rows it shows still
                    // come from mFilterItems until the async repopulation swaps in the new list.
                    mPinnedSectionListAdapter.notifyDataSetInvalidated();
                    if (result.breeds != null) {
                        mItems.addAll(result.breeds);
                    }
                }
                // The fresh list is repopulated from the whole of mItems, so text already typed in
                // the search box is not reapplied to it.
                poplulateAsync(mItems);
                if (!mItems.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("没有查找到相关品种");
                }
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // With nothing loaded yet, the failure view offers a retry that reruns the whole
                // request; if a cached list is already shown it stays and the error is only
                // toasted.
                if (mItems.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(mRaceName + "品种");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called on the UI thread after poplulate has filled mFilterItems and the section lists; it
     * scrolls back to the top when there are rows and hands the index bar the new letters and
     * their start positions.
     */
    private void updateListView() {
        mPinnedSectionListAdapter.notifyDataSetChanged();
        if (mFilterItems.size() > 0) {
            mPinnedSectionListView.setSelection(0);
        }
        mIndexBarView.setData(mIndexBarFilter, mListSectionString, mListSectionPos);
        mIndexBarView.invalidate();
    }

    private void poplulateAsync(final List<PetBreedBean> petBreedBeans) {
        // A copy taken on the calling thread is sorted, so mItems itself is not reordered on the
        // executor thread.
        final List<PetBreedBean> snapshot = new ArrayList<PetBreedBean>(petBreedBeans);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                poplulate(snapshot);
            }
        });
    }

    /**
     * Sorts the given list in place and records where each first-letter section starts, then swaps
     * the results into the adapter's lists on the UI thread.
     */
    private void poplulate(final List<PetBreedBean> petBreedBeans) {
        final ArrayList<String> listSectionString = new ArrayList<>();
        final ArrayList<Integer> listSectionPos = new ArrayList<>();
        // With a null or empty list no sections are recorded, and the UI runnable still swaps in
        // that list.
        if (petBreedBeans != null && petBreedBeans.size() > 0) {
            Collections.sort(petBreedBeans, new SortIgnoreCase());
            String prev_section = "";
            int count = petBreedBeans.size();
            for (int i = 0; i < count; i++) {
                PetBreedBean current_item = petBreedBeans.get(i);
                // The sort fills an empty letter from the name, but a lone breed is never compared,
                // so it is filled here too before substring(0, 1).
                if (TextUtils.isEmpty(current_item.letter)) {
                    current_item.letter = getPinyin(current_item.name);
                }
                // Only the first character of letter is used, upper-cased so that "b" and "B" form
                // one section; a "#" letter gives a "#" section, which the sort places last.
                String current_section = current_item.letter.substring(0, 1).toUpperCase(Locale.getDefault());
                // Because the list is sorted, each letter's rows are contiguous, so a change from
                // the previous section marks a new section start. Example: letters a, b, B, # give
                // sections A at 0, B at 1 and # at 3.
                if (!prev_section.equals(current_section)) {
                    listSectionString.add(current_section);
                    listSectionPos.add(i);
                    prev_section = current_section;
                }
            }
        }
        // The shared lists are written only here on the UI thread, so the adapter never reads a
        // half-built list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFilterItems.clear();
                mFilterItems.addAll(petBreedBeans);
                mListSectionString.clear();
                mListSectionString.addAll(listSectionString);
                mListSectionPos.clear();
                mListSectionPos.addAll(listSectionPos);
                updateListView();
                // An empty result, from a load or a search, shows the no-data text instead of the
                // list.
                if (mFilterItems.isEmpty()) {
                    mLoadingView.setNoDataVisible("没有找到相关品种");
                } else {
                    mLoadingView.setLoading(false);
                }
            }
        });
    }

    /**
     * Returns the first pinyin reading of the name's first character when pinyin4j has one, else
     * that character itself if it is an ASCII letter, else "#". A name starting with "B" gives
     * "B"; an empty or null name, a leading digit or symbol, or any exception gives "#".
     */
    private static String getPinyin(String str) {
        try {
            if (str.length() >= 1) {
                char chr = str.charAt(0);
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(chr);
                // A character with several readings yields several strings; only the first is
                // kept.
                if (pinyin != null && pinyin.length > 0) {
                    return pinyin[0];
                } else if (('a' <= chr && chr <= 'z') || ('A' <= chr && chr <= 'Z')) {
                    return String.valueOf(chr);
                }
            }
        } catch (Exception e) {
        }
        return "#";
    }

    private static class SortIgnoreCase implements Comparator<PetBreedBean> {
        @Override
        public int compare(PetBreedBean s1, PetBreedBean s2) {

            // Fills an empty letter on either bean as a side effect, so the shared beans keep it
            // after sorting. Equal letters compare as 0 and Collections.sort is stable, so breeds
            // sharing a letter keep their incoming order.
            if (TextUtils.isEmpty(s1.letter)) {
                s1.letter = PetBreedChoiceThreeActivity.getPinyin(s1.name);
            }
            if (TextUtils.isEmpty(s2.letter)) {
                s2.letter = PetBreedChoiceThreeActivity.getPinyin(s2.name);
            }
            // "#" compares greater than anything else and equal to another "#", so names with no
            // pinyin and no ASCII first letter sink to the end.
            return s1.letter.equals("#") ? (s2.letter.equals("#") ? 0 : 1) : (s2.letter.equals("#") ? -1 : s1.letter.compareToIgnoreCase(s2.letter));
        }
    }

    /**
     * Holds the name view used by both section headers and breed rows.
     */
    private static class ViewHolder {
        public TextView name;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
        }
    }

    /**
     * Adds a breed row's icon; getView creates only this subclass, so its cast of a recycled
     * holder holds.
     */
    private static class ItemViewHolder extends ViewHolder {
        public SimpleDraweeView icon;

        public ItemViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        }
    }

    /**
     * Reads mFilterItems directly, so it must only be notified after that list changes on the UI
     * thread.
     */
    private class PinnedSectionListAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {
        @Override
        public int getCount() {
            return mFilterItems.size();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public PetBreedBean getItem(int position) {
            return mFilterItems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_breed_list_item, null);
                viewHolder = new ItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            PetBreedBean bean = getItem(position);
            viewHolder.name.setText(bean.name);
            ((ItemViewHolder) viewHolder).icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(bean.icon)));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_breed_list_section_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(getItem(position).toString());
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows whose string form starts with the same character share one header id and thus
            // one sticky header, whose text is the string of the row it is asked for.
            return getItem(position).toString().charAt(0);
        }
    }

    /**
     * The text filter matches names containing the typed text, case-sensitively. An empty query
     * passes mItems itself; the repopulation that follows sorts a copy of it.
     */
    private Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on the filter's worker thread and reads mItems under the same lock the load
            // callbacks use to replace it.
            String constraintStr = constraint.toString();
            FilterResults result = new FilterResults();
            if (TextUtils.isEmpty(constraintStr)) {
                synchronized (mItems) {
                    result.count = mItems.size();
                    result.values = mItems;
                }
            } else {
                ArrayList<PetBreedBean> filterItems = new ArrayList<PetBreedBean>();
                synchronized (mItems) {
                    for (PetBreedBean item : mItems) {
                        // For example, "og" matches "Bulldog" but "bull" does not.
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
            // Back on the UI thread; both branches produce an ArrayList, since mItems is one, so
            // the cast holds. Results go through poplulateAsync, so search results are sorted and
            // sectioned like a fresh load.
            ArrayList<PetBreedBean> filtered = (ArrayList<PetBreedBean>) results.values;
            poplulateAsync(filtered);
        }
    };
}
