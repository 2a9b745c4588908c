/*
 * Shows a loading, no-data or load-failed panel in place of a content view. LoadingView is a
 * ViewSwitcher whose first child is an InnerView added by init, and whose second child, normally
 * the content declared inside it in a layout, makes it switch straight to that content. Each
 * set...Visible(boolean) method first sets up a panel inside the InnerView, then calls showNext
 * only when the displayed child differs from the requested state. Taps on the failure text reach
 * the registered OnLoadingViewListener through a private click listener.
 */
package org.valtarex.loadingview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import callara.client.android.uilibrary.R;
import callara.client.android.uilibrary.utils.ViewUtils;

public class LoadingView extends ViewSwitcher {
	/**
	 * Inflates a layout holding three panels, each with its own text view, and puts an animation
	 * above the loading text. Each no-argument set...Visible method leaves exactly one of the
	 * three panels visible.
	 */
	public static class InnerView extends LinearLayout{
		private final AnimationDrawable animationDrawable;
		private final LinearLayout loadingView;
		private final LinearLayout noDataView;
		private final LinearLayout loadFailView;
		private final TextView loadingTextView;
		private final TextView noDataTextView;
		private final TextView loadFailTextView;

		public InnerView(Context context) {
			super(context);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			setOrientation(LinearLayout.HORIZONTAL);
			LayoutInflater.from(context).inflate(R.layout.loadingview_layout, this, true);
			// One animation is shared by all states: it is started only in setLoadingViewVisible
			// and stopped by the other states.
			animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_anim_drawable);
			loadingView = (LinearLayout) findViewById(R.id.loading_layout);
			noDataView = (LinearLayout) findViewById(R.id.no_data_layout);
			loadFailView = (LinearLayout) findViewById(R.id.load_fail_layout);
			loadingTextView = (TextView) findViewById(R.id.LoadingView_text);
			noDataTextView = (TextView) findViewById(R.id.no_data_text);
			loadFailTextView = (TextView) findViewById(R.id.load_fail_text);
			ViewUtils.setTopDrawable(loadingTextView, animationDrawable);
		}

		public void setLoadingViewVisible() {
			loadingView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			loadFailView.setVisibility(View.GONE);
			animationDrawable.start();
			loadingTextView.setVisibility(View.VISIBLE);
		}

		/**
		 * Values of zero or below count as no text, so the text is hidden and the animation
		 * stopped. A positive value is passed to setText as a string resource.
		 */
		public void setLoading(int stringResourceId) {
			if (stringResourceId <= 0){
				loadingTextView.setVisibility(View.GONE);
				animationDrawable.stop();
				loadingTextView.setVisibility(View.GONE);
			} else {
				loadingTextView.setText(stringResourceId);
				loadingTextView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * A null or empty string is treated like a non-positive id in the int overload.
		 */
		public void setLoading(String loadingText) {
			if (TextUtils.isEmpty(loadingText)){
				loadingTextView.setVisibility(View.GONE);
				animationDrawable.stop();
				loadingTextView.setVisibility(View.GONE);
			} else {
				loadingTextView.setText(loadingText);
				loadingTextView.setVisibility(View.VISIBLE);
			}
		}

		public void setNoDataViewVisible() {
			noDataView.setVisibility(View.VISIBLE);
			loadFailView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			animationDrawable.stop();
			loadingTextView.setVisibility(View.GONE);
		}

		/**
		 * Only sets the no-data text and leaves panel visibility alone, so setNoDataViewVisible()
		 * is still needed to show the panel.
		 */
		public void setNoDataViewVisible(String text) {
			if (TextUtils.isEmpty(text)){
				noDataTextView.setVisibility(View.GONE);
				animationDrawable.stop();
			} else {
				noDataTextView.setText(text);
				noDataTextView.setVisibility(View.VISIBLE);
			}
		}

		public void setNoDataViewVisible(int stringResourceId) {
			if (stringResourceId <= 0){
				noDataTextView.setVisibility(View.GONE);
				animationDrawable.stop();
				loadingTextView.setVisibility(View.GONE);
			} else {
				// Appends a fixed suffix to the resolved string, while the String overload shows
				// its text as given.
				noDataTextView.setText(getResources().getString(stringResourceId) + ", 请点击重试");
				noDataTextView.setVisibility(View.VISIBLE);
			}
		}

		public void setLoadFailViewVisible() {
			loadFailView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			noDataView.setVisibility(View.GONE);
			animationDrawable.stop();
			loadingTextView.setVisibility(View.GONE);
		}

		public void setLoadFailViewVisible(String text) {
			if (TextUtils.isEmpty(text)){
				loadFailTextView.setVisibility(View.GONE);
				animationDrawable.stop();
				loadingTextView.setVisibility(View.GONE);
			} else {
				// Appends the same fixed suffix, unlike the int overload and
				// setLoadFailViewVisibleNoTryAgain, which show the text unchanged.
				loadFailTextView.setText(text+ ", 请点击重试");
				loadFailTextView.setVisibility(View.VISIBLE);
			}
		}

		public void setLoadFailViewVisibleNoTryAgain(String text) {
			if (TextUtils.isEmpty(text)){
				loadFailTextView.setVisibility(View.GONE);
				animationDrawable.stop();
				loadingTextView.setVisibility(View.GONE);
			} else {
				loadFailTextView.setText(text);
				loadFailTextView.setVisibility(View.VISIBLE);
			}
		}

		public void setLoadFailViewVisible(int stringResourceId) {
			if (stringResourceId <= 0){
				loadFailTextView.setVisibility(View.GONE);
				animationDrawable.stop();
				loadingTextView.setVisibility(View.GONE);
			} else {
				loadFailTextView.setText(stringResourceId);
				loadFailTextView.setVisibility(View.VISIBLE);
			}
		}

		public void setLoadFailViewOnClickListener(View.OnClickListener listener) {
			loadFailTextView.setOnClickListener(listener);
		}
		
		/**
		 * Reports only panel visibility inside this view, not whether the switcher is currently
		 * displaying it.
		 */
		public boolean isLoading(){
			return loadingView.getVisibility() == View.VISIBLE;
		}
		
		public boolean isNoData(){
			return noDataView.getVisibility() == View.VISIBLE;
		}
		
		public boolean isLoadFail(){
			return loadFailView.getVisibility() == View.VISIBLE;
		}
	}
	
	public interface OnLoadingViewListener{
		public void onClickFailView();
	}
	
	private InnerView loadingView;
	private OnLoadingViewListener mOnLoadingViewListener;
	/**
	 * Field initializers run after the superclass constructor and before the constructor bodies
	 * call init, so this listener exists when init attaches it.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.load_fail_text) {
				if(mOnLoadingViewListener != null) {
					mOnLoadingViewListener.onClickFailView();
				}
			}
		}
	};
	
	public LoadingView(Context context) {
		super(context);
		init(null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// In the layout editor no inner view is created, so loadingView stays null there.
		if (!isInEditMode()) {
			loadingView = new InnerView(getContext());
			loadingView.setLoadFailViewOnClickListener(mOnClickListener);
			addView(loadingView);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Example: a LoadingView declared in XML with one content child. Init adds the inner view
		// as child 0, inflation adds the content as child 1, the count reaches 2, and
		// setLoading(false) switches to the content. A third child does not trigger this.
		if (getChildCount() == 2) {
			setLoading(false);
		}
	}

	public boolean isLoading(){
		// Both checks are needed because setLoading(false) hides the loading text but leaves the
		// loading panel itself visible inside the inner view.
		return getCurrentView() == loadingView && loadingView.isLoading();
	}
	
	public void setLoading(boolean state) {
		if(state) {
			loadingView.setLoadingViewVisible();
		} else{
			loadingView.setLoading("");
		}
		// With two children, showNext toggles between them. If the content is shown and state is
		// true, false != true, so the inner view is shown. If the inner view is already shown,
		// true != true is false and nothing changes.
		if ((getCurrentView() == loadingView) != state){
			showNext();
		}
	}

	public void setLoading(int stringResourceId) {
		// The text is set before the panel is shown. setLoadingViewVisible only changes visibility
		// and starts the animation, so it keeps this text.
		loadingView.setLoading(stringResourceId);
		setLoading(true);
	}

	public void setLoading(String loadingText) {
		loadingView.setLoading(loadingText);
		setLoading(true);
	}

	public void setNoDataVisible(boolean state) {
		if(state) {
			loadingView.setNoDataViewVisible();
		} else{
			loadingView.setNoDataViewVisible("");
		}
		if ((getCurrentView() == loadingView) != state){
			showNext();
		}
	}
	
	public void setNoDataVisible(int stringResourceId) {
		loadingView.setNoDataViewVisible(stringResourceId);
		setNoDataVisible(true);
	}

	public void setNoDataVisible(String loadingText) {
		loadingView.setNoDataViewVisible(loadingText);
		setNoDataVisible(true);
	}

	public void setLoadFailVisible(boolean state) {
		if(state) {
			loadingView.setLoadFailViewVisible();
		} else{
			loadingView.setLoadFailViewVisible("");
		}
		if ((getCurrentView() == loadingView) != state){
			showNext();
		}
	}
	
	public void setLoadFailVisible(int stringResourceId) {
		loadingView.setLoadFailViewVisible(stringResourceId);
		setLoadFailVisible(true);
	}
	
	public void setLoadFailVisible(String loadingText) {
		loadingView.setLoadFailViewVisible(loadingText);
		setLoadFailVisible(true);
	}

	public void gone() {
		// Changes only the inner view's own visibility, not which switcher child is displayed.
		loadingView.setVisibility(GONE);
	}
	
	public void visible() {
		loadingView.setVisibility(VISIBLE);
	}
	
	public void setLoadFailVisibleNoTryAgain(String loadingText) {
		loadingView.setLoadFailViewVisibleNoTryAgain(loadingText);
		// Passing true shows the failure panel without overwriting the text just set, because the
		// no-argument inner method only changes visibility.
		setLoadFailVisible(true);
	}
	
	public void setOnLoadingViewListener(OnLoadingViewListener listener) {
		// May be null, in which case taps on the failure text do nothing.
		mOnLoadingViewListener = listener;
	}
}
