/*
 * Shows a row of four tool buttons for filters, stickers, bubbles and tags, reports each tap to a
 * listener and, in high screen mode, highlights the tapped one. newInstance stores the mode in the
 * arguments; onCreateView reads it to pick one of two layouts, and refreshButtons reads the same
 * field to decide whether to restyle. Both layouts must provide the four ids looked up in
 * onViewCreated. Filters is highlighted when the view is created.
 */
package callara.client.android.photo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.utils.ViewUtils;

import yourpet.client.android.R;

public class PrettifyToolsFragment extends ClientFragment implements View.OnClickListener {

    /**
     * The mode goes through the fragment arguments rather than a field, so it is available again
     * when the system recreates the fragment.
     */
    public static PrettifyToolsFragment newInstance(boolean isHighScreenMode) {
        PrettifyToolsFragment prettifyToolsFragment = new PrettifyToolsFragment();

        Bundle args = new Bundle();
        args.putBoolean("isHighScreenMode", isHighScreenMode);
        prettifyToolsFragment.setArguments(args);

        return prettifyToolsFragment;
    }

    private boolean isHighScreenMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read here, before inflating, because the mode selects the layout; onViewCreated and
        // refreshButtons run later and rely on this field.
        isHighScreenMode = getArguments().getBoolean("isHighScreenMode");
        View view;
        if (isHighScreenMode) {
            view = inflater.inflate(R.layout.fragment_prettify_high_tools, null);
        } else {
            view = inflater.inflate(R.layout.fragment_prettify_low_tools, null);
        }
        return view;
    }

    private TextView mFiltersView;
    private TextView mStickersView;
    private TextView mBubblesView;
    private TextView mTagsView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFiltersView = (TextView) view.findViewById(R.id.filters);
        mStickersView = (TextView) view.findViewById(R.id.stickers);
        mBubblesView = (TextView) view.findViewById(R.id.bubbles);
        mTagsView = (TextView) view.findViewById(R.id.tags);

        mFiltersView.setOnClickListener(this);
        mStickersView.setOnClickListener(this);
        mBubblesView.setOnClickListener(this);
        mTagsView.setOnClickListener(this);

        // Start with filters shown as the selected tool.
        refreshButtons(R.id.filters);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.filters) {
            if (mPrettifyToolsFragmentListener != null) {
                mPrettifyToolsFragmentListener.onClickFilters();
            }
        } else if (v.getId() == R.id.stickers) {
            if (mPrettifyToolsFragmentListener != null) {
                mPrettifyToolsFragmentListener.onClickStickers();
            }
        } else if (v.getId() == R.id.bubbles) {
            if (mPrettifyToolsFragmentListener != null) {
                mPrettifyToolsFragmentListener.onClickBubbles();
            }
        } else if (v.getId() == R.id.tags) {
            if (mPrettifyToolsFragmentListener != null) {
                mPrettifyToolsFragmentListener.onClickTags();
            }
        }
        // Restyle by the tapped id, so the highlight follows the last tap.
        refreshButtons(v.getId());
    }

    /**
     * Gives the button matching id the pressed icon and vi text and resets the other three to
     * their normal icon and white text; in low screen mode it does nothing, leaving the buttons as
     * inflated. For example, id stickers puts icon_stickers_pressed on stickers and the normal
     * icons on filters, bubbles and tags.
     */
    private void refreshButtons(int id) {
        if (isHighScreenMode) {
            // Each branch sets all four buttons, so the result does not depend on which button was
            // highlighted before.
            if (id == R.id.filters) {
                ViewUtils.setTopDrawable(mFiltersView, R.drawable.icon_filters_pressed);
                mFiltersView.setTextColor(getResources().getColor(R.color.vi));

                ViewUtils.setTopDrawable(mStickersView, R.drawable.icon_stickers_normal);
                mStickersView.setTextColor(getResources().getColor(R.color.white));

                ViewUtils.setTopDrawable(mBubblesView, R.drawable.icon_bubbles_normal);
                mBubblesView.setTextColor(getResources().getColor(R.color.white));

                ViewUtils.setTopDrawable(mTagsView, R.drawable.icon_tags_normal);
                mTagsView.setTextColor(getResources().getColor(R.color.white));
            } else if (id == R.id.stickers) {
                ViewUtils.setTopDrawable(mStickersView, R.drawable.icon_stickers_pressed);
                mStickersView.setTextColor(getResources().getColor(R.color.vi));

                ViewUtils.setTopDrawable(mFiltersView, R.drawable.icon_filters_normal);
                mFiltersView.setTextColor(getResources().getColor(R.color.white));

                ViewUtils.setTopDrawable(mBubblesView, R.drawable.icon_bubbles_normal);
                mBubblesView.setTextColor(getResources().getColor(R.color.white));

                ViewUtils.setTopDrawable(mTagsView, R.drawable.icon_tags_normal);
                mTagsView.setTextColor(getResources().getColor(R.color.white));
            } else if (id == R.id.bubbles) {
                ViewUtils.setTopDrawable(mBubblesView, R.drawable.icon_bubbles_pressed);
                mBubblesView.setTextColor(getResources().getColor(R.color.vi));

                ViewUtils.setTopDrawable(mStickersView, R.drawable.icon_stickers_normal);
                mStickersView.setTextColor(getResources().getColor(R.color.white));

                ViewUtils.setTopDrawable(mFiltersView, R.drawable.icon_filters_normal);
                mFiltersView.setTextColor(getResources().getColor(R.color.white));

                ViewUtils.setTopDrawable(mTagsView, R.drawable.icon_tags_normal);
                mTagsView.setTextColor(getResources().getColor(R.color.white));
            } else if (id == R.id.tags) {
                ViewUtils.setTopDrawable(mTagsView, R.drawable.icon_tags_pressed);
                mTagsView.setTextColor(getResources().getColor(R.color.vi));

                ViewUtils.setTopDrawable(mStickersView, R.drawable.icon_stickers_normal);
                mStickersView.setTextColor(getResources().getColor(R.color.white));

                ViewUtils.setTopDrawable(mBubblesView, R.drawable.icon_bubbles_normal);
                mBubblesView.setTextColor(getResources().getColor(R.color.white));

                ViewUtils.setTopDrawable(mFiltersView, R.drawable.icon_filters_normal);
                mFiltersView.setTextColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * Optional; when null, taps still move the highlight but nothing is reported.
     */
    private PrettifyToolsFragmentListener mPrettifyToolsFragmentListener;

    public void setPrettifyToolsFragmentListener(PrettifyToolsFragmentListener prettifyToolsFragmentListener) {
        this.mPrettifyToolsFragmentListener = prettifyToolsFragmentListener;
    }

    public interface PrettifyToolsFragmentListener {
        public void onClickFilters();

        public void onClickStickers();

        public void onClickBubbles();

        public void onClickTags();
    }
}
