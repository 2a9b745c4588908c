/*
 * Comment input bar: a vertical layout with an edit text, a face button, a done button and, below
 * them, a panel frame sized to the soft keyboard's height. Tapping the edit text shows the panel
 * as a placeholder and raises the keyboard. The face button shows an emoji panel in that frame and
 * hides the keyboard, and isFaceMode stops the resulting keyboard-hide callback from collapsing
 * the frame. A keyboard listener tracks isShowKeyBoard, stores the measured keyboard height,
 * resizes the panels and tells CommentInputBarListener when input space appears or disappears.
 * release must be called to remove that listener.
 */
package callara.client.android.petstar.ui.input;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.emoji.EmojiconsPageView;
import callara.client.android.emoji.icon.Emojicon;
import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.bar.FacePanel;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.android.ScreenUtils;

public class CommentInputBar extends LinearLayout implements View.OnClickListener {

    private LayoutInflater mLayoutInflater;
    private FrameLayout mPanelLayout;
    private EditText mInputMessageEditText;
    private ImageView mFaceBtn;
    private TextView mDoneButton;

    private FacePanel mFacePanel;
    /**
     * True while the emoji panel was opened by the face button; cleared by a tap on the edit text,
     * by hideFaceLayout and by hidePanelLayout.
     */
    private boolean isFaceMode = false;

    /**
     * Set only by keyboard reports over 200 px and cleared on every hide; onBackKeyDown checks it
     * before reporting the input method gone.
     */
    private boolean isShowKeyBoard = false;

    private CommentInputBarListener mCommentInputBarListener;

    /**
     * onShowInputMethod and onHideInputMethod fire when the keyboard or emoji panel starts or
     * stops taking the bottom space; onInputMessage fires with the raw text when done is pressed.
     */
    public interface CommentInputBarListener {
        void onInputMessage(CharSequence message);

        void onShowInputMethod();

        void onHideInputMethod();
    }

    public CommentInputBar(Context context) {
        super(context);
        this.initView();
    }

    public CommentInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public CommentInputBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    private void initView() {
        this.setOrientation(LinearLayout.VERTICAL);

        mLayoutInflater = LayoutInflater.from(this.getContext());
        mLayoutInflater.inflate(R.layout.input_bar_comment, this);
        mFaceBtn = (ImageView) this.findViewById(R.id.face_btn);
        mInputMessageEditText = (EditText) this.findViewById(R.id.message_edit);
        mPanelLayout = (FrameLayout) this.findViewById(R.id.input_bar_panel_layout);
        mDoneButton = (TextView) this.findViewById(R.id.done_input_text);
        mDoneButton.setEnabled(false);

        // The panel starts hidden and takes the last saved keyboard height, so the emoji panel
        // matches the keyboard; when the saved height is zero or less, it falls back to 300 dp.
        mPanelLayout.setVisibility(View.GONE);
        int pannelHeight = BaseApplication.getSoftKeyBoardHeight(this.getContext());
        if (pannelHeight <= 0) {
            pannelHeight = ScreenUtils.dp2px(this.getContext(), 300);
        }
        mPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pannelHeight));

        mFaceBtn.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        mInputMessageEditText.setOnClickListener(this);

        mInputMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming is used only for this check: "  " leaves the done button grey and
                // disabled, while " hi " enables it and is later sent untrimmed.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    mDoneButton.setBackgroundResource(R.drawable.corners_bar_comment_sendbutton_background_while);
                    mDoneButton.setTextColor(Color.parseColor("#666666"));
                    mDoneButton.setEnabled(false);
                } else {
                    mDoneButton.setBackgroundResource(R.drawable.corners_bar_comment_sendbutton_background_orange);
                    mDoneButton.setTextColor(Color.parseColor("#ffffff"));
                    mDoneButton.setEnabled(true);
                }
            }
        });

        this.listenKeyBoard();
    }

    /**
     * 一般调用此方法要清除键盘监听
     *
     * @see CommentInputBar#release
     */
    private void listenKeyBoard() {
        KeyBoardUtils.listenKeyBoard(mInputMessageEditText, new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int height) {
                // Heights of 200 px or less are ignored and change no state. A larger height is
                // saved when it differs from the stored one, so later bars start at that size, and
                // the panel and any face panel are resized to it.
                if (height > 200) {
                    isShowKeyBoard = true;

                    if (BaseApplication.getSoftKeyBoardHeight(CommentInputBar.this.getContext()) != height) {
                        BaseApplication.saveSoftKeyBoardHeight(CommentInputBar.this.getContext(), height);
                    }

                    mPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                    if (mFacePanel != null) {
                        mFacePanel.setSize(ScreenUtils.getScreenWidth(CommentInputBar.this.getContext()), height);
                    }

                    if (mCommentInputBarListener != null) {
                        mCommentInputBarListener.onShowInputMethod();
                    }
                }
            }

            @Override
            public void onKeyBoardHide() {
                isShowKeyBoard = false;

                // In face mode the emoji panel keeps the space, so the frame stays open. The
                // listener hears about the hide only when the frame is actually gone.
                if (!isFaceMode) {
                    hidePanelLayout();
                }

                if (!isShowPannelLayout()) {
                    if (mCommentInputBarListener != null) {
                        mCommentInputBarListener.onHideInputMethod();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_input_text: {
                // The text is read before it is cleared; the setText call fires the watcher, which
                // disables the button again.
                String msg = mInputMessageEditText.getText().toString();
                mInputMessageEditText.setText("");

                hidePanelLayout();
                KeyBoardUtils.hideSoftInput(CommentInputBar.this.getContext(), mInputMessageEditText);

                if (mCommentInputBarListener != null) {
                    mCommentInputBarListener.onInputMessage(msg);
                }
                break;
            }
            case R.id.face_btn: {
                // The panel is shown before the keyboard is hidden so the bottom area stays
                // occupied. isFaceMode, set in showFaceLayout, keeps the coming keyboard-hide
                // callback from collapsing it.
                mInputMessageEditText.requestFocus();

                showPannelLayout();
                showFaceLayout();

                KeyBoardUtils.hideSoftInput(CommentInputBar.this.getContext(), mInputMessageEditText);
                break;
            }
            case R.id.message_edit: {
                // The panel is opened as a placeholder under the keyboard. Coming from face mode,
                // only the flag is cleared and the face panel stays visible beneath the keyboard;
                // otherwise the face panel is hidden. Either way, the next keyboard hide collapses
                // the frame.
                showPannelLayout();

                if (!isFaceMode) {
                    hideFaceLayout();
                } else {
                    isFaceMode = false;
                }

                KeyBoardUtils.showSoftInput(CommentInputBar.this.getContext(), mInputMessageEditText);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 最大字数限制
     */
    public void setMaxLength(int maxLength) {
        // The earlier length limit is cleared before the new one is applied, so a second call does
        // not add a second limit on top of the first.
        EditTextUtil.clearLimitLengthListener(mInputMessageEditText);
        EditTextUtil.autoLimitLength(mInputMessageEditText, maxLength, false);
    }

    public void requestInputFocus() {
        if (mInputMessageEditText != null) {
            mInputMessageEditText.requestFocus();
        }
    }

    public void resetInputEditText() {
        // Clearing the text fires the watcher, which returns the done button to its disabled
        // state.
        mInputMessageEditText.setText("");
        mInputMessageEditText.setHint("");
    }

    public void setInputEditTextHint(CharSequence hint) {
        mInputMessageEditText.setHint(hint);
    }

    public void showInputKeyBoard() {
        mInputMessageEditText.requestFocus();
        // performClick runs the message_edit branch of onClick, so the panel and keyboard open the
        // same way as on a user tap.
        mInputMessageEditText.performClick();
    }

    public void hideAll() {
        // The emoji panel is collapsed through onBackKeyDown only when it is both flagged and
        // visible, which also notifies the listener if no keyboard is up.
        if (isFaceMode) {
            if (this.isShowFaceLayout()) {
                this.onBackKeyDown();
            }
        }

        KeyBoardUtils.hideSoftInput(CommentInputBar.this.getContext(), mInputMessageEditText);
    }

    /**
     * Returns true when the back press was consumed by closing a visible panel, and false when
     * nothing was open.
     */
    public boolean onBackKeyDown() {
        if (this.isShowPannelLayout()) {
            this.hidePanelLayout();
            if (!isShowKeyBoard) {
                if (mCommentInputBarListener != null) {
                    mCommentInputBarListener.onHideInputMethod();
                }
            }
            return true;
        }
        return false;
    }

    private boolean isShowFaceLayout() {
        return mFacePanel != null && mFacePanel.getVisibility() == View.VISIBLE;
    }

    private void hideFaceLayout() {
        isFaceMode = false;
        if (mFacePanel != null) {
            mFacePanel.setVisibility(View.GONE);
        }
    }

    private void showFaceLayout() {
        isFaceMode = true;

        // Created once and reused, sized to the screen width and the keyboard height saved at that
        // moment; later keyboard reports resize it through setSize.
        if (mFacePanel == null) {
            int width = ScreenUtils.getScreenWidth(CommentInputBar.this.getContext());
            int height = BaseApplication.getSoftKeyBoardHeight(CommentInputBar.this.getContext());
            mFacePanel = new FacePanel(this.getContext(), width, height);
            mFacePanel.setOnEmojiconListener(new EmojiconsPageView.OnEmojiconListener() {
                @Override
                public void onEmojiconBackspaceClicked() {
                    EmojiconsPageView.backspace(mInputMessageEditText);
                }

                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    EmojiconsPageView.input(mInputMessageEditText, emojicon);
                }
            });
            mFacePanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mPanelLayout.addView(mFacePanel);
        }

        mFacePanel.setVisibility(View.VISIBLE);

        if (mCommentInputBarListener != null) {
            mCommentInputBarListener.onShowInputMethod();
        }
    }

    private boolean isShowPannelLayout() {
        return mPanelLayout.getVisibility() == View.VISIBLE;
    }

    private void hidePanelLayout() {
        // Clearing the flag here means any path that closes the frame also leaves face mode.
        isFaceMode = false;
        mPanelLayout.setVisibility(View.GONE);
    }

    private void showPannelLayout() {
        mPanelLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the keyboard listener registered on the edit text by listenKeyBoard.
     */
    public void release() {
        KeyBoardUtils.clearKeyBoardListener(mInputMessageEditText);
    }

    public void setCommentInputBarListener(CommentInputBarListener listener) {
        mCommentInputBarListener = listener;
    }
}
