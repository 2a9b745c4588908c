/*
 * Lets the user pick a breed and a gender and returns them to a caller that started this screen
 * with startActivityForResult. Tapping the breed row opens the breed chooser, whose PetBreedBean
 * result sets mBreedId and mBreedName. The three gender views work as a single-choice group
 * through sexViewOnClick. The title bar's right button puts breed name, breed id and gender into
 * the result intent under the public key constants and finishes with RESULT_OK. The back button
 * finishes without setting a result.
 */
package callara.client.android.petstar.ui.find.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

public class SquareNearPetFilterActivity extends PetstarActivity {
    /**
     * Request code for the breed chooser, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOICE_BREED = 0x3002;

    /**
     * 性别   0 保密 1 男  2 女
     */
    private static final int GANDER_OTHER = 0;
    private static final int GANDER_BOY = 1;
    private static final int GANDER_GIRL = 2;

    /**
     * Extra keys for the result; the list screen reads the id and gender under the same strings.
     */
    public static final String BREED_NAME = "breed_name";
    public static final String BREED_ID = "breed_id";
    public static final String GENDER_TYPE = "gender_type";

    /**
     * Does nothing when context is null; the caller receives the result under requestCode.
     */
    public static void launch(Activity context, int requestCode) {
        if (context != null) {
            Intent intent = new Intent(context, SquareNearPetFilterActivity.class);
            context.startActivityForResult(intent, requestCode);
        }
    }

    private TitleBar mTitleBar;

    private TextView mSexboyView;
    private TextView mSexGrilView;
    private TextView mSexOtherView;
    private TextView mBreedNameView;

    private String mBreedName;
    private long mBreedId;
    /**
     * -1 means no gender chosen yet. It is returned unchanged, and the list screen turns negative
     * values into 0.
     */
    private int mGender = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square_near_pet_fillter);

        initTitleBar();

        mSexboyView = (TextView)findViewById(R.id.sex_boy);
        mSexGrilView = (TextView)findViewById(R.id.sex_girl);
        mSexOtherView = (TextView)findViewById(R.id.sex_other);
        mBreedNameView = (TextView)findViewById(R.id.breed_name);

        findViewById(R.id.breed_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NearPetFilterChoiceRaceActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });

        mSexboyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexViewOnClick(mSexboyView,mSexGrilView,mSexOtherView,GANDER_BOY);
            }
        });
        mSexGrilView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexViewOnClick(mSexGrilView,mSexOtherView,mSexboyView,GANDER_GIRL);
            }
        });
        mSexOtherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexViewOnClick(mSexOtherView,mSexboyView,mSexGrilView,GANDER_OTHER);
            }
        });

    }

    /**
     * Highlights the tapped view and resets the other two, so the order of the two other arguments
     * does not matter. Tapping the current choice again changes nothing, and a choice cannot be
     * cleared. For example, tapping girl then boy sets mGender to 2, then 1.
     */
    private void sexViewOnClick(TextView viewClick, TextView viewOther1, TextView viewOther2,int gander) {
        if (mGender != gander) {
            mGender=gander;
            viewClick.setTextColor(getResources().getColor(R.color.ffffff));
            viewClick.setBackgroundResource(R.drawable.corners_507daf_bg);
            viewOther1.setTextColor(getResources().getColor(R.color.black));
            viewOther1.setBackgroundResource(R.drawable.corners_white_background);
            viewOther2.setTextColor(getResources().getColor(R.color.black));
            viewOther2.setBackgroundResource(R.drawable.corners_white_background);
        }
    }




    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("筛选");
        mTitleBar.setRightView("确定");
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever has been chosen, so confirming with nothing picked returns breed
                // id 0, a null breed name and gender -1.
                Intent data = new Intent();
                data.putExtra(BREED_NAME, mBreedName);
                data.putExtra(BREED_ID, mBreedId);
                data.putExtra(GENDER_TYPE, mGender);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_BREED) {
            if (resultCode == Activity.RESULT_OK) {
                // The chooser returns a PetBreedBean under "result". Its name is shown on screen,
                // and its id and name are kept for the confirm button.
                PetBreedBean tag = (PetBreedBean) data.getSerializableExtra("result");
                mBreedNameView.setText(tag.name);
                mBreedId=tag.id;
                mBreedName=tag.name;

            }
        }
    }
}
