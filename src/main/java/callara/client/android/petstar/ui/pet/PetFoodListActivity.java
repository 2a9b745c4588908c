/*
 * Shows the pet foods for one pet race in a list sorted by the pinyin of each name's first
 * character, with sticky headers, a side index bar and a search box. Data arrives through
 * PetController's listener: cached and then fresh results replace mItems, and the search filter
 * picks from mItems too. Each of these paths goes through poplulateAsync, which copies the list,
 * sorts it and builds section letters and start positions on AsyncQueueExecutor. It then swaps
 * them into mFilterItems and the section lists on the UI thread. In choice mode a tap returns the
 * food to the caller instead of opening its detail page.
 */
package callara.client.android.petstar.ui.pet;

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

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.listviewfilter.IIndexBarFilter;
import callara.client.android.uilibrary.listviewfilter.IndexBarView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PetFoodListActivity extends PetstarActivity {
    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private EditText mSearchView;
    private IndexBarView mIndexBarView;

    private StickyListHeadersListView mPinnedSectionListView;
    /**
     * Full list from the latest controller callback; it is the lock shared by both callbacks and
     * the filter, which runs on a worker thread.
     */
    private List<PetFoodBean> mItems = new ArrayList<PetFoodBean>();
    /**
     * Sorted list the adapter shows, replaced only inside the UI-thread runnable of poplulate.
     */
    private List<PetFoodBean> mFilterItems = new ArrayList<PetFoodBean>();
    /**
     * Start index in mFilterItems of each section, parallel to mListSectionString: entry k is
     * where letter k begins.
     */
    private List<Integer> mListSectionPos = new ArrayList<Integer>();
    private List<Object> mListSectionString = new ArrayList<Object>();
    private final PinnedSectionListAdapter mPinnedSectionListAdapter = new PinnedSectionListAdapter();

    /**
     * Race id from the launching intent, or -1 when absent; it is passed to the food list request
     * and to the detail page.
     */
    private int mPetRaceId;

    /**
     * Orders foods by the pinyin of their first character, ignoring case, and fills a missing
     * pinyin before comparing.
     */
    private static class SortIgnoreCase implements Comparator<PetFoodBean> {
        @Override
        public int compare(PetFoodBean s1, PetFoodBean s2) {
            if (TextUtils.isEmpty(s1.pinyin)) {
                s1.pinyin = getPinyin(s1.name);
            }

            if (TextUtils.isEmpty(s2.pinyin)) {
                s2.pinyin = getPinyin(s2.name);
            }

            // Only the first character's reading is compared, so foods starting with the same
            // character tie and keep their incoming order, as Collections.sort is stable.
            return s1.pinyin.compareToIgnoreCase(s2.pinyin);
        }
    }

    /**
     * Opens the list for browsing; a null activity does nothing.
     */
    public static void launch(Activity activity, int petRaceId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, PetFoodListActivity.class)
                    .putExtra("petRaceId", petRaceId));
        }
    }

    /**
     * Opens the list so a tap returns the chosen food through onActivityResult with the given
     * request code.
     */
    public static void launchForChoice(Activity activity, int petRaceId, int requsetCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PetFoodListActivity.class)
                    .putExtra("choiceMode", true)
                    .putExtra("petRaceId", petRaceId), requsetCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_foods);

        mPetRaceId = getIntent().getIntExtra("petRaceId", -1);
        mLayoutInflater = LayoutInflater.from(this);

        initTitleBar();

        mSearchView = (EditText) findViewById(R.id.search_view);

        mIndexBarView = (IndexBarView) findViewById(R.id.indexbarview);
        mPinnedSectionListView = (StickyListHeadersListView) findViewById(R.id.pinned_section_list_view);

        mSearchView.addTextChangedListener(mFilterTextWatcher);
        mPinnedSectionListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forward list touches to the index bar
                return mIndexBarView != null ? mIndexBarView.onTouchEvent(event) : false;
            }
        });

        mPinnedSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetFoodBean petFoodBean = (PetFoodBean) parent.getAdapter().getItem(position);
                if (petFoodBean != null) {
                    // Without the flag a tap opens the food's detail page; with it the food goes
                    // back to the caller under "result" with RESULT_OK and this screen closes.
                    boolean choiceMode = getIntent().getBooleanExtra("choiceMode", false);
                    if (!choiceMode) {
                        PetFoodDetailActivity.launch(getActivity(), mPetRaceId, petFoodBean.id, false);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("result", petFoodBean);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }

            }
        });

        initData();
    }

    private void initData() {
        // The listener may fire twice: cached data is shown first and the network result replaces
        // it.
        PetController.getInstance().getPetFoodList(getLoginAccount(), mPetRaceId, new Listener<GetPetFoodListBean>() {
            // Cached data always replaces the list, even when it holds no foods.
            @Override
            public void onCacheComplete(Controller controller, GetPetFoodListBean result, Object... params) {
                synchronized (mItems) {
                    mItems.clear();
                    if (result.foods != null) {
                        mItems.addAll(result.foods);
                    }
                }

                poplulateAsync(mItems);
            }

            // An empty fresh result leaves any cached items on screen and shows a dialog instead.
            @Override
            public void onComplete(Controller controller, GetPetFoodListBean result, Object... params) {
                if (result.foods == null || result.foods.isEmpty()) {
                    showDialog();
                } else {
                    synchronized (mItems) {
                        mItems.clear();
                        if (result.foods != null) {
                            mItems.addAll(result.foods);
                        }
                    }

                    poplulateAsync(mItems);
                }
            }

            // On failure the current list stays and only a toast with the error detail is shown.
            @Override
            public void onFail(Controller controller, ClientException error) {
                ToastUtils.show(getContext(), error.getDetail());
            }
        });


    }

    /**
     * Pressing the button closes the whole screen, not just the dialog.
     */
    private void showDialog() {
            new MaterialDialog.Builder(this)
                    .content("没有相关的品牌")
                    .positiveText("确定")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            finish();
                        }
                    })
                    .show();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("所有主粮");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Re-setting the adapter makes the list rebuild from mFilterItems, and the index bar gets the
     * section letters and start positions just built for it.
     */
    private void updateListView() {
        mPinnedSectionListView.setAdapter(mPinnedSectionListAdapter);

        mIndexBarView.setData(mIndexBarFilter, mListSectionString, mListSectionPos);

        mIndexBarView.invalidate();
    }

    /**
     * The copy is taken on the calling thread, so later changes to the passed list cannot reach
     * the sort running on the executor.
     */
    private void poplulateAsync(final List<PetFoodBean> petFoodBeans) {
        final List<PetFoodBean> snapshot = new ArrayList<PetFoodBean>(petFoodBeans);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                poplulate(snapshot);
            }

        });
    }

    /**
     * Runs on the executor thread; it builds its results in local lists and touches the shared
     * fields only from the UI thread. An empty input still publishes, which clears the list and
     * the index bar.
     */
    private void poplulate(final List<PetFoodBean> petFoodBeans) {
        final ArrayList<Object> listSectionString = new ArrayList<Object>();
        final ArrayList<Integer> listSectionPos = new ArrayList<Integer>();

        if (petFoodBeans.size() > 0) {

            // Sorting also fills in each item's pinyin as a side effect, which the section loop
            // relies on; a lone food is never compared, so the loop fills it. This list is a copy
            // taken on the calling thread, so mItems itself is not reordered on the executor
            // thread.
            Collections.sort(petFoodBeans, new SortIgnoreCase());

            // Starting from "" makes the first item always open a section.
            String prev_section = "";
            int count = petFoodBeans.size();
            for (int i = 0; i < count; i++) {
                PetFoodBean current_item = petFoodBeans.get(i);

                if (TextUtils.isEmpty(current_item.pinyin)) {
                    current_item.pinyin = getPinyin(current_item.name);
                }
                // The section is the upper-cased first letter of the pinyin, with "#" for names
                // that are blank or start with neither a Han character nor a Latin letter. For
                // example, pinyin "#", "a", "bai3", "bao3" give sections "#", "A", "B", "B", so
                // the letters are [#, A, B] and the positions are [0, 1, 2].
                String current_section = current_item.pinyin.substring(0, 1).toUpperCase(Locale.getDefault());
                if (!prev_section.equals(current_section)) {
                    listSectionString.add(current_section);
                    listSectionPos.add(i);
                    prev_section = current_section;
                }
            }
        }

        // The adapter and index bar read these fields on the UI thread, so they are swapped here,
        // all three before the list is refreshed.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mFilterItems.clear();
                mFilterItems.addAll(petFoodBeans);

                mListSectionString.clear();
                mListSectionString.addAll(listSectionString);

                mListSectionPos.clear();
                mListSectionPos.addAll(listSectionPos);

                updateListView();
            }
        });

    }

    /**
     * Each edit of the search box runs the adapter's filter with the whole current text.
     */
    private TextWatcher mFilterTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            final String str = s.toString();
            if (mPinnedSectionListAdapter != null) {
                mPinnedSectionListAdapter.getFilter().filter(str);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * The index bar reports a section's start position, and the list jumps to it.
     */
    private IIndexBarFilter mIndexBarFilter = new IIndexBarFilter() {

        @Override
        public void filterList(float sideIndexY, int position, String previewText) {
            mPinnedSectionListView.setSelection(position);
        }
    };

    /**
     * Holds the name view of a section header row; ItemViewHolder adds the icon for food rows.
     */
    private static class ViewHolder {
        public TextView name;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
        }
    }

    private static class ItemViewHolder extends ViewHolder {
        public SimpleDraweeView icon;

        public ItemViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
        }
    }

    /**
     * Serves mFilterItems both as rows and as sticky headers and exposes mFilter for the search
     * box.
     */
    private class PinnedSectionListAdapter extends BaseAdapter implements StickyListHeadersAdapter, Filterable {

        @Override
        public int getCount() {
            return mFilterItems.size();
        }

        @Override
        public PetFoodBean getItem(int position) {
            return mFilterItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled views come from this method, so their tags are ItemViewHolder and the cast to
         * it holds.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_food_list_item, null);
                viewHolder = new ItemViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PetFoodBean petFoodBean = getItem(position);
            // The icon is loaded from the S100 picture URL that ImageDisplayer derives from the
            // bean's icon field.
            viewHolder.name.setText(petFoodBean.name);
            ((ItemViewHolder) viewHolder).icon.setImageURI(UriUtils.parseUri(
                    ImageDisplayer.getS100PicUrl(petFoodBean.icon)));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        /**
         * The header text is the bean's toString of the first item under it.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.pet_food_list_section_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PetFoodBean petFoodBean = getItem(position);
            viewHolder.name.setText(petFoodBean.toString());
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Consecutive items whose toString starts with the same character share one header, so
            // the header groups follow that character.
            return getItem(position).toString().charAt(0);
        }

    }

    /**
     * Filtering runs on the Filter's worker thread, and publishing runs on the UI thread.
     */
    private Filter mFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final String constraintStr = constraint.toString();
            final FilterResults result = new FilterResults();
            // An empty query publishes mItems itself rather than a copy. A copy of it is taken
            // before sorting and display.
            // Both branches synchronize on mItems, as the result callbacks do when they refill it.
            if (TextUtils.isEmpty(constraintStr)) {
                synchronized (mItems) {
                    result.count = mItems.size();
                    result.values = mItems;
                }
            } else {
                ArrayList<PetFoodBean> filterItems = new ArrayList<PetFoodBean>();
                synchronized (mItems) {
                    for (PetFoodBean item : mItems) {
                        // Matching is a case-sensitive substring test on the name, so "ab" does
                        // not match "Abc".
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

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty query hands back mItems itself, which is created as an ArrayList, so this
            // cast holds in both branches.
            final ArrayList<PetFoodBean> filtered = (ArrayList<PetFoodBean>) results.values;

            // The filtered list is sorted again and gets its own sections, so the index bar
            // follows the search results.
            poplulateAsync(filtered);
        }

    };

    // Pinyin of the first character, the letter itself for Latin letters, otherwise "#"
    private static String getPinyin(String str) {
        // Leading spaces are trimmed so the first visible character decides the section. A name
        // that is blank after trimming gets "#".
        str = str.trim();
        if (str.length() < 1) {
            return "#";
        }

        char head = str.charAt(0);
        // For a Han character pinyin4j returns its readings with tone numbers, and only the first
        // reading is kept, so characters with several readings sort by the first one.
        String[] pinyinStrings = PinyinHelper.toHanyuPinyinStringArray(head);
        if (pinyinStrings != null && pinyinStrings.length > 0) {
            return pinyinStrings[0];
        } else if (('a' <= head && head <= 'z') || ('A' <= head && head <= 'Z')) {
            return String.valueOf(head);
        }

        // Any other character, such as a digit or symbol, is logged and falls into the "#"
        // section, which sorts before the letters.
        LogUtils.i("head", head + "");

        return "#";
    }
}
