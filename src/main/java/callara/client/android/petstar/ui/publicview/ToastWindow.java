/*
 * Shows a short message in a full-screen, focusable popup anchored below a given view. The message
 * slides down into place, and a tap anywhere on the root layout closes it. One PopupWindow is
 * built in the constructor and reused by every show call.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;

import callara.client.android.petstar.R;

public class ToastWindow {

    private Context mContext;
    private View mContentView;
    private TextView mMessageView;
    private PopupWindow mPopupWindow;

    public ToastWindow(Context context) {
        mContext = context;
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.toast_window, null);
        mMessageView = (TextView) mContentView.findViewById(R.id.toast_tip);
        // Fills the whole screen and takes focus, so touches reach the popup rather than the views
        // beneath it.
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mContentView.findViewById(R.id.pop_root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void show(View view,String msg) {
        mMessageView.setText(msg);
        mPopupWindow.showAsDropDown(view);
        // Starts the text height_25 pixels above its place and slides it to its normal position.
        ObjectAnimator.ofFloat(mMessageView, "translationY", -mContext.getResources().getDimensionPixelOffset(R.dimen.height_25), 0).start();
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }
}
