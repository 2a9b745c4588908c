/*
 * Lets the user change an existing pet's gender, where each choice saves at once and closes the
 * screen. The pet comes from the "pet" extra, and the screen closes at once without it. The boy
 * and girl rows, the title-bar back button and a first back-key press all call save, which sends
 * the current mGender through PetController without waiting for a result and then finishes.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

public class EditPetGenderActivity extends PetstarActivity {
    private ImageView mBoyCheckBox;
    private ImageView mGirlCheckBox;
    private TitleBar mTitleBar;
    private PetBean mPetBean;

    /**
     * onCreate replaces this with 1 or 2 from the pet, so save never sends 0.
     */
    private int mGender = 0;

    public static void launch(Activity activity, PetBean pet) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditPetGenderActivity.class).putExtra("pet", pet));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pet_gender);

        mPetBean = (PetBean) getIntent().getSerializableExtra("pet");
        // Every later step reads mPetBean.id, so without a pet the screen closes before any views
        // are bound.
        if (mPetBean == null) {
            finish();
            return;
        }
        mBoyCheckBox = (ImageView) findViewById(R.id.gender_boy_cb);
        mGirlCheckBox = (ImageView) findViewById(R.id.gender_girl_cb);

        findViewById(R.id.boy_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGender = 1;
                // A tap saves and closes at once, with no separate confirm step.
                refreshPetInfo(true);
                save();
            }
        });

        findViewById(R.id.girl_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGender = 2;
                refreshPetInfo(false);
                save();
            }
        });

        initTitleBar();

        refreshPetInfo(mPetBean.isBoy());
    }

    /**
     * Sets mGender to match the highlighted row, 1 for boy and 2 for girl.
     */
    private void refreshPetInfo(boolean isBoy) {
        if (isBoy) {
            mGender = 1;
            mBoyCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
            mGirlCheckBox.setBackgroundResource(0);
        } else {
            mGender = 2;
            mBoyCheckBox.setBackgroundResource(0);
            mGirlCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
        }
    }

    /**
     * Passes a null listener, so the result is not awaited; finish() runs right after the request
     * is sent, even when the gender is unchanged.
     */
    private void save() {
        PetController.getInstance().updatePetGender(getLoginAccount(), mPetBean.id, mGender, null);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key saves; the event then goes on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            save();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("性别");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

}
