/*
 * Hosts the emoji picker in the message bar. A tab button with the first People emoji switches a
 * ViewSwitcher to its first child, where an EmojiconsPageView is created lazily. Clicking that
 * button once during construction creates the page view and shows it right away. The height handed
 * to the page view is the panel height minus 45dp, clamped at zero, both in the constructor and in
 * setSize.
 */
package callara.client.android.petstar.ui.message.bar;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import callara.client.android.emoji.EmojiconsPageView;
import callara.client.android.emoji.icon.People;
import callara.client.android.petstar.R;
import callara.client.android.utils.android.ScreenUtils;

public class FacePanel extends FrameLayout {

    private ViewSwitcher mViewSwitcher;

    private TextView mEmojiconButton;

    private EmojiconsPageView mEmojiconsPageView;

    private int mWidth;
    private int mHeight;

    public FacePanel(Context context, int width, int height) {
        super(context);
        this.mWidth = width;
        // Example: height 300px on a 2x screen gives 300 - 90 = 210px for the pages; any height
        // under 45dp gives 0.
        this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 45));
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.message_bar_face_layout, this);
        this.mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        this.mEmojiconButton = (TextView) findViewById(R.id.emojicon_button);
        this.mEmojiconButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        this.mEmojiconButton.setTextSize(20);
        this.mEmojiconButton.setText(People.DATA[0].getEmoji());
        this.mEmojiconButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToEmojiconPannel();
            }
        });
        // Clicking once here creates the page view, so setOnEmojiconListener can use it right
        // after construction.
        this.mEmojiconButton.performClick();
    }

    private void switchToEmojiconPannel() {
        // The page view is built once and reused on later clicks.
        if (mEmojiconsPageView == null) {
            mEmojiconsPageView = new EmojiconsPageView(getContext(), mWidth, mHeight);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.emojicon_pannel);
            frameLayout.addView(mEmojiconsPageView);
        }
        this.mViewSwitcher.setDisplayedChild(0);
    }

    public void setSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 45));
        if (mEmojiconsPageView != null) {
            // The page view gets mHeight here, which like the constructor size
            // subtracts 45dp.
            mEmojiconsPageView.setSize(mWidth, mHeight);
        }
    }

    /**
     * Relies on the page view created during construction.
     */
    public void setOnEmojiconListener(EmojiconsPageView.OnEmojiconListener listener) {
        mEmojiconsPageView.setOnEmojiconListener(listener);
    }
}
