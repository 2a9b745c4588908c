/*
 * Edits the logged-in account's nickname. It prefills the field, keeps a clear button and a x/16
 * counter in sync while typing, and sends the nickname through UserController when the title bar's
 * right button is tapped. Input is capped at 32 length units by EditTextUtil, and save checks the
 * same 1–32 range with calculateLength.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.UserController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ValidationUtils;

public class EditNickNameActivity extends PetstarActivity {

	private TitleBar mTitleBar;

	private EditText mEditView;

	private ImageView mClearView;

    private TextView mCountView;
	
	public static void launch(Activity activity) {
		if (activity != null) {
			activity.startActivity(new Intent(activity, EditNickNameActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_nickname);
		mEditView = (EditText) findViewById(R.id.edit);
		mClearView = (ImageView) findViewById(R.id.clear);
        mCountView = (TextView) findViewById(R.id.count);
		// The counter shows (limitCount - overCount) / 2. Example: 32 and 20 give 6/16, while 32
		// and 21 give 11 / 2 = 5, because integer division drops the odd unit. When overCount
		// equals limitCount the counter reads 0/16 and the clear button is hidden.
		EditTextUtil.autoLimitLength(mEditView, 32, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long limitCount, long overCount) {
                if (limitCount == overCount) {
                    mClearView.setVisibility(View.GONE);
                } else {
                    mClearView.setVisibility(View.VISIBLE);
                }
                mCountView.setText((limitCount - overCount) /2 + "/16");
            }
        });
		initTitleBar();
		refreshAccountInfo();
	}

	/**
	 * Hides the soft keyboard on every exit, including the one after a successful save.
	 */
	@Override
	public void finish() {
		super.finish();
		if (mEditView != null) {
			KeyBoardUtils.hideSoftInput(getContext(), mEditView);
		}
	}
	
	private void refreshAccountInfo() {
		Account account = getLoginAccount();
		mEditView.setText(account.getNickName());
		// Puts the cursor after the prefilled nickname so that typing appends to it.
		mEditView.setSelection(mEditView.getText().toString().length());
		mClearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditView.setText("");
			}
		});
	}

	/**
	 * The nickname is trimmed before both checks, so a name made only of spaces counts as empty.
	 * The update is sent with a null listener and the screen closes straight away, without waiting
	 * for the server's reply.
	 */
	private void save() {
		String nickname = mEditView.getText().toString().trim();
		int nicknameLength = EditTextUtil.calculateLength(nickname, true);
		if (ValidationUtils.isEmpty(nickname)) {
			ToastUtils.show(getContext(), "昵称不允许为空");
		} else {
			if (nicknameLength <= 32 && nicknameLength > 0) {
				UserController.getInstance().updateNickName(getLoginAccount(), nickname, null);
				finish();
			} else {
				ToastUtils.show(getContext(), "昵称长度不符合要求");
			}
		}
	}

	/**
	 * The left view closes without saving, and the right view runs save.
	 */
	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView("名字");
		mTitleBar.setRightView("保存");
		mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
}
