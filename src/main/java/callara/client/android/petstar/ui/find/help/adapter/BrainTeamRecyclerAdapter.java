/*
 * Adapts a list of experts to rows that show each one's avatar, name and title, inflating the row
 * layout only when no recycled view is passed in.
 */
package callara.client.android.petstar.ui.find.help.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.ExpertBean;
import callara.client.android.petstar.R;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The expert strip ("专家团") of a help classify screen: avatar, name and title of each expert,
 * in the order of the list given to setData.
 */
public class BrainTeamRecyclerAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * Starts as an empty list so getCount works before setData is called.
     */
    private List<ExpertBean> mData = new ArrayList<>();

    public BrainTeamRecyclerAdapter(LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
    }

    /**
     * Keeps the caller's list itself and does not notify the list view, so callers call
     * notifyDataSetChanged afterwards; data must not be null, since getCount reads its size.
     */
    public void setData(List<ExpertBean> data) {
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ExpertBean getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.expert_help_brain_team_item, parent, false);
        }
        // The avatar address comes from ImageDisplayer.getS100PicUrl and is parsed to a Uri for
        // the drawee view.
        ExpertBean bean = getItem(position);
        ((SimpleDraweeView) convertView.findViewById(R.id.icon)).setImageURI(UriUtils.parseUri(ImageDisplayer.getS100PicUrl(bean.icon)));
        ((TextView) convertView.findViewById(R.id.name)).setText(bean.name);
        ((TextView) convertView.findViewById(R.id.title)).setText(bean.title);
        return convertView;
    }
}
