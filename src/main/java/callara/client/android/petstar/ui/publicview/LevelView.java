/*
 * Text view styled as a small centred white label on a rounded background, set up the same way by
 * both constructors, showing a level as "Lv." plus the number.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import callara.client.android.petstar.R;
import callara.client.android.utils.android.ScreenUtils;

/**
 * User level badge, e.g. "Lv.3", next to a nickname.
 */
public class LevelView extends TextView {

	public LevelView(Context context) {
		super(context);
		init(context);
	}

	public LevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setGravity(Gravity.CENTER);
		setTextSize(10);
		setTextColor(Color.WHITE);
		setBackgroundResource(R.drawable.corners_level_bg);
		setPadding(ScreenUtils.dp2px(context, 4), 0, ScreenUtils.dp2px(context, 4), 0);
		// Starts at level 0, so the badge reads "Lv.0" until setLevel is called.
		setLevel(0);
	}

	public void setLevel(int level) {
		setText("Lv." + level);
	}
}
