/*
 * Shows a loading caption together with a progress wheel, or hides itself completely when told
 * there is nothing more to load. init inflates the layout into this frame and looks up both
 * children, so loadMoreText and noMoreText work only after construction. The view starts in the
 * loading state.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import callara.client.android.uilibrary.R;
import callara.client.android.utils.android.ScreenUtils;

public class LoadMoreView extends FrameLayout {

    private TextView mLoadMoreTitle;
    private ProgressWheel mProgressWheel;

    public LoadMoreView(Context context) {
        super(context);
        init();
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.load_more_layout, this);
        mLoadMoreTitle = (TextView) findViewById(R.id.load_more_title);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        // The wheel's bar is 2dp thick, converted to pixels for the current screen density.
        mProgressWheel.setBarWidth(ScreenUtils.dp2px(getContext(), 2));
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        loadMoreText();
    }

    public void loadMoreText() {
        mLoadMoreTitle.setText("正在加载更多...");
        mLoadMoreTitle.setVisibility(View.VISIBLE);
        mProgressWheel.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }

    public void noMoreText() {
        mLoadMoreTitle.setText("");
        mLoadMoreTitle.setVisibility(View.GONE);
        mProgressWheel.setVisibility(View.GONE);
        // GONE rather than INVISIBLE, so the view takes no space in its parent until loadMoreText
        // shows it again.
        setVisibility(View.GONE);
    }
}
