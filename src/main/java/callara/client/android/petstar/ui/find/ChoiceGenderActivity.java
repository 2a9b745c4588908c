/*
 * Lets the user pick a gender and returns it to the caller as the activity result. launch passes
 * the current value and a pet flag as extras and starts the screen for a result. onCreate reads
 * them back, relabels the two options when the flag is set, and wires each option to set mGender
 * to 1 or 2 and then call save. save always returns RESULT_OK with mGender and finishes. Leaving
 * by the title back button or the back key therefore hands back the incoming value unchanged.
 */
package callara.client.android.petstar.ui.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

public class ChoiceGenderActivity extends PetstarActivity {

    /**
     * Extra key under which the caller reads the chosen int from the result Intent.
     */
    public static final String RESULT_GENDER = "result_gender";

    private TitleBar mTitleBar;

    private ImageView mBoyCheckBox, mGirlCheckBox;
    private TextView mBoyStrView, mGirlStrView;

    //性别，１：男，２：女，默认是０
    private int mGender = 0;

    public static void launch(Activity activity, int gender, int requestCode, boolean isPet) {
        if (activity != null) {
            Intent intent = new Intent(activity, ChoiceGenderActivity.class);
            intent.putExtra("gender", gender);
            intent.putExtra("isPet", isPet);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gender);
        // Defaults to 0 when the caller passed no gender extra, so backing out without a choice
        // returns 0.
        mGender = getIntent().getIntExtra("gender", 0);
        boolean isPet = getIntent().getBooleanExtra("isPet", false);
        mBoyCheckBox = (ImageView) findViewById(R.id.gender_boy_cb);
        mGirlCheckBox = (ImageView) findViewById(R.id.gender_girl_cb);
        mBoyStrView = (TextView) findViewById(R.id.boy_str);
        mGirlStrView = (TextView) findViewById(R.id.girl_str);
        initTitleBar();
        if (isPet) {
            mBoyStrView.setText("GG");
            mGirlStrView.setText("MM");
        }
        findViewById(R.id.boy_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mGender = 1;
                save();
            }
        });
        findViewById(R.id.girl_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mGender = 2;
                save();
            }
        });
    }


    /**
     * Always reports RESULT_OK, so the caller can't tell a cancel from a choice except by
     * comparing values.
     */
    private void save() {
        Intent intent = new Intent();
        intent.putExtra(RESULT_GENDER, mGender);
        setResult(RESULT_OK, intent);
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event saves, so holding the key doesn't call save again; the
        // event is still passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            save();
        }
        return super.onKeyDown(keyCode, event);
    }
}
