/*
 * Reads its limits and preselected Uri strings from the arguments in onViewCreated, then fills the
 * grid from the photo query as each result arrives. Taps run through selectImage, which changes
 * mResultList and tells the host activity, cast to Callback in onAttach. The same list also drives
 * the checkmarks in getView. A camera shot writes into mTmpFile, which onActivityResult reports.
 * The photo query is tied to the view and cancelled in onDestroyView.
 */
package me.nereo.multiimageselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Image;
import callara.client.android.library.entity.ImageFolder;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.android.IntentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.R;

/**
 * 图片选择网格
 * The device's images (BusinessControllers.getAllPhoto, folder by folder as its parts arrive) in a
 * grid of three columns, after a first cell that opens the camera. In single mode a tap picks the
 * image; in multi mode a tap toggles its check, up to the maximum count. Every choice is reported to the host activity as a file Uri through Callback.
 */
public class MultiImageSelectorFragment extends Fragment {

    /** 最大图片选择次数，int类型 */
    private static final String EXTRA_SELECT_COUNT = "max_select_count";
    /** 图片选择模式，MultiImageSelectorActivity.MODE_SINGLE 或 MODE_MULTI */
    private static final String EXTRA_SELECT_MODE = "select_count_mode";
    /** 默认选择集合，Uri 字符串 */
    private static final String EXTRA_DEFAULT_SELECTED_LIST = "default_result";

    /**
     * Request code sent with the capture intent and matched in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 100;

    /**
     * 选择结果回调
     */
    public interface Callback {
        /**
         * Only called in single mode; nothing is stored in mResultList.
         */
        void onSingleImageSelected(Uri uri);

        /**
         * Multi mode, after the Uri string is added to mResultList.
         */
        void onImageSelected(Uri uri);

        /**
         * Multi mode, after the Uri string is removed from mResultList.
         */
        void onImageUnselected(Uri uri);

        /**
         * Called only when the camera returns RESULT_OK, with the file that was handed to the
         * capture intent.
         */
        void onCameraShot(Uri uri);
    }

    // Uri strings of the checked images
    private final ArrayList<String> mResultList = new ArrayList<String>();
    private final ImageGridAdapter mImageAdapter = new ImageGridAdapter();
    private Callback mCallback;
    /**
     * Read from the arguments; a missing key gives 0, and then in multi mode every new pick only
     * shows the limit toast.
     */
    private int mMaxCount;
    private int mMode;
    /**
     * One third of the screen width in pixels, for example 1080 → 360. It is used as the cell
     * height and as the decode size.
     */
    private int mItemSize;
    /**
     * File the camera is asked to write into. It is kept until onActivityResult reports it.
     */
    private File mTmpFile;
    private Controller mGetAllPhotoController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Callback, or this cast throws when the fragment is
        // attached.
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.multi_image_selector_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMaxCount = getArguments().getInt(EXTRA_SELECT_COUNT);
        mMode = getArguments().getInt(EXTRA_SELECT_MODE);
        ArrayList<String> defaultList = getArguments().getStringArrayList(EXTRA_DEFAULT_SELECTED_LIST);
        // Cleared first so that a recreated view does not add the defaults twice.
        mResultList.clear();
        if (defaultList != null) {
            mResultList.addAll(defaultList);
        }
        mItemSize = getResources().getDisplayMetrics().widthPixels / 3;

        GridView gridView = (GridView) view.findViewById(R.id.grid);
        gridView.setAdapter(mImageAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the camera cell; any other position maps to the adapter's path at
                // position - 1.
                if (position == 0) {
                    showCameraAction();
                } else {
                    selectImage(Uri.fromFile(new File(mImageAdapter.getItem(position))));
                }
            }
        });
        // Each onComplete appends its folders' paths here, and the adapter gets a fresh copy. The
        // adapter's list is therefore never the one the listener keeps growing.
        final List<String> images = new ArrayList<String>();
        mGetAllPhotoController = BusinessControllers.getInstance().getAllPhoto(AccountManager.getInstance().getLoginAccount(),
                new Listener<List<ImageFolder>>() {
            @Override
            public void onComplete(Controller controller, List<ImageFolder> folders, Object... otherResults) {
                for (ImageFolder folder : folders) {
                    for (Image image : folder.images) {
                        images.add(image.path);
                    }
                }
                mImageAdapter.setData(new ArrayList<String>(images));
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the query started in onViewCreated so that its results stop arriving for a view
        // that is gone.
        mGetAllPhotoController.cancelController();
    }

    private void showCameraAction() {
        // Named after the current time in milliseconds inside the app's image temp directory, and
        // its absolute path goes into the capture intent.
        mTmpFile = new File(BaseApplication.app.getImageTmpDir(), System.currentTimeMillis() + ".jpg");
        startActivityForResult(IntentUtils.photoCapture(mTmpFile.getAbsolutePath()), REQUEST_CAMERA);
    }

    private void selectImage(Uri uri) {
        // In multi mode the check for an existing pick comes before the limit check. So with a
        // maximum of 9 and 9 picked, tapping a picked image still unchecks it, while tapping a new
        // one only shows the toast.
        if (mMode == MultiImageSelectorActivity.MODE_SINGLE) {
            mCallback.onSingleImageSelected(uri);
        } else if (mResultList.contains(uri.toString())) {
            mResultList.remove(uri.toString());
            mCallback.onImageUnselected(uri);
        } else if (mResultList.size() >= mMaxCount) {
            ToastUtils.show(getActivity(), "最多选择" + mMaxCount + "张图片");
        } else {
            mResultList.add(uri.toString());
            mCallback.onImageSelected(uri);
        }
        // Redraws the grid so the checkmarks follow mResultList.
        mImageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera reports nothing, and mTmpFile must have been set by showCameraAction.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && mTmpFile != null) {
            mCallback.onCameraShot(Uri.fromFile(mTmpFile));
        }
    }

    /**
     * Position 0 is the camera cell; position n is the image path at n - 1.
     */
    private class ImageGridAdapter extends BaseAdapter {

        private List<String> mImages = new ArrayList<String>();

        public void setData(List<String> images) {
            mImages = images;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One extra cell for the camera, so an empty image list still shows the camera cell.
            return mImages.size() + 1;
        }

        @Override
        public String getItem(int position) {
            return position == 0 ? null : mImages.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled camera cell from being passed in as an image cell,
            // and the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            if (position == 0) {
                // The camera cell is built in code once and reused as is when it is recycled.
                if (convertView == null) {
                    TextView cameraView = new TextView(context);
                    cameraView.setText("拍摄照片");
                    cameraView.setGravity(Gravity.CENTER);
                    cameraView.setTextColor(Color.WHITE);
                    cameraView.setBackgroundColor(Color.DKGRAY);
                    cameraView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemSize));
                    convertView = cameraView;
                }
                return convertView;
            }

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.multi_image_selector_item, parent, false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemSize));
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Built with Uri.fromFile like in selectImage, so uri.toString() matches the strings
            // kept in mResultList.
            Uri uri = Uri.fromFile(new File(getItem(position)));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(new ResizeOptions(mItemSize, mItemSize))
                    .build();
            holder.image.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(holder.image.getController())
                    .build());
            // Checkmarks appear only in multi mode and only for Uris found in mResultList.
            holder.checkmark.setVisibility(mMode == MultiImageSelectorActivity.MODE_MULTI
                    && mResultList.contains(uri.toString()) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /**
     * Stored as the cell's tag so that recycled cells skip the findViewById lookups.
     */
    private static class ViewHolder {
        final SimpleDraweeView image;
        final View checkmark;

        ViewHolder(View view) {
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            checkmark = view.findViewById(R.id.checkmark);
        }
    }
}
