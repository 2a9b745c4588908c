/*
 * Lets the user decorate one photo with a GPU filter, stickers and speech bubbles, then saves the
 * result and either returns it to the caller or hands it to a share screen. The image arrives
 * either as a Uri extra or, matched by a long key, as a sticky CreateImageEvent on the common
 * event bus. Tool fragments call back into the activity. Stickers and bubbles are added to a
 * square layout and kept in two lists, so only one of them is focused at a time. On "next", an
 * unchanged image is passed on directly; otherwise the overlay is snapshotted and merged with the
 * filtered capture in a queued runnable, written as a JPEG, and delivered, with a share screen's
 * OK result forwarded back.
 */
package callara.client.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.ui.share.SharePublicActivity;
import callara.client.android.photo.event.CreateImageEvent;
import callara.client.android.photo.fragment.BubblesFragment;
import callara.client.android.photo.fragment.FiltersFragment;
import callara.client.android.photo.fragment.PrettifyToolsFragment;
import callara.client.android.photo.fragment.StickersFragment;
import callara.client.android.photo.view.other.InputBarView;
import callara.client.android.photo.view.singlefinger.StickerView;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.ClientApplication;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.SquareLayout;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.android.BitmapUtils;
import callara.client.android.utils.android.ScreenUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import yourpet.client.android.R;

/**
 * Every editing callback from the tool fragments and from each sticker lands in this one class, so
 * it alone owns the sticker lists and the current filter.
 */
public class PhotoPrettifyActivity extends ClientActivity implements
		PrettifyToolsFragment.PrettifyToolsFragmentListener, StickersFragment.StickersFragmentListener,
		FiltersFragment.FiltersFragmentListener, BubblesFragment.BubblesFragmentListener, StickerView.OnStickerListener {
	/**
	 * Only results carrying this request code are forwarded in onActivityResult.
	 */
	private static final int REQUEST_CODE_SHARE = 36967;

	/**
	 * Set only when launched with a "data" extra; when null, the image must come through the event
	 * bus instead.
	 */
	private Uri mBitmapUri;
	/**
	 * Stays null until a filter is chosen. saveImage reads null, together with empty sticker and
	 * bubble lists, as "image unchanged".
	 */
	private GPUImageFilter mCurrentFilter;
	
	/**
	 * Private copy of the event's bitmap that this activity owns and recycles in finish.
	 */
	private Bitmap mBitmap;
	/**
	 * Is -1 when there is no "eventKey" extra, and is compared with CreateImageEvent.eventKey.
	 */
	private long mBitmapKey;

	private GPUImageView mImageView;
	private SquareLayout mSquareLayout;
	private InputBarView mInputBarView;

	private TitleBar mTitleBar;

	private StickersFragment mStickersFragment;
	private FiltersFragment mFiltersFragment;
	private BubblesFragment mBubblesFragment;

	private MaterialDialog mMaterialDialog;

	/**
	 * Pixel height given to the tool content panels, fixed once in onCreate and passed to each
	 * panel fragment.
	 */
	private int mToolsContentHeight;
	private ArrayList<StickerView> mStickerViews = new ArrayList<StickerView>();// 普通贴图集合
	private ArrayList<StickerView> mBubbleViews = new ArrayList<StickerView>();// 台词贴图

	private boolean isHighScreenMode;// 是否是超大屏幕

	/**
	 * The editor waits for a sticky CreateImageEvent with the same key. On success the result
	 * intent's data is the saved file's Uri.
	 */
	public static void launchForResult(Activity activity, long eventKey,
			int requestCode) {
		Intent intent = new Intent(activity, PhotoPrettifyActivity.class)
				.putExtra("eventKey", eventKey);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void launchForResult(Activity activity, Uri uri,
			int requestCode) {
		Intent intent = new Intent(activity, PhotoPrettifyActivity.class)
				.putExtra("data", uri);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The share variants add action "share", so saveImage launches SharePublicActivity instead of
	 * returning; jumpToNew is passed through to it unchanged.
	 */
	public static void launchToShareForResult(Activity activity,
			long eventKey, int requestCode, boolean jumpToNew) {
		Intent intent = new Intent(activity, PhotoPrettifyActivity.class)
				.putExtra("eventKey", eventKey)
				.putExtra("action", "share")
				.putExtra("jumpToNew", jumpToNew);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void launchToShareForResult(Activity activity, Uri uri,
			int requestCode, boolean jumpToNew) {
		Intent intent = new Intent(activity, PhotoPrettifyActivity.class)
				.putExtra("data", uri)
				.putExtra("action", "share")
				.putExtra("jumpToNew", jumpToNew);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mBitmapUri = (Uri) getIntent().getParcelableExtra("data");
		mBitmapKey = getIntent().getLongExtra("eventKey", -1);
		// With neither a key nor a Uri there is no image to edit, so the screen closes before any
		// layout is inflated.
		if (mBitmapKey < 0 && mBitmapUri == null) {
			finish();
			return;
		}

		float width = getResources().getDisplayMetrics().widthPixels;
		float height = getResources().getDisplayMetrics().heightPixels;
		// The photo area is a width-by-width square, so whatever remains below the title bar goes
		// to the tools. Example: on a 1080x1920 screen with a 144 px title bar this gives 696 px.
		// If 153dp is 459 px, then 696 >= 459 picks the high-screen layout, and the content height
		// becomes 696 minus height_48.
		float toolsHeight = height - width
				- TitleBar.getTitleBarHeight(getContext());
		float bubbleHeight = ScreenUtils.dp2px(getContext(), 153.0F);
		if (toolsHeight < bubbleHeight) {
			isHighScreenMode = false;
			setContentView(R.layout.activity_prettify_photo_low_screen);
			mToolsContentHeight = (int) toolsHeight;
		} else {
			isHighScreenMode = true;
			setContentView(R.layout.activity_prettify_photo_high_screen);
			mToolsContentHeight = (int) (toolsHeight - getResources().getDimensionPixelOffset(
					R.dimen.height_48));
		}

		// The mask is shown only while the input method is up; tapping it closes the input bar.
		findViewById(R.id.input_mask).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mInputBarView.hideAll();
					}
				});

		mSquareLayout = (SquareLayout) findViewById(R.id.squareLayout);
		mInputBarView = (InputBarView) findViewById(R.id.inputbar);

		mInputBarView.setInputBarListener(new InputBarView.InputBarListener() {
			@Override
			public void onShowInputMethod() {
				findViewById(R.id.input_mask).setVisibility(View.VISIBLE);
			}

			@Override
			public void onHideInputMethod() {
				findViewById(R.id.input_mask).setVisibility(View.GONE);
			}
		});
		// Tapping the square outside any sticker clears focus from every sticker and bubble.
		mSquareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChoiceStickerView(null);
			}
		});
		// The image view must be found before eventImage sets the image, and the tools fragment
		// needs mToolsContentHeight, which is computed above.
		initImageView();
		eventImage();
		initTitleBarWH();
		initPrettifyToolsFragmentWH();
		// In high-screen mode the filters panel opens at once. In low-screen mode no panel shows
		// until a tool is clicked.
		if(isHighScreenMode){
			onClickFilters();
		}
	}

	private void initImageView() {
		mImageView = (GPUImageView) findViewById(R.id.imageView);
	}

	private void eventImage() {
		if (mBitmapUri == null) {
			// Sticky registration also delivers an event posted before this activity existed;
			// finish unregisters it.
			EventBusUtil.getInstance().getCommonEventBus().registerSticky(this);
		} else {
			mImageView.setImage(mBitmapUri);
		}
	}
	
	/**
	 * Invoked by the event bus on a background thread. Events with another key are ignored, and a
	 * null or recycled bitmap closes the editor. The bitmap is cloned and the event's bitmap
	 * recycled, so afterwards only this activity holds the image.
	 */
	public void onEventBackgroundThread(CreateImageEvent event) {
		if (event.eventKey == mBitmapKey) {
			if (event.bitmap == null || event.bitmap.isRecycled()) {
				finish();
			} else {
				mBitmap = BitmapUtils.cloneBitmap(event.bitmap);
				event.bitmap.recycle();
				
				mImageView.setImage(mBitmap);

				System.gc();
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		if (mImageView != null){
			mImageView.onPause();
			if (mImageView.getGPUImage() != null) {
				mImageView.getGPUImage().deleteImage();
			}
		}
		if(mBitmap!= null){
			mBitmap.recycle();
			mBitmap= null;
		}
		
		System.gc();
		EventBusUtil.getInstance().getCommonEventBus().unregister(this);
	}

	/** 初始化标题栏 */
	private void initTitleBarWH() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleViewIsGone();
		// The right-hand "下一步" button starts saving.
		mTitleBar.setRightView("下一步");
		mTitleBar.setRightViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMobclickAgentEvent("beautify_next");
				saveImage();
			}
		});
		mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** 初始化菜单 */
	private void initPrettifyToolsFragmentWH() {
		// In low-screen mode the tool bar fills the whole remaining height. In high-screen mode it
		// is a height_48 strip, and the content panel below gets mToolsContentHeight.
		if(!isHighScreenMode){
			ViewGroup.LayoutParams lp = findViewById(R.id.prettify_tools_fragment).getLayoutParams();
			lp.height = mToolsContentHeight;
			findViewById(R.id.prettify_tools_fragment).setLayoutParams(lp);
		}else{
			ViewGroup.LayoutParams lp = findViewById(R.id.prettify_tools_fragment).getLayoutParams();
			lp.height = (int) getResources().getDimensionPixelOffset(R.dimen.height_48);
			findViewById(R.id.prettify_tools_fragment).setLayoutParams(lp);
		}
		
		PrettifyToolsFragment prettifyToolsFragment = PrettifyToolsFragment
				.newInstance(isHighScreenMode);
		prettifyToolsFragment.setPrettifyToolsFragmentListener(this);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.prettify_tools_fragment, prettifyToolsFragment)
				.commit();
	}

	/** 切换成滤镜 */
	private void switchFiltersToolFragment() {
		// Each panel fragment is created once and cached. Later clicks only swap it back into the
		// shared content container.
		if (mFiltersFragment == null) {
			mFiltersFragment = FiltersFragment.newInstance(
					mToolsContentHeight, isHighScreenMode);
			mFiltersFragment.setFiltersFragmentListener(this);
		}

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.prettify_tools_content_fragment, mFiltersFragment)
				.commit();
	}

	/** 切换成贴图 */
	private void switchStickersToolFragment() {
		if (mStickersFragment == null) {
			mStickersFragment = StickersFragment.newInstance(
					mToolsContentHeight, isHighScreenMode);
			mStickersFragment.setStickersFragmentListener(this);
		}

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.prettify_tools_content_fragment, mStickersFragment)
				.commit();
	}

	/** 切换成泡泡 */
	private void switchBubblesToolFragment() {
		if (mBubblesFragment == null) {
			mBubblesFragment = BubblesFragment.newInstance(mToolsContentHeight,
					isHighScreenMode);
			mBubblesFragment.setBubblesFragmentListener(this);
		}

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.prettify_tools_content_fragment, mBubblesFragment)
				.commit();
	}

	/** 滤镜的点击事件 */
	@Override
	public void onClickFilters() {
		switchFiltersToolFragment();
		setMobclickAgentEvent("beautify_filter");
	}

	/** 贴图的点击事件 */
	@Override
	public void onClickStickers() {
		switchStickersToolFragment();
		setMobclickAgentEvent("beautify_paster");
	}

	/** 泡泡的点击事件 */
	@Override
	public void onClickBubbles() {
		switchBubblesToolFragment();
		setMobclickAgentEvent("beautify_bubble");
	}

	/**
	 * Tags have no action in this activity.
	 */
	@Override
	public void onClickTags() {
	}

	@Override
	public void onChoiceSticker(StickerView stickerView) {
		stickerView.setOnStickerListener(this);
		mSquareLayout.addView(stickerView);
		mStickerViews.add(stickerView);
		onChoiceStickerView(stickerView);
	}

	@Override
	public void onClose(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().remove(fragment)
				.commit();
	}

	@Override
	public void onChoiseFilter(GPUImageFilter gpuImageFilter) {
		mCurrentFilter = gpuImageFilter;
		if (gpuImageFilter == null) {
			mCurrentFilter = new GPUImageFilter();
		} else {
			mCurrentFilter = gpuImageFilter;
		}

		mImageView.setFilter(mCurrentFilter);
	}

	@Override
	public void onChoiceBubble(StickerView stickerView) {
		stickerView.setOnStickerListener(this);
		mSquareLayout.addView(stickerView);
		mBubbleViews.add(stickerView);
		onChoiceStickerView(stickerView);
	}

	/**
	 * Focuses stickerView and unfocuses every other view in both lists; passing null unfocuses all
	 * of them.
	 */
	public void onChoiceStickerView(StickerView stickerView) {
		if (stickerView != null) {
			stickerView.setFocusable(true);
		}
		for (StickerView choiceStickerView : mStickerViews) {
			if (choiceStickerView != stickerView) {
				choiceStickerView.setFocusable(false);
			}
		}
		for (StickerView choiceStickerView : mBubbleViews) {
			if (choiceStickerView != stickerView) {
				choiceStickerView.setFocusable(false);
			}
		}
	}

	@Override
	public void onTouch(StickerView stickerView) {
		// bringToFront moves the touched sticker to the top of the square layout's drawing order.
		onChoiceStickerView(stickerView);
		stickerView.bringToFront();
	}

	@Override
	public void onDelete(StickerView stickerView) {
		// The view is removed only if one of the two lists holds it.
		if (mStickerViews.contains(stickerView)) {
			mSquareLayout.removeView(stickerView);
			mStickerViews.remove(stickerView);
		} else if (mBubbleViews.contains(stickerView)) {
			mSquareLayout.removeView(stickerView);
			mBubbleViews.remove(stickerView);
		}
		
		// Each remaining StickerView child is chosen in turn, so the last one in child order ends
		// up focused. Example: with A, B and C, deleting B chooses A and then C, which leaves C
		// focused.
		int count = mSquareLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mSquareLayout.getChildAt(i);
			if (view != null && view instanceof StickerView) {
				onChoiceStickerView((StickerView) view);
			}
		}
	}

	@Override
	public void onInput(StickerView stickerView) {
		mInputBarView.showInput(stickerView);
	}

	/**
	 * Unchanged images skip composition. A Uri source is passed on as is, while an event bitmap is
	 * first written to a file through savePicToFile behind a progress dialog.
	 */
	private void saveImage() {

		if (mCurrentFilter == null && mStickerViews.isEmpty()
				&& mBubbleViews.isEmpty()) {
			if (mBitmapUri != null) {
				if (isShareAction()) {
					SharePublicActivity
							.launchForResult(
									getActivity(),
									mBitmapUri,
									REQUEST_CODE_SHARE,
									getIntent().getBooleanExtra("jumpToNew",
											false));
				} else {
					setResult(Activity.RESULT_OK,
							new Intent().setData(mBitmapUri));
					finish();
				}
			} else if (mBitmap != null) {
				BusinessControllers.getInstance().savePicToFile(getLoginAccount(), mBitmap, new Listener<File>() {
					@Override
					public void onStart(Controller controller) {
						mMaterialDialog = new MaterialDialog.Builder(getContext())
								.content("正在处理,请稍候...").cancelable(false)
								.progress(true, 0)
								.show();
					}
					
					@Override
					public void onComplete(Controller controller, File result, Object... otherResults) {
						// The file is delivered only if the dialog from onStart exists.
						if (mMaterialDialog != null) {
							mMaterialDialog.dismiss();

							if(isShareAction()){
								SharePublicActivity.launchForResult(getActivity(),
										Uri.fromFile(result), REQUEST_CODE_SHARE, getIntent().getBooleanExtra("jumpToNew",
												false));
							}else{
								setResult(Activity.RESULT_OK,
										new Intent().setData(Uri.fromFile(result)));
								finish();
							}
						}
					}
					
					@Override
					public void onFail(Controller controller, ClientException error) {
						if (mMaterialDialog != null) {
							mMaterialDialog.dismiss();
						}
						ToastUtils.show(getContext(), "图片保存失败");
					}
				});
			}
		}else{
			mMaterialDialog = new MaterialDialog.Builder(getContext())
			.content("正在处理,请稍候...").cancelable(false)
			.progress(true, 0)
			.show();
			// Stickers are unfocused before the overlay is snapshotted.
			onChoiceStickerView(null);
			Bitmap foregroundBitmap = BitmapUtils.getViewBitmap(mSquareLayout);
			// The snapshot is taken on the calling thread. Capture, merge and write happen in
			// MyImageRunnable through the queue executor.
			AsyncQueueExecutor.getInstance().execute(new MyImageRunnable(foregroundBitmap));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK from the share screen becomes this activity's result and closes it. Any other
		// result leaves the editor open.
		if (requestCode == REQUEST_CODE_SHARE && resultCode == RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}
	
	/**
	 * Every bitmap this runnable receives or creates is recycled in finally, and the progress
	 * dialog is dismissed on the UI thread whether or not the save succeeded.
	 */
	private class MyImageRunnable implements Runnable {
		private Bitmap foreground;

		public MyImageRunnable(Bitmap bitmap) {
			foreground = bitmap;
		}

		@Override
		public void run() {
			Bitmap background = null, bitmap = null;
			try {
				// capture returns the image view's rendered content with the current filter, and
				// the overlay snapshot is then passed with it to toConformBitmap.
				background = mImageView.capture();
				bitmap = BitmapUtils.toConformBitmap(background, foreground);

				// Both sources are freed right after merging, before the file write. The matching
				// checks in finally handle the case where an exception came first.
				if (foreground != null && !foreground.isRecycled()) {
					foreground.recycle();
					foreground = null;
				}
				if (background != null && !background.isRecycled()) {
					background.recycle();
					background = null;
				}
				
				File savePath = getPhotoPath();

				BitmapUtils.saveBitmap(savePath, bitmap);

				if (isShareAction()) {
					SharePublicActivity
							.launchForResult(
									getActivity(),
									Uri.fromFile(savePath),
									REQUEST_CODE_SHARE,
									getIntent().getBooleanExtra("jumpToNew",
											false));
				} else {
					setResult(Activity.RESULT_OK,
							new Intent().setData(Uri.fromFile(savePath)));
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(getContext(), "合成图片失败");
					}
				});
			} finally {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mMaterialDialog != null) {
							mMaterialDialog.dismiss();
						}
					}
				});

				// The isRecycled checks keep a bitmap that was already freed from being recycled a
				// second time.
				if (foreground != null && !foreground.isRecycled()) {
					foreground.recycle();
					foreground = null;
				}
				if (background != null && !background.isRecycled()) {
					background.recycle();
				}
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}

				System.gc();
			}
		}

	}

	/**
	 * Saves go to the application's temporary image directory under the name <current millis>.jpg.
	 */
	private File getPhotoPath() {
		return new File(ClientApplication.app.getImageTmpDir(), getPhotoFilename());
	}

	private String getPhotoFilename() {
		return System.currentTimeMillis() + ".jpg";
	}

	/**
	 * True only when the "share" action extra is set, which only the launchToShareForResult
	 * overloads do.
	 */
	private boolean isShareAction() {
		return "share".equals(getIntent().getStringExtra("action"));
	}
}
