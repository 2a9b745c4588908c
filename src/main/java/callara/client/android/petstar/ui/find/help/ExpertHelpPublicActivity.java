/*
 * Collects the form and keeps the chosen pictures as local file paths in mImagePaths. The pictures
 * show in three fixed thumbnail slots next to an add button. mImagePaths is the one list that
 * refreshImages, the image viewer round trip and uploadImages all read: a picture picked through
 * the base class is appended to it, and the viewer's result replaces it. Publishing first
 * validates the type, title and content. It then chains uploadImages calls, each upload's
 * completion starting the next, and publishHelp finally sends the collected URLs. isPublishing
 * blocks a second publish until a failure clears it; on success the activity finishes.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.IdBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks a question: a type (医疗/养护/训练/其它), a title, the text and up to three pictures. The
 * pictures are uploaded one after another, then the post is published; the help lists learn of
 * it through ExpertHelpPublicCompleteEvent.
 */
public class ExpertHelpPublicActivity extends PetstarActivity {

    /**
     * Matches the three thumbnail views; onChoiceImage stops adding at this count, and
     * refreshImages hides the add button when it is reached.
     */
    private static final int MAX_IMAGES = 3;
    /**
     * Request code that identifies the image viewer's result in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT_IMAGES = 0x150;
    /**
     * The index is the question type sent to the server. Slot 0 holds a placeholder 0 so that
     * types 1-4 index directly, e.g. type 3 checks R.id.type_training.
     */
    private static final int[] TYPE_BUTTON_IDS = {0, R.id.type_medical, R.id.type_conservation, R.id.type_training, R.id.type_other};

    private TitleBar mTitleBar;
    private RadioGroup mTypeGroup;
    private EditText mTitleEdit;
    private EditText mContentEdit;
    private SimpleDraweeView[] mImageViews;
    private View mAddImageView;

    private final List<String> mImagePaths = new ArrayList<>();
    /**
     * Set when publishing starts and cleared only by onPublishFail; on success the activity
     * finishes instead.
     */
    private boolean isPublishing;

    public static void launch(Activity activity) {
        // Type 0 leaves every type button unchecked.
        launch(activity, 0);
    }

    /**
     * type 1-4 preselects the question type; 0 leaves it to the user.
     */
    public static void launch(Activity activity, int type) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ExpertHelpPublicActivity.class).putExtra("type", type));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expert_help_public);
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("发求助");
        mTitleBar.setRightView("发布");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

        mTypeGroup = (RadioGroup) findViewById(R.id.type_group);
        // Values outside 1-4, such as 0 or 5, check nothing, so publish will ask for a type.
        int type = getIntent().getIntExtra("type", 0);
        if (type > 0 && type < TYPE_BUTTON_IDS.length) {
            mTypeGroup.check(TYPE_BUTTON_IDS[type]);
        }
        mTitleEdit = (EditText) findViewById(R.id.title_edit);
        mContentEdit = (EditText) findViewById(R.id.content_edit);
        mImageViews = new SimpleDraweeView[] {
                (SimpleDraweeView) findViewById(R.id.img_1),
                (SimpleDraweeView) findViewById(R.id.img_2),
                (SimpleDraweeView) findViewById(R.id.img_3)
        };
        for (int i = 0; i < mImageViews.length; i++) {
            // Each view captures its own index so the viewer opens at the tapped picture.
            final int position = i;
            mImageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Paths are turned into file URIs for the viewer; onActivityResult turns the
                    // returned URIs back into paths with getPath.
                    String[] uris = new String[mImagePaths.size()];
                    for (int j = 0; j < uris.length; j++) {
                        uris[j] = Uri.fromFile(new File(mImagePaths.get(j))).toString();
                    }
                    ShowImagesActivity.launchToEdit(getActivity(), REQUEST_CODE_EDIT_IMAGES, uris, position);
                }
            });
        }
        mAddImageView = findViewById(R.id.add_image);
        mAddImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the base class's picture menu opens.
                KeyBoardUtils.hideSoftInput(getActivity());
                showChoiceImageActionMenu();
            }
        });
        // The list starts empty here, so the first pass hides all three slots and shows the add
        // button.
        refreshImages();
    }

    @Override
    protected void onChoiceImage(Uri photoUri) {
        // Ignores a URI without a path and any picture past the third, so the list never grows
        // beyond MAX_IMAGES.
        if (photoUri.getPath() != null && mImagePaths.size() < MAX_IMAGES) {
            mImagePaths.add(photoUri.getPath());
            refreshImages();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image viewer returns the pictures left after the user deleted some.
        if (requestCode == REQUEST_CODE_EDIT_IMAGES && resultCode == RESULT_OK && data != null) {
            String[] uris = data.getStringArrayExtra(ShowImagesActivity.URIS);
            if (uris != null) {
                // The returned set replaces the whole list, in the viewer's order, so deleted
                // pictures drop out before the next upload.
                mImagePaths.clear();
                for (String uri : uris) {
                    mImagePaths.add(Uri.parse(uri).getPath());
                }
                refreshImages();
            }
        }
    }

    /**
     * Slot i shows picture i and slots past the list size are hidden; e.g. with two pictures,
     * img_1 and img_2 are shown, img_3 is gone and the add button stays.
     */
    private void refreshImages() {
        for (int i = 0; i < mImageViews.length; i++) {
            if (i < mImagePaths.size()) {
                mImageViews[i].setVisibility(View.VISIBLE);
                mImageViews[i].setImageURI(Uri.fromFile(new File(mImagePaths.get(i))));
            } else {
                mImageViews[i].setVisibility(View.GONE);
            }
        }
        mAddImageView.setVisibility(mImagePaths.size() < MAX_IMAGES ? View.VISIBLE : View.GONE);
    }

    private void publish() {
        if (isPublishing) {
            return;
        }
        // Maps the checked button back to its index; with nothing checked the id matches no entry
        // from 1 up, so type stays 0.
        int type = 0;
        for (int i = 1; i < TYPE_BUTTON_IDS.length; i++) {
            if (mTypeGroup.getCheckedRadioButtonId() == TYPE_BUTTON_IDS[i]) {
                type = i;
            }
        }
        String title = mTitleEdit.getText().toString().trim();
        String content = mContentEdit.getText().toString().trim();
        // Fields are checked in order and only the first one missing is reported.
        if (type == 0) {
            ToastUtils.show(getContext(), "请选择求助类型");
        } else if (TextUtils.isEmpty(title)) {
            ToastUtils.show(getContext(), "请输入标题");
        } else if (TextUtils.isEmpty(content)) {
            ToastUtils.show(getContext(), "请输入求助内容");
        } else {
            isPublishing = true;
            mTitleBar.setProgressWheelVisible(true);
            KeyBoardUtils.hideSoftInput(getActivity());
            // Starts the chain with an empty URL list; with no pictures, the first call publishes
            // at once.
            uploadImages(type, title, content, new ArrayList<String>());
        }
    }

    /**
     * Uploads the picture after those already in urls, and publishes once all are uploaded.
     */
    private void uploadImages(final int type, final String title, final String content, final List<String> urls) {
        // urls.size() is both the number of uploads done and the index of the next picture. With
        // two pictures: size 0 uploads path 0, size 1 uploads path 1, size 2 publishes.
        if (urls.size() >= mImagePaths.size()) {
            publishHelp(type, title, content, urls);
            return;
        }
        // The same list is passed down the chain and each URL is appended as its upload completes,
        // so the URLs keep the order of the pictures.
        UploadController.getInstance().uploadFile(getLoginAccount(), 1, mImagePaths.get(urls.size()), new Listener<String>() {
            @Override
            public void onComplete(Controller controller, String result, Object... otherResults) {
                urls.add(result);
                uploadImages(type, title, content, urls);
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                // Any upload failure ends the chain with the generic image-upload error rather
                // than the one passed in, and clears isPublishing so a retry starts again from the
                // first picture.
                onPublishFail(ClientException.getImageUploadFailException());
            }
        });
    }

    private void publishHelp(int type, String title, String content, List<String> urls) {
        FindHelpController.getInstance().publicHelp(getLoginAccount(), type, title, content, urls, new Listener<IdBean>() {
            @Override
            public void onComplete(Controller controller, IdBean result, Object... otherResults) {
                // isPublishing is left set because finish closes the screen.
                mTitleBar.setProgressWheelVisible(false);
                ToastUtils.show(getContext(), "发布成功");
                finish();
            }

            @Override
            public void onFail(Controller controller, ClientException error) {
                onPublishFail(error);
            }
        });
    }

    /**
     * Failure path shared by picture uploads and the publish request: unlocks publishing, stops
     * the spinner and shows the error text.
     */
    private void onPublishFail(ClientException error) {
        isPublishing = false;
        mTitleBar.setProgressWheelVisible(false);
        ToastUtils.show(getContext(), error.getDetail());
    }
}
