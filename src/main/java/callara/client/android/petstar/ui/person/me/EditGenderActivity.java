/*
 * Lets the user pick a gender, which is saved by sending 1 for boy or 2 for girl through
 * UserController. The choice starts from the login account. Tapping either option saves and closes
 * the screen at once. Leaving by the title bar's back button or the hardware back key also saves
 * the value currently held, even if it was not changed.
 */
package callara.client.android.petstar.ui.person.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import callara.client.android.library.controller.UserController;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

public class EditGenderActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    private ImageView mBoyCheckBox;
    private ImageView mGirlCheckBox;

    // 1 = boy, 2 = girl
    private int mGender = 0;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, EditGenderActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gender);

        mBoyCheckBox = (ImageView) findViewById(R.id.gender_boy_cb);
        mGirlCheckBox = (ImageView) findViewById(R.id.gender_girl_cb);
        initTitleBar();

        findViewById(R.id.boy_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGender = 1;
                refreshAccountInfo(true);
                save();
            }
        });
        findViewById(R.id.girl_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGender = 2;
                refreshAccountInfo(false);
                save();
            }
        });

        // Both updates mGender and marks the current choice, so leaving without a tap saves the
        // gender the account already had.
        refreshAccountInfo(getLoginAccount().isBoy());
    }

    /**
     * The update is sent with a null listener and the screen closes without waiting for the
     * result.
     */
    private void save() {
        UserController.getInstance().updateGender(getLoginAccount(), mGender, null);
        finish();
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

    /**
     * Keeps mGender and the two check marks in step: the chosen side gets the highlight drawable,
     * and resource 0 removes the background from the other side.
     */
    private void refreshAccountInfo(boolean isBoy) {
        if (isBoy) {
            mGender = 1;
            mBoyCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
            mGirlCheckBox.setBackgroundResource(0);
        }
        else {
            mGender = 2;
            mBoyCheckBox.setBackgroundResource(0);
            mGirlCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saves only on the first back-key event, so holding the key does not send repeated
        // updates. super then handles the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            save();
        }
        return super.onKeyDown(keyCode, event);
    }

}
