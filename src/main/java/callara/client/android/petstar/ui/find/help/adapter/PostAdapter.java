/*
 * Feeds a sticky-header list in which every row has header id 0, so one tab row heads the whole
 * list. Position 0 is a blank placeholder and posts are shifted by one: getCount is the list size
 * plus one, and getItem(position) reads mData[position - 1]. A tab click records the selected tab
 * and redraws the header so the selection shows, then calls the listener; the adapter itself never
 * filters posts.
 */
package callara.client.android.petstar.ui.find.help.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.petstar.R;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Help posts under one sticky tab row (全部 / 精华 / 最新). Item 0 is an empty row that carries the
 * tab row, so the tabs stay on screen when the shown tab has no posts; posts start at item 1.
 * The adapter shows the caller's list itself, so changes to it show after notifyDataSetChanged.
 */
public class PostAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    public interface OnTabClickListener {
        void onClickAll();

        void onClickEssence();

        void onClickNew();
    }

    /**
     * Tab ids; mCurrentTab holds one of them, and bindTab marks the matching view as selected.
     */
    private static final int TAB_ALL = 0;
    private static final int TAB_ESSENCE = 1;
    private static final int TAB_NEW = 2;

    /** 求助类型 1-4 的名字和颜色：医疗标红、养护标蓝、训练标橙、其它标黑 */
    private static final String[] TYPE_NAMES = {"", "医疗", "养护", "训练", "其它"};
    /**
     * Indexed by the same type number as TYPE_NAMES; index 0 is the fallback for types outside
     * 1-4, whose label is hidden.
     */
    private static final int[] TYPE_COLORS = {0xff333333, 0xffe53935, 0xff1e88e5, 0xffff9800, 0xff333333};

    private final LayoutInflater mLayoutInflater;
    private final OnTabClickListener mOnTabClickListener;
    private List<ExpertHelpBean> mData = new ArrayList<>();
    /**
     * Starts on the all tab and changes only on a tab click, not on setData.
     */
    private int mCurrentTab = TAB_ALL;

    public PostAdapter(LayoutInflater layoutInflater, OnTabClickListener onTabClickListener) {
        mLayoutInflater = layoutInflater;
        mOnTabClickListener = onTabClickListener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then refreshes the list view.
     */
    public void setData(List<ExpertHelpBean> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Callers pass their whole list after adding a page to it, so this shows that list.
     */
    public void addData(List<ExpertHelpBean> data) {
        setData(data);
    }

    @Override
    public int getCount() {
        // One extra row for the placeholder at position 0, so an empty list still has a row to
        // carry the tab header.
        return mData.size() + 1;
    }

    @Override
    public ExpertHelpBean getItem(int position) {
        return position == 0 ? null : mData.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the blank placeholder from being recycled as a post row, and the
        // other way round.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The placeholder is a bare View that only holds position 0; the tab row is supplied
            // separately by getHeaderView.
            return convertView != null ? convertView : new View(parent.getContext());
        }
        PostViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.expert_help_list_item, parent, false);
            holder = new PostViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PostViewHolder) convertView.getTag();
        }
        ExpertHelpBean bean = getItem(position);
        // Types outside 1-4 fall back to index 0, which hides the label. Example: type 2 shows
        // TYPE_NAMES[2] in TYPE_COLORS[2], while type 7 or -1 shows no label.
        int type = bean.type > 0 && bean.type < TYPE_NAMES.length ? bean.type : 0;
        holder.type.setText(TYPE_NAMES[type]);
        holder.type.setTextColor(TYPE_COLORS[type]);
        holder.type.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        // Each set flag adds a one-character marker and a space, and trim drops the last space; an
        // empty builder hides the view. Example: a post that is top and hot shows "顶 热".
        StringBuilder flags = new StringBuilder();
        if (bean.isTop()) {
            flags.append("顶 ");
        }
        if (bean.isEssence()) {
            flags.append("精 ");
        }
        if (bean.isHot()) {
            flags.append("热 ");
        }
        if (bean.isNew()) {
            flags.append("新 ");
        }
        if (bean.hasImage()) {
            flags.append("图 ");
        }
        holder.flag.setText(flags.toString().trim());
        holder.flag.setVisibility(flags.length() == 0 ? View.GONE : View.VISIBLE);
        holder.title.setText(bean.title);
        holder.content.setText(bean.content);
        holder.name.setText(bean.user != null ? bean.user.nickName : "");
        holder.time.setText(TimeUtils.timeFormat(bean.createTime));
        holder.reviewNum.setText(String.valueOf(bean.reviewCount));
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.expert_help_list_tab, parent, false);
        }
        bindTab((TextView) convertView.findViewById(R.id.tab_all), TAB_ALL);
        bindTab((TextView) convertView.findViewById(R.id.tab_essence), TAB_ESSENCE);
        bindTab((TextView) convertView.findViewById(R.id.tab_new), TAB_NEW);
        return convertView;
    }

    /**
     * Runs on every header bind, so the click listener is replaced each time and the selected
     * state follows mCurrentTab. notifyDataSetChanged runs before the callback, so the new
     * selection shows even if the listener never refreshes the list.
     */
    private void bindTab(TextView tabView, final int tab) {
        tabView.setSelected(tab == mCurrentTab);
        tabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentTab = tab;
                notifyDataSetChanged();
                if (tab == TAB_ALL) {
                    mOnTabClickListener.onClickAll();
                } else if (tab == TAB_ESSENCE) {
                    mOnTabClickListener.onClickEssence();
                } else {
                    mOnTabClickListener.onClickNew();
                }
            }
        });
    }

    /** Every row shares the one tab row. */
    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    /**
     * Holds the row's text views in the row's tag, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    private static class PostViewHolder {
        TextView type;
        TextView flag;
        TextView title;
        TextView content;
        TextView name;
        TextView time;
        TextView reviewNum;

        PostViewHolder(View view) {
            type = (TextView) view.findViewById(R.id.type);
            flag = (TextView) view.findViewById(R.id.flag);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
            name = (TextView) view.findViewById(R.id.name);
            time = (TextView) view.findViewById(R.id.time);
            reviewNum = (TextView) view.findViewById(R.id.reviewNum);
        }
    }
}
