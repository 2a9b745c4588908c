/*
 * Hosts the image grid and collects the chosen image URIs as strings, returning them as a string
 * list under EXTRA_RESULT. The static launchers set the count, mode and flags. onCreate reads them
 * and passes count, mode and the current selection to the grid fragment, which reports picks
 * through the Callback methods. In multi mode picks build up in mResultList until the title bar's
 * right button returns them, while single picks and camera shots return at once. In share or
 * crop-and-prettify mode the image first goes through crop and then prettify, and the prettified
 * URI is returned.
 */
package me.nereo.multiimageselector;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.photo.PhotoPrettifyActivity;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;

import yourpet.client.android.R;

/**
 * 多图选择
 * Multi image selector
 */
public class MultiImageSelectorActivity extends ClientActivity implements MultiImageSelectorFragment.Callback{

    /**
     * Request codes for the crop and prettify screens, matched in onActivityResult to tell the two
     * results apart.
     */
    private static final int REQUEST_CODE_PHOTO_CROP = 3001;
    private static final int REQUEST_CODE_PHOTO_PRETTIFY= 3002;

    /** 最大图片选择次数，int类型 */
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    /** 图片选择模式，int类型 */
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    /** 默认选择集合 */
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

    /** 单选 */
    public static final int MODE_SINGLE = 0;
    /** 多选 */
    public static final int MODE_MULTI = 1;

    /** 返回 */
    public static final String EXTRA_RESULT = "select_result";

    // Result data set
    private final ArrayList<String> mResultList = new ArrayList<>();

    private TitleBar mTitleBar;

    private boolean isCropAndPrettify;
    private int mMaxSelectCount;
    private int mMode;

    /**
     * Single pick; with isCropAndPrettify true, the image goes through crop and prettify before it
     * is returned.
     */
    public static void launchSingleForResult(Activity activity, boolean isCropAndPrettify, int requestCode){
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class).putExtra("isCropAndPrettify", isCropAndPrettify);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Multi pick capped at three images; with the flag false and no share action, none of them is
     * cropped.
     */
    public static void launchMultiForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class).putExtra(
                "isCropAndPrettify", false);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 3);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Share flow: a single pick that is always cropped and prettified, with jumpToNew forwarded to
     * the share variant of the prettify screen.
     */
    public static void launchToShareForResult(Activity activity, int requestCode, boolean jumpToNew) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
        intent.putExtra("action", "share");
        intent.putExtra("jumpToNew", jumpToNew);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);

        initTitleBar();

        Intent intent = getIntent();
        isCropAndPrettify = intent.getBooleanExtra("isCropAndPrettify", false);
        // When the extras are missing, the picker falls back to nine images in multi mode.
        mMaxSelectCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
        mMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);

        // A preselected list is used only in multi mode, so in single mode the list starts empty.
        if(mMode == MODE_MULTI && intent.hasExtra(EXTRA_DEFAULT_SELECTED_LIST)) {
            ArrayList<String> resultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
            mResultList.clear();
            mResultList.addAll(resultList);
        }

        // These keys are what the grid fragment receives. The preselection travels under
        // "default_result", not under the intent's "default_list" key.
        Bundle bundle = new Bundle();
        bundle.putInt("max_select_count", mMaxSelectCount);
        bundle.putInt("select_count_mode", mMode);
        bundle.putStringArrayList("default_result", mResultList);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.image_grid, Fragment.instantiate(this, MultiImageSelectorFragment.class.getName(), bundle))
                .commit();

        // Called after initTitleBar because it writes to mTitleBar. With a non-empty preselected
        // list in multi mode, the Done button shows at once.
        refreshSubmitButtonStatus();
    }

    private void initTitleBar(){
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("选择图片");
        mTitleBar.setRightViewTextColor(getResources().getColor(R.color.vi));

        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns RESULT_CANCELED with no data and discards any selection.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing on an empty list. In share or crop mode only the first selected
                // image is cropped, and any others are left out of the result.
                if (mResultList != null && mResultList.size() > 0) {
                    if (isShareAction() || isCropAndPrettify) {
                        PhotoCropActivity.launchForResult(getActivity(), UriUtils.parseUri(mResultList.get(0)), REQUEST_CODE_PHOTO_CROP);
                    } else {
                        // 返回已选择的图片数据
                        Intent data = new Intent();
                        data.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, mResultList);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Done appears only in multi mode with at least one selection. In single mode it stays hidden
     * because single picks return on their own.
     */
    private void refreshSubmitButtonStatus() {
        if (mMode == MODE_MULTI) {
            if (mResultList == null || mResultList.size() == 0) {
                mTitleBar.setRightViewIsGone();
            } else {
                mTitleBar.setRightView("完成");
            }
        } else {
            mTitleBar.setRightViewIsGone();
        }
    }

    @Override
    public void onSingleImageSelected(Uri uri) {
        // A null URI is ignored and the activity stays open.
        if(uri != null){
            if (isShareAction() || isCropAndPrettify) {
                PhotoCropActivity.launchForResult(getActivity(), uri, REQUEST_CODE_PHOTO_CROP);
            } else {
                Intent data = new Intent();
                mResultList.add(uri.toString());
                data.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, mResultList);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onImageSelected(Uri uri) {
        if(uri != null){
            // URIs are stored as strings, so selecting the same image twice keeps one entry, and
            // unselecting removes it by string equality.
            if(!mResultList.contains(uri.toString())){
                mResultList.add(uri.toString());
            }
            refreshSubmitButtonStatus();
        }
    }

    @Override
    public void onImageUnselected(Uri uri) {
        if(uri != null){
            if(mResultList.contains(uri.toString())){
                mResultList.remove(uri.toString());
            }
            refreshSubmitButtonStatus();
        }
    }

    @Override
    public void onCameraShot(Uri uri) {
        // Same outcome as a single grid pick. Either the crop flow starts, or the shot is appended
        // and returned at once, even in multi mode, together with any earlier selections.
        if(uri != null){
            if (isShareAction() || isCropAndPrettify) {
                PhotoCropActivity.launchForResult(getActivity(), uri, REQUEST_CODE_PHOTO_CROP);
            } else {
                Intent data = new Intent();
                mResultList.add(uri.toString());
                data.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, mResultList);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Crop results without RESULT_OK or data are ignored, which leaves the picker open for
        // another choice.
        if (requestCode == REQUEST_CODE_PHOTO_CROP && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();

            // Share mode takes precedence over isCropAndPrettify here, matching the checks that
            // launched the crop.
            if(isShareAction()) {
                PhotoPrettifyActivity.launchToShareForResult(getActivity(), uri, REQUEST_CODE_PHOTO_PRETTIFY, getIntent().getBooleanExtra("jumpToNew", false));
            } else if (isCropAndPrettify) {
                PhotoPrettifyActivity.launchForResult(getActivity(), uri, REQUEST_CODE_PHOTO_PRETTIFY);
            }
        } else if (requestCode == REQUEST_CODE_PHOTO_PRETTIFY && resultCode == RESULT_OK && data != null) {
            // The prettified URI is appended and returned in the same intent the prettify screen
            // sent back, so its other extras also reach the caller.
            mResultList.add(data.getData().toString());
            data.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, mResultList);
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == REQUEST_CODE_PHOTO_PRETTIFY && resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Read from the launching intent on every call; a missing action yields false rather than
     * failing.
     */
    private boolean isShareAction() {
        String action = getIntent().getStringExtra("action");
        return "share".equals(action);
    }
}
