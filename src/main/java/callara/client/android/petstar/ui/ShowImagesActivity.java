/*
 * Shows one or more images in a swipeable pager, one zoomable fragment per URI, with a page
 * counter in the title bar and a button that saves the current image to the system. The launchers
 * pass the URIs as a string array, plus options, in the intent. launchToEdit also starts the
 * screen for a result, hides the save button and adds a delete button. The URI list is the state
 * shared by the pager adapter, the title, the save and delete actions and finish. Every way out
 * goes through finish, which returns the remaining URIs, so an editing caller learns which images
 * were deleted.
 */
package callara.client.android.petstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.ClientFragment;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShowImagesActivity extends PetstarActivity {
    public static final String URIS = "uris";
    /**
     * Static rather than per-intent: each launcher sets it just before starting the activity and
     * onCreate reads it, so it reflects the latest launch made through these methods.
     */
    private static boolean mIsLaunchToEdit;
    /**
     * Parsed from the URIS extra in order. The adapter, the title, the save and delete actions and
     * finish all read this list, and delete removes from it.
     */
    private final List<Uri> mUriList = new ArrayList<>();
    private TitleBar mTitleBar;
    private ViewPager mViewPager;
    private ImageView mDownloadView;
    /**
     * Index into mUriList of the page on screen. It starts from the position extra and is kept in
     * step with the pager.
     */
    private int mCurrentPosition;
    private boolean isShowDelete;
    private ShowImagesAdapter mShowImagesAdapter;
    /**
     * When true, tapping an image closes the activity.
     */
    private boolean isClickImageBack;

    /**
     * Single image with no options.
     */
    public static void launch(Activity activity, String uri) {
        if (activity != null) {
            mIsLaunchToEdit = false;
            activity.startActivity(new Intent(activity, ShowImagesActivity.class)
                    .putExtra(URIS, new String[]{uri}));
        }
    }

    /**
     * Single image whose tap closes the viewer.
     */
    public static void launch(Activity activity, String uri, boolean isClickImageBack) {
        if (activity != null) {
            mIsLaunchToEdit = false;
            activity.startActivity(new Intent(activity, ShowImagesActivity.class)
                    .putExtra(URIS, new String[]{uri})
                    .putExtra("isClickImageBack", isClickImageBack));
        }
    }

    /**
     * Opens at the given index of uris.
     */
    public static void launchToPosition(Activity activity, String[] uris, int position) {
        if (activity != null) {
            mIsLaunchToEdit = false;
            activity.startActivity(new Intent(activity, ShowImagesActivity.class)
                    .putExtra(URIS, uris)
                    .putExtra("position", position));
        }
    }

    /**
     * The only launcher that sets the edit flag and showDelete and uses startActivityForResult.
     * The caller gets the remaining URIs back under URIS with RESULT_OK.
     */
    public static void launchToEdit(Activity activity, int requestCode, String[] uris, int position) {
        if (activity != null) {
            mIsLaunchToEdit = true;
            activity.startActivityForResult(new Intent(activity, ShowImagesActivity.class)
                    .putExtra(URIS, uris)
                    .putExtra("position", position)
                    .putExtra("showDelete", true), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.isClickImageBack = this.getIntent().getBooleanExtra("isClickImageBack", false);
        this.isShowDelete = this.getIntent().getBooleanExtra("showDelete", false);
        this.mCurrentPosition = this.getIntent().getIntExtra("position", 0);
        String[] mUris = this.getIntent().getStringArrayExtra(ShowImagesActivity.URIS);
        // A missing or empty array closes the screen right away, before any layout is set. finish
        // then returns an empty array as the result.
        if (mUris == null || mUris.length == 0) {
            this.finish();
        } else {
            this.setContentView(R.layout.activity_show_image);
            this.mViewPager = (ViewPager) this.findViewById(R.id.viewPager);
            this.mDownloadView = (ImageView) this.findViewById(R.id.download);
            // In edit mode the save button is hidden.
            if (ShowImagesActivity.mIsLaunchToEdit) {
                this.mDownloadView.setVisibility(View.GONE);
            }
            // The title bar must be set up before refreshTitleBarTitle runs below.
            this.initTitleBar();
            for (String uri : mUris) {
                this.mUriList.add(UriUtils.parseUri(uri));
            }
            this.mShowImagesAdapter = new ShowImagesAdapter(this.getSupportFragmentManager());
            this.mViewPager.setAdapter(this.mShowImagesAdapter);
            this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    ShowImagesActivity.this.mCurrentPosition = position;
                    ShowImagesActivity.this.refreshTitleBarTitle();
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            this.mDownloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the image on screen. http URIs are saved from their URL and file URIs
                    // from their local file, and a toast shows the saved path on success. For any
                    // other scheme the tap does nothing.
                    Uri uri = ShowImagesActivity.this.mUriList.get(ShowImagesActivity.this.mCurrentPosition);
                    if ("http".equals(uri.getScheme())) {
                        BusinessControllers.getInstance().savePicToSystem(ShowImagesActivity.this.getLoginAccount(),
                                ShowImagesActivity.this.getActivity(), uri.toString(), new Listener<Uri>() {
                                    @Override
                                    public void onComplete(Controller controller, Uri result, Object... otherResults) {
                                        ToastUtils.show(ShowImagesActivity.this.getContext(), "已保存图片到:" + result.getPath());
                                    }
                                });
                    } else if ("file".equals(uri.getScheme())) {
                        BusinessControllers.getInstance().savePicToSystem(ShowImagesActivity.this.getLoginAccount(),
                                ShowImagesActivity.this.getActivity(), new File(uri.getPath()), new Listener<Uri>() {
                                    @Override
                                    public void onComplete(Controller controller, Uri result, Object... otherResults) {
                                        ToastUtils.show(ShowImagesActivity.this.getContext(), "已保存图片到:" + result.getPath());
                                    }
                                });
                    }
                }
            });
            // Sets the title, then moves the pager to the start position. From then on
            // onPageSelected keeps both in step.
            this.refreshTitleBarTitle();
            this.mViewPager.setCurrentItem(this.mCurrentPosition);
        }
    }

    @Override
    public void finish() {
        // Rebuilds the string array from the current list, so deletions made here are reflected.
        // For example, three URIs with one deleted return two.
        String[] uris = new String[this.mUriList.size()];
        for (int i = 0; i < this.mUriList.size(); i++) {
            uris[i] = this.mUriList.get(i).toString();
        }
        // RESULT_OK is set on every finish. That includes the back key, the title bar button, a
        // tap on an image and the close after the last delete.
        this.setResult(Activity.RESULT_OK, new Intent().putExtra(ShowImagesActivity.URIS, uris));
        super.finish();
    }

    private void refreshTitleBarTitle() {
        // One image gets a fixed title. More show a 1-based counter, so position 2 of 5 shows 3/5.
        if (this.mUriList.size() == 1) {
            this.mTitleBar.setTitleView("查看图片");
        } else {
            this.mTitleBar.setTitleView((this.mCurrentPosition + 1) + "/" + this.mUriList.size());
        }
    }

    private void initTitleBar() {
        this.mTitleBar = (TitleBar) this.findViewById(R.id.titleBar);
        this.mTitleBar.setLeftViewIsBack();
        this.mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowImagesActivity.this.finish();
            }
        });
        if (this.isShowDelete) {
            this.mTitleBar.setRightView("删除");
            this.mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the image on screen, then clamps the position if the last item was
                    // removed. For example, deleting index 2 of 3 leaves 2 items and moves to
                    // index 1.
                    if (ShowImagesActivity.this.mUriList.size() > 0) {
                        ShowImagesActivity.this.mUriList.remove(ShowImagesActivity.this.mCurrentPosition);
                        if (ShowImagesActivity.this.mCurrentPosition >= ShowImagesActivity.this.mUriList.size()) {
                            ShowImagesActivity.this.mCurrentPosition = ShowImagesActivity.this.mUriList.size() - 1;
                        }
                        // A new adapter is set so the pager drops its cached pages and rebuilds
                        // them from the shortened list before moving to the clamped position.
                        ShowImagesActivity.this.mViewPager.setAdapter(new ShowImagesAdapter(ShowImagesActivity.this.getSupportFragmentManager()));
                        ShowImagesActivity.this.mViewPager.setCurrentItem(ShowImagesActivity.this.mCurrentPosition);
                        ShowImagesActivity.this.refreshTitleBarTitle();
                        // Deleting the last image closes the screen and returns an empty array.
                        if (ShowImagesActivity.this.mUriList.isEmpty()) {
                            ShowImagesActivity.this.finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean value;
        // Back always closes through finish, so the result is set whichever page is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            value = true;
        } else {
            value = super.onKeyDown(keyCode, event);
        }
        return value;
    }

    /**
     * Pages are built from mUriList on demand, and its size is the page count.
     */
    public class ShowImagesAdapter extends FragmentStatePagerAdapter {
        public ShowImagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return ShowImagesActivity.this.mUriList.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its URI and the tap-to-close flag.
            return SubsamplingScaleImageViewFragment.newInstance(ShowImagesActivity.this.mUriList
                    .get(position), ShowImagesActivity.this.isClickImageBack);
        }
    }

    /**
     * Shows one image in a zoomable view. http images are downloaded first with a progress bar,
     * while file images are shown straight from their path.
     */
    public static class SubsamplingScaleImageViewFragment extends ClientFragment {
        private View mProgressbar;
        private Uri mUri;
        private SubsamplingScaleImageView mSubsamplingScaleImageView;
        private boolean isClickImageBack;

        /**
         * The values are kept in the arguments bundle so the fragment can be recreated from it.
         */
        public static SubsamplingScaleImageViewFragment newInstance(Uri uri, boolean isClickImageBack) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("data", uri);
            bundle.putBoolean("isClickImageBack", isClickImageBack);
            SubsamplingScaleImageViewFragment fragment = new SubsamplingScaleImageViewFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with no parent, so layout params from the container are not applied.
            return inflater.inflate(R.layout.fragment_image_detail, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.mProgressbar = view.findViewById(R.id.progressbar);
            this.mSubsamplingScaleImageView = (SubsamplingScaleImageView) view.findViewById(R.id.subsamplingScaleImageView);
            this.isClickImageBack = this.getArguments().getBoolean("isClickImageBack");
            // The tap listener goes on the fragment's root view.
            if (this.isClickImageBack) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getActivity can be null once the fragment is detached, so it is checked
                        // before finish.
                        if (SubsamplingScaleImageViewFragment.this.getActivity() != null) {
                            SubsamplingScaleImageViewFragment.this.getActivity().finish();
                        }
                    }
                });

            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            this.mUri = (Uri) this.getArguments().getParcelable("data");
            // Only the http and file schemes are handled, and any other scheme leaves the view
            // empty.
            if ("http".equals(this.mUri.getScheme())) {
                BusinessControllers.getInstance().downloadPic(this.getLoginAccount(), this.mUri.toString(), new Listener<File>() {
                    @Override
                    public void onStart(Controller controller) {
                        SubsamplingScaleImageViewFragment.this.mProgressbar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete(Controller controller, File result, Object... otherResults) {
                        // The downloaded file is wrapped as a file URI for the image view.
                        Uri uri = new Uri.Builder().scheme("file").path(result.getPath()).build();
                        SubsamplingScaleImageViewFragment.this.mSubsamplingScaleImageView.setImage(ImageSource.uri(uri));
                        SubsamplingScaleImageViewFragment.this.mProgressbar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFail(Controller controller, ClientException error) {
                        // A failed download hides the progress bar and leaves the image empty.
                        SubsamplingScaleImageViewFragment.this.mProgressbar.setVisibility(View.GONE);
                    }
                });
            } else if ("file".equals(this.mUri.getScheme())) {
                this.mSubsamplingScaleImageView.setImage(ImageSource.uri(this.mUri.getPath()));
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Frees the view's image when the page's view is destroyed. Any exception from this is
            // ignored.
            try {
                this.mSubsamplingScaleImageView.recycle();
            } catch (Exception e) {
            }
        }
    }

}
