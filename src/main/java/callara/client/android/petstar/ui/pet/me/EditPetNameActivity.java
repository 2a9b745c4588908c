/*
 * Edits a pet's name. The current name is loaded into a length-limited field with a live counter
 * and a clear button. The right title-bar action validates the trimmed text, sends it through
 * PetController without waiting for a response, and closes the screen.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ValidationUtils;

public class EditPetNameActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private PetBean mPetBean;

    private EditText mEditView;
    private TextView mCountView;
    private ImageView mClearView;

    public static void launch(Activity activity, PetBean petBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditPetNameActivity.class).putExtra("pet", petBean));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pet_name);

        mPetBean = (PetBean) getIntent().getSerializableExtra("pet");

        mEditView = (EditText) findViewById(R.id.edit);
        mClearView = (ImageView) findViewById(R.id.clear);
        mCountView = (TextView) findViewById(R.id.count);
        // Limits the field to 32 by EditTextUtil's measure. The listener hides the clear button
        // when count equals length and shows it otherwise. The counter shows (count - length) / 2
        // over 16 using integer division: count 32 and length 12 give "10/16".
        EditTextUtil.autoLimitLength(mEditView, 32, new EditTextUtil.OnLimitLengthListener() {
            @Override
            public void limit(long count, long length) {
                if (count == length) {
                    mClearView.setVisibility(View.GONE);
                } else {
                    mClearView.setVisibility(View.VISIBLE);
                }
                mCountView.setText((count - length)/2+"/16");
            }
        });

        initTitleBar();
        refreshPetInfo();
    }

    private void refreshPetInfo() {
        mEditView.setText(mPetBean.name);
        // Puts the cursor after the preloaded name.
        mEditView.setSelection(mEditView.getText().toString().length());
        mClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditView.setText("");
            }
        });
    }

    private void save() {
        // Trimming first means a name made only of spaces counts as empty.
        String newName = mEditView.getText().toString().trim();
        // The same measure that the 32 limit below is checked against.
        int newNameLength = EditTextUtil.calculateLength(newName, true);
        if (ValidationUtils.isEmpty(newName)) {
            ToastUtils.show(getContext(), "昵称不允许为空");
            return;
        } else if (newNameLength > 32 || newNameLength <= 0) {
            ToastUtils.show(getContext(), "昵称长度不符合要求");
            return;
        }

        // Sent with no listener, and the screen closes without waiting for the result.
        PetController.getInstance().updatePetName(getLoginAccount(), mPetBean.id, newName, null);

        finish();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("名字");
        // The right action saves, while back just closes and discards the edit.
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
