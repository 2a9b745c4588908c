/*
 * A chat input bar that switches between typing text and holding a button to record voice, and
 * shows an emoji face panel or an attachment add panel in a container below the field. Clicks on
 * the face, add, edit and combined voice/text/send buttons drive two pieces of state: the input
 * mode and the panel mode. A keyboard listener sizes the container to the measured keyboard
 * height, stores that height, and collapses the container when the keyboard closes with no panel
 * chosen. Text, voice recordings and picked pictures go to host listeners, and the host calls
 * release when done.
 */
package callara.client.android.petstar.ui.message.bar;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import callara.client.android.emoji.EmojiconsPageView;
import callara.client.android.emoji.icon.Emojicon;
import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.R;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.android.ScreenUtils;

import java.util.List;

/**
 * 消息栏
 */
public class MessageBar extends LinearLayout implements View.OnClickListener,
		AddPanel.AddPanelListener, TextWatcher, AudioRecordView.OnInputVoiceListener {


	/**
	 * Which panel fills the container; a null mode means no panel is chosen, though the container
	 * may still be open as blank space under the keyboard.
	 */
	private static enum PanelMode {
		Face, Add
	};
	
	/**
	 * Set by showFaceLayout and showAddLayout, and cleared by hidePanelLayout and onKeyBoardShow;
	 * onKeyBoardHide reads it to decide whether to collapse the container.
	 */
	private PanelMode mPanelMode;
	private MessageBarListener mMessageBarListener;

	private LayoutInflater mLayoutInflater;
	private ImageView mFaceBtn;
	private ImageView mAddBtn;
	/**
	 * One button with three roles: send when the field has text, switch to voice when the field is
	 * empty in text mode, and switch back to text in voice mode.
	 */
	private ImageView mVoiceOrInputOrSendBtn;
	private Button mInputVoiceButton;
	private EditText mInputMessageEditText;

	private FrameLayout mPanelLayout;
	private FacePanel mFacePanel;
	private AddPanel mAddPanel;

	/**
	 * Receives pictures chosen in the add panel, after this bar has hidden its container.
	 */
	private AddPanel.AddPanelListener mAddPanelListener;
	
	private static enum InputMode {
		Text, Voice
	};

	private InputMode mInputMode = InputMode.Text;
	private AudioRecordViewAdapter mAudioRecordViewAdapter;

	public MessageBar(Context context) {
		super(context);
		initView();
	}

	public MessageBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MessageBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * The container starts GONE but already has the keyboard's height, so opening it in place of
	 * the keyboard keeps the same space.
	 */
	private void initView() {
		this.setOrientation(VERTICAL);
		this.mLayoutInflater = LayoutInflater.from(this.getContext());
		mLayoutInflater.inflate(R.layout.message_bar, this);

		this.mFaceBtn = (ImageView) this.findViewById(R.id.face_btn);
		this.mAddBtn = (ImageView) this.findViewById(R.id.add_btn);

		this.mVoiceOrInputOrSendBtn = (ImageView) this.findViewById(R.id.voice_input_text);
		this.mInputMessageEditText = (EditText) this.findViewById(R.id.message_edit);
		this.mInputVoiceButton = (Button) this.findViewById(R.id.message_input_voice);

		this.mPanelLayout = (FrameLayout) this.findViewById(R.id.message_bar_panel_layout);
		this.mPanelLayout.setVisibility(View.GONE);

		// With no stored height (0 or less), the container falls back to 300dp converted to
		// pixels.
		int pannelHeight = BaseApplication.getSoftKeyBoardHeight(getContext());
		if (pannelHeight <= 0) {
			pannelHeight = ScreenUtils.dp2px(getContext(), 300.0F);
		}
		this.mPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, pannelHeight));

		this.mFaceBtn.setOnClickListener(this);
		this.mAddBtn.setOnClickListener(this);
		this.mVoiceOrInputOrSendBtn.setOnClickListener(this);
		this.mInputMessageEditText.setOnClickListener(this);
		this.mInputMessageEditText.addTextChangedListener(this);
		this.mInputVoiceButton.setOnClickListener(this);

		listenKeyBoard();
	}

	private void listenKeyBoard() {
		KeyBoardUtils.listenKeyBoard(mInputMessageEditText, new KeyBoardUtils.OnKeyBoardListener() {
			@Override
			public void onKeyBoardShow(int height) {
				// Small heights are ignored; only a real keyboard height resizes the panel
				if (height > 200) {
					// Clearing the mode while the keyboard is up means the next onKeyBoardHide
					// collapses the container, unless a face or add click sets a mode first.
					mPanelMode = null;
					if (BaseApplication.getSoftKeyBoardHeight(getContext()) != height) {
						BaseApplication.saveSoftKeyBoardHeight(getContext(), height);
					}

					mPanelLayout.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, height));
					if (mFacePanel != null) {
						mFacePanel.setSize(ScreenUtils.getScreenWidth(getContext()), height);
					}
				}
			}

			@Override
			public void onKeyBoardHide() {
				// A face or add click sets the mode before hiding the keyboard, so the container
				// stays open to show that panel.
				if (mPanelMode == null) {
					hidePanelLayout();
				}
			}
		});
	}

	private void clearKeyBoardListener() {
		KeyBoardUtils.clearKeyBoardListener(mInputMessageEditText);
	}

	/**
	 * Releases any earlier adapter first; passing a null record view only releases it. The new
	 * adapter wraps the voice button, record view and masking view, and the record view reports
	 * back through this bar's OnInputVoiceListener methods.
	 */
	public void setAudioRecordView(AudioRecordView audioRecordView, View recordViewMasking,
			int audioRecordViewSize) {
		if (mAudioRecordViewAdapter != null) {
			mAudioRecordViewAdapter.release();
			mAudioRecordViewAdapter = null;
		}
		if (audioRecordView != null) {
			mAudioRecordViewAdapter = new AudioRecordViewAdapter(mInputVoiceButton, audioRecordView,
					recordViewMasking, audioRecordViewSize);
			audioRecordView.setAudioRecordViewAdapter(mAudioRecordViewAdapter);
			audioRecordView.setListener(this);
			// init runs only after the record view holds the adapter and listener.
			mAudioRecordViewAdapter.init();
		}
	}

	@Override
	public void onClick(View v) {
		// For face and add, the container is shown and the mode set before the keyboard is hidden,
		// so onKeyBoardHide keeps the container open. Both also force text mode so the edit field
		// is visible.
		switch (v.getId()) {
		case R.id.face_btn:
			mInputMessageEditText.requestFocus();
			showPanelLayout();
			showFaceLayout();
			changeMode(InputMode.Text);
			KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
			break;
		case R.id.message_edit:
			// Opens the container behind the keyboard; if no panel is chosen, both panels are made
			// invisible so only blank space remains.
			showPanelLayout();

			if (mPanelMode == null) {
				hideFacePannel();
				hideAddPannel();
			}
			KeyBoardUtils.showSoftInput(getContext(), mInputMessageEditText);
			break;
		case R.id.add_btn:
			mInputMessageEditText.requestFocus();
			showPanelLayout();
			showAddLayout();
			changeMode(InputMode.Text);
			KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
			break;
		case R.id.voice_input_text:
			// Trimmed, so "  hi " sends "hi", and whitespace-only input counts as empty and
			// toggles the input mode instead of sending.
			String msg = mInputMessageEditText.getText().toString().trim();
			if (msg.length() > 0) {
				// Clearing the field fires afterTextChanged, which switches the icon back to the
				// voice button.
				mInputMessageEditText.setText("");
				if (this.mMessageBarListener != null) {
					this.mMessageBarListener.onInputMessage(msg);
				}
				break;
			}
			changeMode();
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Keeps the combined button's icon in step with the field: send when it has any character,
		// voice when empty.
		if (s.toString().length() > 0) {
			mVoiceOrInputOrSendBtn.setImageResource(R.drawable.message_bar_input_send_button);
		} else {
			mVoiceOrInputOrSendBtn.setImageResource(R.drawable.message_bar_input_voice_button);
		}
	}

	@Override
	public void onStartInputVoice() {
		if (this.mMessageBarListener != null) {
			this.mMessageBarListener.onTouchVoiceRecorder();
		}
	}

	@Override
	public void onInputVoice(Uri uri, long recordTime) {
		if (this.mMessageBarListener != null) {
			this.mMessageBarListener.onInputVoice(uri, recordTime);
		}
	}

	@Override
	public void onInputVoiceFail() {
	}

	@Override
	public void onCancelInputVoice() {
	}

	/**
	 * The container counts as shown only when VISIBLE, not when GONE.
	 */
	private boolean isShowPanelLayout() {
		return mPanelLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Clearing the mode here lets the next face or add click fill the container again instead of
	 * returning early.
	 */
	private void hidePanelLayout() {
		mPanelMode = null;
		this.mPanelLayout.setVisibility(View.GONE);
	}

	private void showPanelLayout() {
		this.mPanelLayout.setVisibility(View.VISIBLE);
	}

	private void hideFacePannel() {
		if (mFacePanel != null) {
			// INVISIBLE keeps the panel's size while hiding its content.
			mFacePanel.setVisibility(View.INVISIBLE);
		}
	}

	private void hideAddPannel() {
		if (mAddPanel != null) {
			mAddPanel.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showFaceLayout() {
		// Already showing the face panel, so the container is left as it is.
		if (mPanelMode != null && mPanelMode == PanelMode.Face) {
			return;
		}
		
		// The face panel is built once and reused; its height is the stored keyboard height, or the
		// container's 300dp fallback when none is stored, which onKeyBoardShow updates later.
		if (mFacePanel == null) {
			int width = ScreenUtils.getScreenWidth(getContext());
			int height = BaseApplication.getSoftKeyBoardHeight(getContext());
			if (height <= 0) {
				height = ScreenUtils.dp2px(getContext(), 300.0F);
			}
			this.mFacePanel = new FacePanel(getContext(), width, height);
			this.mFacePanel.setOnEmojiconListener(new EmojiconsPageView.OnEmojiconListener() {
                @Override
                public void onEmojiconBackspaceClicked() {
                	EmojiconsPageView.backspace(mInputMessageEditText);
                }

                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                	EmojiconsPageView.input(mInputMessageEditText, emojicon);
                }
            });
			this.mFacePanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// The container holds one panel at a time; removeAllViews detaches the other panel before
		// this one is added.
		this.mPanelLayout.removeAllViews();
		mPanelLayout.addView(this.mFacePanel);
		mFacePanel.setVisibility(View.VISIBLE);
		mPanelMode = PanelMode.Face;
	}

	private void showAddLayout() {
		if (mPanelMode != null && mPanelMode == PanelMode.Add) {
			return;
		}
		
		if (mAddPanel == null) {
			this.mAddPanel = new AddPanel(getContext());
			this.mAddPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The bar is the add panel's listener and passes choices on through onChoosePictures.
			this.mAddPanel.setListener(this);
		}
		this.mPanelLayout.removeAllViews();
		this.mPanelLayout.addView(this.mAddPanel);
		this.mAddPanel.setVisibility(View.VISIBLE);
		mPanelMode = PanelMode.Add;
	}

	/**
	 * Frees the add panel and recording adapter, hides the keyboard and removes the keyboard
	 * listener; a later add click builds a new add panel.
	 */
	public void release() {
		if (mAddPanel != null) {
			mAddPanel.release();
			mAddPanel = null;
		}
		
		if (mAudioRecordViewAdapter != null) {
			mAudioRecordViewAdapter.release();
			mAudioRecordViewAdapter = null;
		}

		KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
		clearKeyBoardListener();
	}

	/**
	 * Collapses the container only when the face or add panel is the visible one; the keyboard is
	 * hidden in every case.
	 */
	public void hideAll() {
		if ((mPanelMode == PanelMode.Face && mFacePanel != null && mFacePanel.getVisibility() == View.VISIBLE)
				|| (mPanelMode == PanelMode.Add && mAddPanel != null && mAddPanel.getVisibility() == View.VISIBLE)) {
			onBackKeyDown();
		}
		KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
	}

	/**
	 * Returns true when the back press was used to hide the container, and false when it was
	 * already hidden so the host can handle the press.
	 */
	public boolean onBackKeyDown() {
		boolean result = false;
		if (isShowPanelLayout()) {
			hidePanelLayout();
			result = true;
		}
		return result;
	}

	/**
	 * Going to voice hides the container and the keyboard. Going to text focuses the field, blanks
	 * both panels and opens the container as space for the keyboard being shown.
	 */
	private void changeMode() {
		if (mInputMode == InputMode.Text) {
			changeMode(InputMode.Voice);
			hidePanelLayout();
			KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
		}else {
			changeMode(InputMode.Text);
			mInputMessageEditText.requestFocus();
			hideAddPannel();
			hideFacePannel();
			showPanelLayout();
			KeyBoardUtils.showSoftInput(getContext(), mInputMessageEditText);
		}
	}
	
	/**
	 * For text, the icon follows the field's current content the same way afterTextChanged does,
	 * so switching back shows send when text is still there.
	 */
	private void changeMode(InputMode mode) {
		if (mode == InputMode.Text) {
			if (TextUtils.isEmpty(mInputMessageEditText.getText().toString())) {
				mVoiceOrInputOrSendBtn.setImageResource(R.drawable.message_bar_input_voice_button);
			} else {
				mVoiceOrInputOrSendBtn.setImageResource(R.drawable.message_bar_input_send_button);
			}
			mInputMessageEditText.setVisibility(View.VISIBLE);
			mInputVoiceButton.setVisibility(View.GONE);
			mInputMode = InputMode.Text;
		}else {
			mVoiceOrInputOrSendBtn.setImageResource(R.drawable.message_bar_input_text_button);
			mInputMessageEditText.setVisibility(View.GONE);
			mInputVoiceButton.setVisibility(View.VISIBLE);
			mInputMode = InputMode.Voice;
		}
	}

	public void requestInputFocus() {
		if (mInputMessageEditText != null) {
			mInputMessageEditText.requestFocus();
		}
	}

	public void setMessageBarListener(MessageBarListener listener) {
		this.mMessageBarListener = listener;
	}

	public void setAddPanelListener(AddPanel.AddPanelListener listener) {
		this.mAddPanelListener = listener;
	}

	/**
	 * Passes a picked image to the add panel; it is ignored if the add panel is not built yet or
	 * was released.
	 */
	public void onChoiceImage(Uri photoUri) {
		if (mAddPanel != null) {
			mAddPanel.onChoiceImage(photoUri);
		}
	}

	public void onChoiceImages(List<Uri> photoUris) {
		if (mAddPanel != null) {
			mAddPanel.onChoiceImages(photoUris);
		}
	}

	/**
	 * Hides the container before forwarding the chosen pictures to the host's add listener.
	 */
	@Override
	public void onChoosePictures(Uri... photoUris) {
		hidePanelLayout();
		if (mAddPanelListener != null) {
			mAddPanelListener.onChoosePictures(photoUris);
		}
	}

	/**
	 * Host callbacks: onTouchVoiceRecorder when recording starts, onInputMessage with trimmed
	 * text, and onInputVoice with the recording's Uri and time.
	 */
	public static interface MessageBarListener {
		public void onTouchVoiceRecorder();
		public void onInputMessage(CharSequence message);
		public void onInputVoice(Uri recordAudioUri, long recordTime);
	}
}
