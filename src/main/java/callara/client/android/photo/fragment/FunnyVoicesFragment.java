/*
 * Shows a horizontal strip of selectable voice sounds with a fixed leading no-sound entry, and
 * reports the tapped choice to a listener. onViewCreated wires the adapter and click handler, then
 * asks the business controller for all sounds; when they arrive they replace mSounds and the
 * adapter redraws. The adapter and the click handler share mSounds and mLastChoice: list position
 * 0 is the no-sound entry and position n shows mSounds element n-1. A tap stores the position,
 * redraws so only that row is highlighted, and passes the sound's icon path and file, or two
 * nulls, to the listener.
 */
package callara.client.android.photo.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Sound;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.utils.UriUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

public class FunnyVoicesFragment extends ClientFragment {

    public static FunnyVoicesFragment newInstance() {
        return new FunnyVoicesFragment();
    }

    private LayoutInflater mLayoutInflater;
    private HListView mRecyclerView;

    /**
     * Single adapter instance; the click handler and the load callback both call
     * notifyDataSetChanged on it.
     */
    private FunnyVoiceRecyclerAdapter mFunnyVoiceRecyclerAdapter = new FunnyVoiceRecyclerAdapter();
    /**
     * Sounds in load order, cleared and refilled by each load result; final so the adapter always
     * reads the same list object.
     */
    private final List<Sound> mSounds = new ArrayList<Sound>();
    /**
     * List position of the highlighted entry, counted including the leading no-sound entry, so the
     * initial 0 highlights no voice before any tap.
     */
    private int mLastChoice = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter, which inflates its rows later.
        mLayoutInflater = inflater;

        return inflater.inflate(R.layout.fragment_camera_funny_voice, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (HListView) view.findViewById(R.id.funny_voice_recycler_view);
        mRecyclerView.setAdapter(mFunnyVoiceRecyclerAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stored before the redraw so getView sees the new position when it picks the
                // highlighted style.
                mLastChoice = position;
                mFunnyVoiceRecyclerAdapter.notifyDataSetChanged();
                if (mFunnyVoicesFragmentListener != null) {
                    // Position 0 is the "no voice" entry
                    if (position == 0) {
                        mFunnyVoicesFragmentListener.onChoiceVoice(null, null);
                    } else {
                        // Shift by one to skip the no-sound entry: tapping position 3 sends the
                        // icon and file of mSounds element 2, with fileName wrapped in a File as
                        // given.
                        mFunnyVoicesFragmentListener.onChoiceVoice(mSounds.get(position - 1).icon, new File(mSounds.get(position - 1).fileName));
                    }
                }
            }
        });

        // Loads the sounds for the logged-in account; until the callback runs, the list shows only
        // the no-sound entry.
        BusinessControllers.getInstance().getAllFunnyVoices(getLoginAccount(), new Listener<List<Sound>>() {
            @Override
            public void onComplete(Controller controller, List<Sound> result, Object... otherResults) {
                // Replace rather than append, so a repeated result does not duplicate entries.
                mSounds.clear();
                mSounds.addAll(result);
                mFunnyVoiceRecyclerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Optional; when null, taps still move the highlight but nothing is reported.
     */
    private FunnyVoicesFragmentListener mFunnyVoicesFragmentListener;

    public void setFunnyVoicesFragmentListener(FunnyVoicesFragmentListener funnyVoicesFragmentListener) {
        this.mFunnyVoicesFragmentListener = funnyVoicesFragmentListener;
    }

    public interface FunnyVoicesFragmentListener {
        public void onChoiceVoice(String icon, File file);
    }

    private class FunnyVoiceRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra leading item for "no voice"
            return mSounds.size() + 1;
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
            FunnyVoiceViewHolder holder;
            // Rows are recycled: a new row gets a holder stored as its tag and a reused row takes
            // its holder back from the tag, so both style branches below must reset every property
            // they set.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.sound_item_view, null);
                holder = new FunnyVoiceViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (FunnyVoiceViewHolder) convertView.getTag();
            }
            // The selected row gets a circular icon with a vi-colored border of width margin_2 and
            // vi text; every other row gets a zero border and white text.
            if (mLastChoice == position) {
                RoundingParams roundingParams = holder.icon.getHierarchy().getRoundingParams();
                roundingParams.setBorder(getResources().getColor(R.color.vi), getResources().getDimensionPixelOffset(R.dimen.margin_2));
                roundingParams.setRoundAsCircle(true);
                holder.icon.getHierarchy().setRoundingParams(roundingParams);
                holder.name.setTextColor(getResources().getColor(R.color.vi));
            } else {
                RoundingParams roundingParams = holder.icon.getHierarchy().getRoundingParams();
                roundingParams.setBorder(0,0);
                roundingParams.setRoundAsCircle(true);
                holder.icon.getHierarchy().setRoundingParams(roundingParams);
                holder.name.setTextColor(getResources().getColor(R.color.white));
            }
            // Position 0 shows a built-in drawable and a fixed label; other positions load the
            // sound's icon from a local file path.
            if (position == 0) {
                holder.icon.setImageURI(UriUtils.newWithResourceId(R.drawable.icon_sound_off));
                holder.name.setText("无");
            } else {
                Sound sound = mSounds.get(position - 1);
                holder.icon.setImageURI(Uri.fromFile(new File(sound.icon)));
                holder.name.setText(mSounds.get(position - 1).name);
            }
            return convertView;
        }
    }

    private class FunnyVoiceViewHolder {

        public SimpleDraweeView icon;
        public TextView name;

        public FunnyVoiceViewHolder(View view) {
            icon = (SimpleDraweeView) view.findViewById(com.daimajia.easing.R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
