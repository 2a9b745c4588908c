/*
 * Hosts the day-rank list for one point in time. launch passes the time as an intent extra, and
 * onCreate reads it back, titles the bar with it and places a DayRankFragment built from the same
 * time into the ranks frame.
 */
package callara.client.android.petstar.ui.find.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import callara.client.android.petstar.R;
import callara.client.android.uilibrary.ClientActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.TimeUtils;

public class DayRankActivity extends ClientActivity {

    private static final String TIME = "time";

    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;
    private long mTime;

    /**
     * Does nothing when activity is null, so callers need no check of their own.
     */
    public static void launch(Activity activity, long time) {
        if(activity != null) {
            Intent intent = new Intent(activity, DayRankActivity.class);
            intent.putExtra(TIME, time);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_square_day_rank_list);
        mLayoutInflater = LayoutInflater.from(this);
        // -1 is the fallback when the extra is absent, so a launch without a time, or with a
        // negative one, closes the screen at once and builds no title or fragment.
        mTime = getIntent().getLongExtra(TIME, -1);
        if(mTime < 0) {
            finish();
        }else {
            initTitleBar();

            // After recreation the fragment manager restores the fragment it already holds, so
            // adding it only on a first creation avoids a second copy stacked in the frame.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.ranks_framelayout, DayRankFragment.newInstance(mTime)).commit();
            }
        }

    }

    private void initTitleBar() {

        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(TimeUtils.timeFormatSquareRank(mTime));
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
