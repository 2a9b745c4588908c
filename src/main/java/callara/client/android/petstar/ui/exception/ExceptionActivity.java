/*
 * Screen that only shows the activity_exception layout. launch starts it from the given activity
 * and does nothing when that activity is null.
 */
package callara.client.android.petstar.ui.exception;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;

public class ExceptionActivity extends PetstarActivity{

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ExceptionActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception);
    }

}
