/*
 * Inflates a small view holding a content line and a signed count, then shows it as a short,
 * centered toast on the activity ActivitiesHelper reports as topmost. When there is no such
 * activity, nothing is shown.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import callara.client.android.petstar.R;
import callara.client.android.utils.android.ActivitiesHelper;

public class AddCoinToast {

    private Activity mActivity;
    private TextView mContentView;
    private TextView mCountView;

    public void show(String content, int count) {
        mActivity = ActivitiesHelper.getInstance().getTopActivity();
        if (mActivity != null) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.view_add_coin_toast, null);
            mContentView = (TextView) view.findViewById(R.id.content);
            mCountView = (TextView) view.findViewById(R.id.count);
            mContentView.setText(content);
            // Zero and positive counts get an explicit plus, so 5 shows as +5 and 0 as +0, while
            // negatives already carry their minus sign.
            if(count >=0) {
                mCountView.setText("+"+count);
            } else {
                mCountView.setText(count+"");
            }
            Toast toast = new Toast(mActivity);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);
            toast.show();
        }
    }
}
