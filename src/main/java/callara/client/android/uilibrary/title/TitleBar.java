/*
 * Builds its child views by inflating a shared layout into itself and keeps references to the
 * left, title and right text views and the progress wheel. Screens call the setters to fill the
 * bar and attach click handlers. Both side views are TextViews. The private setText and setIcon
 * helpers carry the rule that a side holds text or an icon, and they show the view again after a
 * matching ...IsGone call.
 */
package callara.client.android.uilibrary.title;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import callara.client.android.uilibrary.R;

/**
 * Title bar of the screens: a left view (back arrow, text or icon), a centred title with a small
 * progress wheel beside it, and a right view (text or icon). Each side shows text or an icon, not
 * both; setting one clears the other and makes the view visible again.
 */
public class TitleBar extends RelativeLayout {
    private TextView mLeftView;
    private TextView mTitleView;
    private TextView mRightView;
    private ProgressWheel mProgressWheel;

    public TitleBar(Context context) {
        super(context);
        init();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // White unless the layout gives a background.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        // With this view as the root and attach on, the layout's children become children of the
        // bar itself.
        LayoutInflater.from(getContext()).inflate(R.layout.title_bar_layout, this);
        mLeftView = (TextView) findViewById(R.id.title_bar_left);
        mTitleView = (TextView) findViewById(R.id.title_bar_title);
        mRightView = (TextView) findViewById(R.id.title_bar_right);
        mProgressWheel = (ProgressWheel) findViewById(R.id.title_bar_progress_wheel);
    }

    /**
     * Height from the shared dimension resource, in pixels, for screens that need to lay out
     * around the bar without an instance.
     */
    public static int getTitleBarHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.title_bar_height);
    }

    public void setLeftViewIsBack() {
        // The back arrow is just a left icon; callers still set the click handler themselves.
        setLeftView(R.drawable.title_bar_back);
    }

    public void setLeftView(String text) {
        setText(mLeftView, text);
    }

    public void setLeftView(int drawableRes) {
        setIcon(mLeftView, drawableRes);
    }

    public void setLeftViewIsGone() {
        mLeftView.setVisibility(View.GONE);
    }

    public void setLeftViewOnClickListener(View.OnClickListener l) {
        mLeftView.setOnClickListener(l);
    }

    /**
     * Showing the title again also undoes setTitleViewIsGone.
     */
    public void setTitleView(String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(View.VISIBLE);
    }

    public void setTitleViewIsGone() {
        mTitleView.setVisibility(View.GONE);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden wheel takes no room beside the title.
     */
    public void setProgressWheelVisible(boolean visible) {
        mProgressWheel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives direct access for changes that have no setter here.
     */
    public TextView getRightView() {
        return mRightView;
    }

    public void setRightView(String text) {
        setText(mRightView, text);
    }

    public void setRightView(int drawableRes) {
        setIcon(mRightView, drawableRes);
    }

    public void setRightViewTextColor(int color) {
        mRightView.setTextColor(color);
    }

    public void setRightViewIsGone() {
        mRightView.setVisibility(View.GONE);
    }

    public void setRightViewOnClickListener(View.OnClickListener l) {
        mRightView.setOnClickListener(l);
    }

    private static void setText(TextView view, String text) {
        // Passing 0 for every side clears any icon set earlier through setIcon.
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    private static void setIcon(TextView view, int drawableRes) {
        // The text is emptied first so that only the icon shows, drawn at the start of the view.
        view.setText("");
        view.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        view.setVisibility(View.VISIBLE);
    }
}
