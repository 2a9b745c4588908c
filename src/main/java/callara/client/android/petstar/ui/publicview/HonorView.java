/*
 * TextView styled as a small grey badge that shows a like count with a tier icon on its left. init
 * applies padding, colour and background, then starts at zero likes. setHonor chooses one of eight
 * drawables from the range the count falls in, and always rewrites the text.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.android.ScreenUtils;

public class HonorView extends TextView {

	public HonorView(Context context) {
		super(context);
		init(context);
	}

	public HonorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HonorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		setGravity(Gravity.CENTER);
		setTextSize(14);
		setTextColor(Color.parseColor("#b5b5b5"));
		setBackgroundResource(R.drawable.corners_6a6a6a_bg_small);
		// Sets 6dp of horizontal and 2dp of vertical padding, converted to pixels for the device
		// density.
		setPadding(ScreenUtils.dp2px(context, 6), ScreenUtils.dp2px(context, 2), ScreenUtils.dp2px(context, 6), ScreenUtils.dp2px(context, 2));
		setCompoundDrawablePadding(ScreenUtils.dp2px(context, 4));
		setHonor(0);
	}
	
	/**
	 * Tiers use inclusive upper bounds, e.g. 1500 is past 1400 and gets honor_1401_4000. Counts
	 * below 1 set no icon, so an icon from an earlier call stays, while the text still shows the
	 * count.
	 */
	public void setHonor(int likes) {
		if (likes >= 1) {
			if (likes <= 200) {
				ViewUtils.setLeftDrawable(this, R.drawable.honor_1_200);
			} else if (likes <= 1400) {
				ViewUtils.setLeftDrawable(this, R.drawable.honor_201_1400);
			} else if (likes <= 4000) {
				ViewUtils.setLeftDrawable(this, R.drawable.honor_1401_4000);
			} else if (likes <= 8600) {
				ViewUtils.setLeftDrawable(this, R.drawable.honor_4001_8600);
			} else if (likes <= 15800) {
				ViewUtils.setLeftDrawable(this, R.drawable.honor_8601_15800);
			} else if (likes <= 26200) {
				ViewUtils.setLeftDrawable(this, R.drawable.honor_15801_26200);
			} else if (likes <= 40400) {
				ViewUtils.setLeftDrawable(this, R.drawable.honor_26201_40400);
			} else if (likes >= 40401) {
				ViewUtils.setLeftDrawable(this, R.drawable.honor_40401);
			}
		}
		setText(likes + "个赞");
	}
}
