/*
 * Text-entry bar for editing a sticker's text, with a panel under the input that is sized to the
 * soft keyboard's height so the bar sits just above it. showInput loads the sticker's text, shows
 * the bar and opens the keyboard. The done button trims the text and writes it back to that
 * sticker, while close only dismisses the keyboard. Visibility follows the keyboard: the hide
 * callback collapses the panel and the whole bar and tells the InputBarListener. The last keyboard
 * height seen is saved through BaseApplication and reused when later bars are built, and release
 * removes the keyboard listener.
 */
package callara.client.android.photo.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import callara.client.android.library.BaseApplication;
import callara.client.android.photo.view.singlefinger.StickerView;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.android.ScreenUtils;

import yourpet.client.android.R;

public class InputBarView extends LinearLayout {
    
    private ImageView mCloseBtn;
    private ImageView mClearBtn;
    private ImageView mDoneBtn;
    private EditText mInputView;
    private FrameLayout mPanelLayout;
    private InputBarListener mInputBarListener;
    
    /**
     * The sticker passed to the last showInput call; when it is null, the done button only hides
     * the keyboard.
     */
    private StickerView mStickerView; 
    
    public InputBarView(Context context) {
        super(context);
        init();
    }
    
    public InputBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.input_bar_view, this);
        
        mCloseBtn = (ImageView) findViewById(R.id.close);
        mClearBtn = (ImageView) findViewById(R.id.clear);
        mDoneBtn = (ImageView) findViewById(R.id.done);
        mInputView = (EditText) findViewById(R.id.input);
        mPanelLayout = (FrameLayout) findViewById(R.id.input_bar_panel_layout);
        mPanelLayout.setVisibility(View.GONE);
        
        // The panel is sized from the saved keyboard height; when nothing above zero has been
        // saved yet, 180dp is used until a real keyboard height is seen.
        int pannelHeight = BaseApplication.getSoftKeyBoardHeight(getContext());
        if (pannelHeight <= 0) {
            pannelHeight = ScreenUtils.dp2px(getContext(), 180);
        }
        mPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, pannelHeight));
        
        mCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the keyboard is enough to close the bar, because the keyboard listener's
                // hide callback sets the panel and the bar to GONE.
                KeyBoardUtils.hideSoftInput(getContext(), mInputView);
            }
        });
        
        mClearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputView.setText("");
            }
        });
        
        mDoneBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStickerView != null) {
                    // Surrounding whitespace is dropped, so "  Hi " is stored on the sticker as
                    // "Hi".
                    mStickerView.setText(mInputView.getText().toString().trim());
                }
                KeyBoardUtils.hideSoftInput(getContext(), mInputView);
            }
        });
        
        listenKeyBoard();
    }
    
    public void hideAll() {
        KeyBoardUtils.hideSoftInput(getContext(), mInputView);
    }
    
    /**
     * With a null sticker the input keeps whatever text it already holds.
     */
    public void showInput(StickerView stickerView) {
        mStickerView = stickerView;
        if (mStickerView != null) {
            mInputView.setText(mStickerView.getText());
        }
        setVisibility(View.VISIBLE);
        mPanelLayout.setVisibility(View.VISIBLE);
        mInputView.setFocusable(true);
        mInputView.requestFocus();
        KeyBoardUtils.showSoftInput(getContext(), mInputView);
    }
    
    private void listenKeyBoard() {
        KeyBoardUtils.listenKeyBoard(mPanelLayout, new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int keyBoardHeight) {
                if (keyBoardHeight > 200) {//当差值大于200时，可认为是键盘弹出了
                    // The height is persisted only when it differs from the stored one, and the
                    // panel is resized to match it exactly.
                    int preKeyboardHeight = BaseApplication.getSoftKeyBoardHeight(getContext());
                    if (preKeyboardHeight != keyBoardHeight) {
                        BaseApplication.saveSoftKeyBoardHeight(getContext(), keyBoardHeight);
                    }
                    mPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, keyBoardHeight));
                }
                // The listener is told on every show callback, including heights of 200 or less
                // that leave the panel unchanged.
                if (mInputBarListener != null) {
                    mInputBarListener.onShowInputMethod();
                }
                
            }

            @Override
            public void onKeyBoardHide() {
                mPanelLayout.setVisibility(View.GONE);
                setVisibility(View.GONE);
                if (mInputBarListener != null) {
                    mInputBarListener.onHideInputMethod();
                }
            }
        });
    }
    
    private void clearKeyBoardListener() {
        KeyBoardUtils.clearKeyBoardListener(mPanelLayout);
    }
    
    /**
     * Clears the keyboard listener registered on the panel in init.
     */
    public void release() {
        clearKeyBoardListener();
    }
    
    public interface InputBarListener {
        
        public void onShowInputMethod();
        
        public void onHideInputMethod();
        
    }
    
    public void setInputBarListener(InputBarListener listener) {
        mInputBarListener = listener;
    }
}
