/*
 * Shows a hub screen with a back-enabled title bar and tappable sections. Tapping the rank section
 * opens SquareShareRankActivity, and tapping the near-pet section opens SquareNearPetActivity.
 * launch starts the screen only from a non-null activity.
 */
package callara.client.android.petstar.ui.find.square;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.title.TitleBar;

public class SquareActivity extends PetstarActivity {

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SquareActivity.class);
            activity.startActivity(intent);
        }
    }

    private TitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square);

        initTitleBar();

        // Each section layout is found by id in activity_square and gets its own click listener.
        findViewById(R.id.rank_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SquareShareRankActivity.launch(SquareActivity.this);
            }
        });
        findViewById(R.id.near_pet_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SquareNearPetActivity.launch(SquareActivity.this);
            }
        });
        findViewById(R.id.city_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }

        });
    }

    /**
     * Sets the fixed title and makes the left back view close this screen.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("广场");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
