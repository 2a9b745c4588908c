/*
 * Public-post input bar that owns no text field of its own: an EditText is handed in through
 * attachEditText, and the bar adds a face button, three share buttons and a panel frame sized to
 * the soft keyboard. Tapping the attached edit text opens the frame under the keyboard; the face
 * button shows an emoji panel there and hides the keyboard. isFaceMode stops the following
 * keyboard-hide callback from closing the frame. Share taps are forwarded to
 * PublicInputBarListener, and release must be called to remove the keyboard listener.
 */
package callara.client.android.petstar.ui.input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import callara.client.android.emoji.EmojiconsPageView;
import callara.client.android.emoji.icon.Emojicon;
import callara.client.android.library.BaseApplication;
import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.bar.FacePanel;
import callara.client.android.petstar.ui.share.SharePublicActivity;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.android.ScreenUtils;

public class PublicInputBar extends LinearLayout implements View.OnClickListener {

    private LayoutInflater mLayoutInflater;
    private FrameLayout mPanelLayout;
    /**
     * Supplied by attachEditText; until then, emoji taps are dropped and the keyboard is hidden
     * through this view instead.
     */
    private EditText mEditText;
    private ImageView mFaceBtn;
    private ImageView mWechatBtn;
    private ImageView mWeiboBtn;
    private ImageView mQZoneBtn;

    private FacePanel mFacePanel;
    /**
     * Set by showFaceLayout and cleared by a tap on the attached edit text, by hideFaceLayout and
     * by hidePanelLayout; while set, a keyboard hide keeps the frame open.
     */
    private boolean isFaceMode = false;

    private PublicInputBarListener mPublicInputBarListener;

    public interface PublicInputBarListener {
        void onShareToWechat();

        void onShareToWeibo();

        void onShareToQQ();
    }

    public PublicInputBar(Context context) {
        super(context);
        this.initView();
    }

    public PublicInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public PublicInputBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    private void initView() {
        this.setOrientation(LinearLayout.VERTICAL);

        mLayoutInflater = LayoutInflater.from(this.getContext());
        mLayoutInflater.inflate(R.layout.input_bar_public, this);
        mFaceBtn = (ImageView) this.findViewById(R.id.face_icon);
        mWechatBtn = (ImageView) this.findViewById(R.id.weichat);
        mWeiboBtn = (ImageView) this.findViewById(R.id.sina);
        mQZoneBtn = (ImageView) this.findViewById(R.id.qzone);
        mPanelLayout = (FrameLayout) this.findViewById(R.id.input_bar_panel_layout);

        // The frame starts hidden at the saved keyboard height, or at 300 dp when no positive
        // height has been stored.
        mPanelLayout.setVisibility(View.GONE);
        int pannelHeight = BaseApplication.getSoftKeyBoardHeight(this.getContext());
        if (pannelHeight <= 0) {
            pannelHeight = ScreenUtils.dp2px(this.getContext(), 300);
        }
        mPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pannelHeight));

        mFaceBtn.setOnClickListener(this);
        mWechatBtn.setOnClickListener(this);
        mWeiboBtn.setOnClickListener(this);
        mQZoneBtn.setOnClickListener(this);

        this.listenKeyBoard();
    }

    /**
     * 一般调用此方法要清除键盘监听
     *
     * @see PublicInputBar#release
     */
    private void listenKeyBoard() {
        // The listener is registered on mPanelLayout, which exists from construction, unlike the
        // attached edit text; clearKeyBoardListener removes it from the same view.
        KeyBoardUtils.listenKeyBoard(mPanelLayout, new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int height) {
                // Heights of 200 px or less are ignored. Unlike the comment bar, no
                // keyboard-visible flag is kept and no listener is notified.
                if (height > 200) {
                    if (BaseApplication.getSoftKeyBoardHeight(PublicInputBar.this.getContext()) != height) {
                        BaseApplication.saveSoftKeyBoardHeight(PublicInputBar.this.getContext(), height);
                    }

                    mPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                    if (mFacePanel != null) {
                        mFacePanel.setSize(ScreenUtils.getScreenWidth(PublicInputBar.this.getContext()), height);
                    }
                }
            }

            @Override
            public void onKeyBoardHide() {
                if (!isFaceMode) {
                    hidePanelLayout();
                }
            }
        });
    }

    private void clearKeyBoardListener() {
        KeyBoardUtils.clearKeyBoardListener(mPanelLayout);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.face_icon: {
                if (mEditText != null) {
                    mEditText.requestFocus();
                }
                showPannelLayout();
                showFaceLayout();

                // The keyboard is hidden through the attached edit text when there is one, and
                // otherwise through this bar.
                KeyBoardUtils.hideSoftInput(PublicInputBar.this.getContext(), (mEditText == null) ? this : mEditText);
                // The event tagged release_emoji is posted on the common event bus only when the
                // bar sits in SharePublicActivity.
                if (this.getContext() instanceof SharePublicActivity) {
                    //发布页，emoji表情统计
                    EventBusUtil.getInstance().getCommonEventBus().post(new MobclickAgentEvent(this.getContext(), "release_emoji"));
                }
                break;
            }
            // Each share button only forwards to the listener and does nothing while none is set.
            case R.id.weichat: {
                if (mPublicInputBarListener != null) {
                    mPublicInputBarListener.onShareToWechat();
                }
                break;
            }
            case R.id.sina: {
                if (mPublicInputBarListener != null) {
                    mPublicInputBarListener.onShareToWeibo();
                }
                break;
            }
            case R.id.qzone: {
                if (mPublicInputBarListener != null) {
                    mPublicInputBarListener.onShareToQQ();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Replaces any click listener on the given field. The tap shows the frame under the keyboard;
     * coming from face mode, only the flag is cleared and the face panel stays visible beneath the
     * keyboard.
     */
    public void attachEditText(EditText editText){
        mEditText = editText;
        mEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPannelLayout();

                if (!isFaceMode) {
                    hideFaceLayout();
                } else {
                    isFaceMode = false;
                }

                KeyBoardUtils.showSoftInput(PublicInputBar.this.getContext(), (mEditText == null) ? PublicInputBar.this : mEditText);
            }
        });
    }

    /**
     * Returns true when a visible frame was closed by the back press; unlike the comment bar, no
     * listener is told.
     */
    public boolean onBackKeyDown() {
        if (this.isShowPannelLayout()) {
            this.hidePanelLayout();
            return true;
        }
        return false;
    }

    /**
     * Public so a host can drop the emoji panel without closing the frame itself.
     */
    public void hideFaceLayout() {
        isFaceMode = false;
        if (mFacePanel != null) {
            mFacePanel.setVisibility(View.GONE);
        }
    }

    private void showFaceLayout() {
        isFaceMode = true;

        // Created once at the screen width and the saved keyboard height, then reused. Its
        // callbacks write only into the attached edit text current at tap time.
        if (mFacePanel == null) {
            int width = ScreenUtils.getScreenWidth(PublicInputBar.this.getContext());
            int height = BaseApplication.getSoftKeyBoardHeight(PublicInputBar.this.getContext());
            mFacePanel = new FacePanel(this.getContext(), width, height);
            mFacePanel.setOnEmojiconListener(new EmojiconsPageView.OnEmojiconListener() {
                @Override
                public void onEmojiconBackspaceClicked() {
                    if (mEditText != null){
                        EmojiconsPageView.backspace(mEditText);
                    }
                }

                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    if (mEditText != null){
                        EmojiconsPageView.input(mEditText, emojicon);
                    }
                }
            });
            mFacePanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mPanelLayout.addView(mFacePanel);
        }

        mFacePanel.setVisibility(View.VISIBLE);
    }

    public boolean isShowPannelLayout() {
        return mPanelLayout.getVisibility() == View.VISIBLE;
    }

    private void hidePanelLayout() {
        isFaceMode = false;
        mPanelLayout.setVisibility(View.GONE);
    }

    private void showPannelLayout() {
        mPanelLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called when the bar is done with, to unregister the keyboard listener set up during
     * construction.
     */
    public void release() {
        this.clearKeyBoardListener();
    }

    public void setPublicInputBarListener(PublicInputBarListener listener) {
        mPublicInputBarListener = listener;
    }
}
