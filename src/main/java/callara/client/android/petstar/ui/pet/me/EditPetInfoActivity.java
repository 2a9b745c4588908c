/*
 * Shows one pet's profile (avatar, name, gender, breed, birthday, food) and sends each row to the
 * place that edits it. Name and gender open their own screens. Breed and food are picked through
 * activities started for a result, the birthday through a day-picker window, and the avatar
 * through an image choice followed by an upload. Edits go through PetController with no callback.
 * Apart from the birthday text, which is set at once, the screen redraws when the common event bus
 * delivers a pet-info or pet-food change event for this pet. The activity registers on that bus in
 * onCreate and unregisters in both finish and onDestroy.
 */
package callara.client.android.petstar.ui.pet.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetFoodChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.pet.PetFoodListActivity;
import callara.client.android.petstar.ui.publicview.ChoiceDayWindow;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.android.ScreenUtils;

public class EditPetInfoActivity extends PetstarActivity {

    /**
     * Distinct request codes, matched in onActivityResult to tell the breed picker's result from
     * the food picker's.
     */
    private static final int REQUEST_CODE_PHOTO = 0X6000;
    private static final int REQUEST_CODE_CHOICE_BREED = 0X6001;
    private static final int REQUEST_CODE_CHOICE_FOOD = 0X6002;

    private TitleBar mTitleBar;
    /**
     * The pet being edited, read from the launch intent. It is replaced whenever an
     * AccountPetInfoChangeEvent leads to a same-id pet in the login account.
     */
    private PetBean mPetBean;
    /**
     * The pet's food as last known. It may be null, which leaves the food row blank, and it is
     * passed as the old value when a new food is chosen.
     */
    private PetFoodBean mPetFoodBean;

    private SimpleDraweeView mPetIcon;
    private TextView mNameTextView;
    private TextView mBreedTextView;
    private TextView mGenderTextView;
    private TextView mBirthdayTextView;
    private TextView mFoodTextView;

    /**
     * Created on the first birthday tap and reused afterwards, so its listener is attached only
     * once.
     */
    private ChoiceDayWindow mChoiceDayWindow;
    /**
     * The upload in flight, kept so that dismissing the progress dialog can cancel it. It is reset
     * to null after cancelling.
     */
    private Controller mLastController;

    private View mIconLayout;
    private View mNameLayout;
    private View mBreedLayout;
    private View mGenderLayout;
    private View mBirthdayLayout;
    private View mFoodLayout;

    /**
     * Birthday parts shown on screen and used to preset the day picker. They are set from the pet
     * in refreshPetInfo and overwritten by each picker choice.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;
    private MaterialDialog mMaterialDialog;

    /**
     * Does nothing when activity is null. Both beans travel as serializable extras under "pet" and
     * "food", and food may be null.
     */
    public static void launch(Activity activity, PetBean petBean, PetFoodBean foodBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditPetInfoActivity.class).putExtra("pet", petBean).putExtra("food", foodBean));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPetBean = (PetBean) getIntent().getSerializableExtra("pet");
        mPetFoodBean = (PetFoodBean) getIntent().getSerializableExtra("food");

        // Without a pet there is nothing to edit, so the activity closes before inflating any
        // layout. The methods below rely on mPetBean being non-null.
        if (mPetBean == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_edit_pet);

        initTitleBar();

        mPetIcon = (SimpleDraweeView) findViewById(R.id.icon);
        mNameTextView = (TextView) findViewById(R.id.name);
        // Limits the name text to the screen width less 120 dp.
        mNameTextView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 120));
        mGenderTextView = (TextView) findViewById(R.id.gender);
        mBreedTextView = (TextView) findViewById(R.id.breed);
        mBirthdayTextView = (TextView) findViewById(R.id.birthday);
        mFoodTextView = (TextView) findViewById(R.id.food);

        mIconLayout = findViewById(R.id.icon_layout);
        mNameLayout = findViewById(R.id.name_layout);
        mGenderLayout = findViewById(R.id.gender_layout);
        mBreedLayout = findViewById(R.id.breed_layout);
        mBirthdayLayout = findViewById(R.id.birthday_layout);
        mFoodLayout = findViewById(R.id.food_layout);

        // Fills the views before listeners are attached, which also seeds the birthday fields the
        // picker starts from.
        refreshPetInfo(mPetBean);
        refreshPetFoodInfo(mPetFoodBean);

        initListener();

        // A registration failure is swallowed, so the screen still opens but gets no live updates.
        try {
            EventBusUtil.getInstance().getCommonEventBus().register(this);
        } catch (Exception e) {
        }
    }

    private void initListener() {
        mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarActionMenu();
            }
        });
        // Tapping the image itself opens a full view of the current icon, while tapping the
        // surrounding row opens the avatar action menu.
        mPetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowImagesActivity.launch(getActivity(), mPetBean.icon);
            }
        });
        mNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPetNameActivity.launch(getActivity(), mPetBean);
            }
        });
        mGenderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditPetGenderActivity.launch(getActivity(), mPetBean);
            }
        });
        mBreedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });
        mBirthdayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChoiceDayWindow == null) {
                    mChoiceDayWindow = new ChoiceDayWindow(EditPetInfoActivity.this);
                    mChoiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                        @Override
                        public void onChoice(int year, int month, int day) {
                            // The picked date is stored, sent without a listener and shown at
                            // once. The string has no zero padding: 2015, 3 and 7 give "2015-3-7".
                            mCurrentYear = year;
                            mCurrentMonth = month;
                            mCurrentDay = day;

                            PetController.getInstance().updatePetBirthday(getLoginAccount(), mPetBean.id,
                                    mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay, null);
                            mBirthdayTextView.setText(mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay);
                        }
                    });
                }

                // Anchored to the title bar and preset with the last date, either the pet's stored
                // birthday or the previous choice.
                mChoiceDayWindow.show(mTitleBar, mCurrentYear, mCurrentMonth, mCurrentDay);
            }
        });
        mFoodLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing food needs the breed's raceId, so this row does nothing until a breed
                // is set.
                if (mPetBean.breed == null) {
                    return;
                }
                PetFoodListActivity.launchForChoice(getActivity(), mPetBean.breed.raceId, REQUEST_CODE_CHOICE_FOOD);
            }
        });
    }

    private void refreshPetInfo(PetBean petBean) {
        // Loads the 200-size variant of the icon URL.
        mPetIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS200PicUrl(petBean.icon)));
        mNameTextView.setText(petBean.name);
        // Any gender value other than 1 shows the second label.
        if (petBean.gender == 1) {
            mGenderTextView.setText("GG");
        } else {
            mGenderTextView.setText("MM");
        }
        // With no breed, the previous breed text stays in place.
        if (petBean.breed != null) {
            mBreedTextView.setText(petBean.breed.name);
        }

        // Splits the stored birthday through TimeUtils. It also resets the picker's preset fields,
        // so an event-driven refresh puts the picker back on the pet's stored birthday.
        long birthday = petBean.birthday;
        mCurrentYear = TimeUtils.getYear(birthday);
        mCurrentMonth = TimeUtils.getMonth(birthday);
        mCurrentDay = TimeUtils.getDay(birthday);
        mBirthdayTextView.setText(mCurrentYear + "-" + mCurrentMonth + "-" + mCurrentDay);
    }

    private void refreshPetFoodInfo(PetFoodBean petFoodBean) {
        // A null food clears the label instead of keeping an old name.
        if (petFoodBean == null) {
            mFoodTextView.setText("");
        } else {
            mFoodTextView.setText(petFoodBean.name);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("编辑");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Unregistering here as well as in onDestroy stops events as soon as the screen starts
     * closing. Each attempt swallows its own exception.
     */
    @Override
    public void finish() {
        super.finish();
        try {
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        } catch (Exception e) {
        }
    }

    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        // The event carries no pet, so the pet is looked up again by id in the login account's
        // list. If none matches, the screen keeps its old data.
        for (PetBean petBean : getLoginAccount().getPets()) {
            if (petBean.id == mPetBean.id) {
                mPetBean = petBean;
                refreshPetInfo(mPetBean);
                break;
            }
        }
    }

    public void onEventMainThread(AccountPetFoodChangeEvent event) {
        // Food events for other pets are ignored.
        if (event.petId == mPetBean.id) {
            mPetFoodBean = event.food;
            refreshPetFoodInfo(mPetFoodBean);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker, change nothing. The new breed
        // or food is read from the "result" extra and sent without a listener; the rows update
        // when a matching change event arrives.
        if (requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == Activity.RESULT_OK) {
            PetBreedBean breedBean = (PetBreedBean) data.getSerializableExtra("result");
            PetController.getInstance().updatePetBreed(getLoginAccount(), mPetBean.id, breedBean, null);
        } else if (requestCode == REQUEST_CODE_CHOICE_FOOD && resultCode == Activity.RESULT_OK) {
            PetFoodBean foodBean = (PetFoodBean) data.getSerializableExtra("result");
            // Passes the previously known food along with the newly chosen one.
            PetController.getInstance().updatePetFood(getLoginAccount(), mPetBean.id, mPetFoodBean, foodBean, null);
        }
    }

    @Override
    protected void onChoiceImage(final Uri photoUri) {
        // A null uri is ignored.
        if (photoUri != null) {
            // Uploads the local file at the uri's path. The controller is stored so that the
            // dialog can cancel it.
            mLastController = UploadController.getInstance().uploadFile(getLoginAccount(), 1, photoUri.getPath(), new Listener<String>() {
                @Override
                public void onStart(Controller controller) {
                    // The dismiss listener runs on every dismissal, including those in onComplete
                    // and onFail. Each time, it cancels any stored controller and clears it.
                    mMaterialDialog = new MaterialDialog.Builder(getContext())
                            .content("正在上传...")
                            .progress(true, 0)
                            .dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mLastController != null) {
                                        mLastController.cancelController();
                                        mLastController = null;
                                    }
                                }
                            })
                            .show();
                }

                @Override
                public void onComplete(Controller controller, String result, Object... objects) {
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                    // Hands both the local path and the upload's result string to updatePetIcon.
                    // The final photoUri is captured so that this callback can still read it.
                    PetController.getInstance().updatePetIcon(getLoginAccount(), mPetBean.id, photoUri.getPath(), result, null);
                }

                @Override
                public void onFail(Controller controller, ClientException e) {
                    // On failure nothing is sent to PetController, so the icon stays as it was.
                    ToastUtils.show(getContext(), "上传失败");
                    if (mMaterialDialog != null) {
                        mMaterialDialog.dismiss();
                    }
                }
            });
        }
    }
}
