/*
 * Shows a horizontal list of photo filters fetched from the business controller, headed by an
 * entry meaning no filter, and reports the chosen filter to a listener. The adapter reads the
 * shared mFilter list and mSelectPosition: list position 0 is the no-filter entry, and position n
 * maps to mFilter index n - 1. A click moves the highlight and builds a tone curve filter from
 * that entry's curve file. The fragment's height and whether a back button appears come from its
 * arguments.
 */
package callara.client.android.photo.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Filter;
import callara.client.android.uilibrary.ClientFragment;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import yourpet.client.android.R;

public class FiltersFragment extends ClientFragment {
	private HListView mRecyclerView;
    private final FiltersRecyclerAdapter mFiltersRecyclerAdapter = new FiltersRecyclerAdapter();
    private FiltersFragmentListener mFiltersFragmentListener;
    /**
     * Adapter position of the highlighted entry; it starts at 0, the no-filter entry.
     */
    private int mSelectPosition;
    private LayoutInflater mLayoutInflater;
    private boolean isHighScreenMode;
    /**
     * Replaced whenever the controller returns; both the adapter and the click handler index it
     * with position - 1.
     */
    private final List<Filter> mFilter = new ArrayList<Filter>();

    private class FiltersRecyclerAdapter extends BaseAdapter {
    	@Override
		public int getCount() {
			// One extra row for the no-filter entry at position 0.
			return mFilter.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FilterViewHolder viewHolder = null;
			if (convertView == null) {
				// Rows are reused through the holder stored as the tag, and the code below sets
				// every field on each call so reused rows keep no stale state.
				convertView = mLayoutInflater.inflate(
						R.layout.filter_item_view, null);
				viewHolder = new FilterViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (FilterViewHolder) convertView.getTag();
			}


			if (position == 0) {
				viewHolder.name.setText("无");
				// The no-filter row has its icon cleared.
				viewHolder.icon.setImageURI(null);
			} else {
				Filter filter = mFilter.get(position - 1);
				viewHolder.icon.setImageURI(Uri.fromFile(new File(filter.icon)));
				viewHolder.name.setText(filter.name);
			}
			
			// The highlight depends only on mSelectPosition, so changing it needs
			// notifyDataSetChanged to redraw the rows.
			if (mSelectPosition == position) {
				viewHolder.iconBg
				.setBackgroundResource(R.drawable.photo_filter_switch_bg_vi);
				viewHolder.name.setTextColor(getResources().getColor(R.color.white));
			} else {
				viewHolder.iconBg
				.setBackgroundResource(R.drawable.photo_filter_switch_bg_white);
				viewHolder.name.setTextColor(getResources().getColor(R.color.c333333));
			}
			return convertView;
		}
    }

    private class FilterViewHolder {
        public View iconBg;
        public SimpleDraweeView icon;
        public TextView name;

        public FilterViewHolder(View itemView) {
        	iconBg = itemView.findViewById(R.id.icon_bg);
            icon = (SimpleDraweeView) itemView.findViewById(com.daimajia.easing.R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
        }
    }
    
    public static FiltersFragment newInstance(int toolsContentHeight, boolean isHighScreenMode){
    	FiltersFragment filters = new FiltersFragment();
    	Bundle bundle = new Bundle();
    	bundle.putInt("toolsContentHeight", toolsContentHeight);
    	bundle.putBoolean("isHighScreenMode", isHighScreenMode);
    	filters.setArguments(bundle);
    	
    	return filters;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_filters, null);
        // Kept so that the adapter can inflate rows.
        mLayoutInflater =  inflater;
        return rootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	isHighScreenMode = getArguments().getBoolean("isHighScreenMode");
    	// The back button is shown and wired only outside high-screen mode.
    	if (!isHighScreenMode) {
            view.findViewById(R.id.back).setVisibility(View.VISIBLE);
            view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 if(mFiltersFragmentListener != null){
		                	mFiltersFragmentListener.onClose(FiltersFragment.this);
		            }
				}
            });
    	}

    	int toolsContentHeight = getArguments().getInt("toolsContentHeight");
    	ViewGroup.LayoutParams filterLayoutParams = view.getLayoutParams();
    	// The root view is forced to the height passed to newInstance.
    	filterLayoutParams.height = toolsContentHeight;
    	view.setLayoutParams(filterLayoutParams);
    	
    	mRecyclerView = (HListView) view.findViewById(R.id.filters_recycler_view);
        mRecyclerView.setAdapter(mFiltersRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FiltersFragmentListener listener = mFiltersFragmentListener;
                try {
                    // Without a listener, a click changes nothing, not even the highlight.
                    if(listener != null){
                    	mSelectPosition = position;
                    	mFiltersRecyclerAdapter.notifyDataSetChanged();
                    	if (position == 0) {
                    		mFiltersFragmentListener.onChoiseFilter(null);
                    	} else {
                            GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
                            // The entry's curve file is read into a tone curve filter; any
                            // exception, such as a missing file, is swallowed after the highlight
                            // has already moved.
                            filter.setFromCurveFileInputStream(new FileInputStream(mFilter.get(position - 1).fileName));
                    		mFiltersFragmentListener.onChoiseFilter(filter);
                    	}
                    }
				} catch (Exception e) {
				}
            }
        });
        // Each time the view is created, the list is replaced as a whole by the controller's
        // result and then redrawn.
        BusinessControllers.getInstance().getAllPhotoFilters(getLoginAccount(), new Listener<List<Filter>>() {
    		@Override
    		public void onComplete(Controller controller, List<Filter> result, Object... othterResults) {
    			mFilter.clear();
    			mFilter.addAll(result);
    			mFiltersRecyclerAdapter.notifyDataSetChanged();
    		}
    	});
    }

    public void setFiltersFragmentListener(FiltersFragmentListener filtersFragmentListener) {
        this.mFiltersFragmentListener = filtersFragmentListener;
    }

    /**
     * onChoiseFilter receives null for the no-filter entry.
     */
    public interface FiltersFragmentListener{
        void onChoiseFilter(GPUImageFilter filter);
        void onClose(Fragment fragment);
    }
}
