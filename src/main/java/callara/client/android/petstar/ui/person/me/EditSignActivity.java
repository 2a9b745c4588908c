/*
 * Edits the logged-in account's signature text, prefilled from the account and capped by a length
 * limit of 60 units with a live counter out of 30. The title bar's left button and the back key
 * both go through save, which sends the text through UserController and closes without waiting for
 * a reply.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.UserController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.KeyBoardUtils;

public class EditSignActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private EditText mEditView;
    private TextView mCountView;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditSignActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sign);
        mEditView = (EditText) findViewById(R.id.edit);
        mCountView = (TextView) findViewById(R.id.count);
        // The counter halves the 60-unit limit and rounds up: arguments 60 and 21 give ceil(39 /
        // 2) = 20, shown as "20/30".
        EditTextUtil.autoLimitLength(mEditView, 60, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long completeInputLimitLength, long overInputCount) {
                int completeInput = (int) Math.ceil(((float) (completeInputLimitLength - overInputCount)) / (float) 2);
                mCountView.setText(completeInput + "/30");
            }
        });
        initTitleBar();
        refreshAccountInfo();
        // Opens the keyboard on the signature field as soon as the screen is created.
        KeyBoardUtils.showSoftInput(this, mEditView);
    }

    private void save() {
        String content = mEditView.getText().toString();
        // Text over the limit shows a toast and keeps the screen open; nothing is sent.
        if (EditTextUtil.calculateLength(content, true) > 60) {
            ToastUtils.show(getContext(), "长度不符合要求");
            return;
        }
        // No listener is passed, so a failed update is not reported here and the screen closes
        // either way.
        UserController.getInstance().updateSignText(getLoginAccount(), content, null);
        finish();
    }

    public void finish() {
        super.finish();
        if(mEditView != null) {
            KeyBoardUtils.hideSoftInput(getContext(), mEditView);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("个人签名");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow saves rather than discarding, matching the back key.
                save();
            }
        });
    }

    private void refreshAccountInfo() {
        // Assumes a logged-in account; the cursor is moved to the end of its signature.
        Account account = getLoginAccount();
        mEditView.setText(account.getSignText());
        mEditView.setSelection(mEditView.getText().toString().length());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down saves, so a held back key does not send repeated updates.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            save();
        }
        return super.onKeyDown(keyCode, event);
    }
}
