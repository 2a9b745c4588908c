/*
 * Lets the user pick one album image and decodes a QR code from it. The picker opens on first
 * start and again from the button, and the inherited onChoiceImage callback decodes on a
 * background queue. onDecode then handles the text on the main thread. A result naming a user with
 * a numeric uid opens that user's space and closes this screen; any other text is shown in the
 * result view.
 */
package callara.client.android.petstar.ui.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.qrcode.utils.QrcodeUtils;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.android.BitmapUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.io.File;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

/**
 * 扫一扫: reads a QR code from a picture chosen in the album (no live camera scanning here).
 * A user's QR code (see WebUrlConfig.getShareQrcodeUrl) opens that user's space; any other code is shown as text.
 */
public class CaptureActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private TextView mResultView;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, CaptureActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_capture);
        initTitleBar();
        mResultView = (TextView) findViewById(R.id.qrcode_result);
        findViewById(R.id.choice_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceImage();
            }
        });
        // Only on a fresh start, so a recreated screen does not reopen the picker by itself.
        if (savedInstanceState == null) {
            choiceImage();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("扫一扫");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void choiceImage() {
        MultiImageSelectorActivity.launchSingleForResult(getActivity(), false, REQUEST_CODE_PICKER_SINGLE);
    }

    @Override
    protected void onChoiceImage(final Uri photoUri) {
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Decoded with sampling near 1024 by 1024 pixels, off the main thread; a file that
                // cannot be decoded gives a null bitmap and so a null result.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(new File(photoUri.getPath()), 1024, 1024);
                final String result = bitmap == null ? null : QrcodeUtils.decodeQrcode(bitmap);
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the main thread because onDecode touches views and starts
                        // activities.
                        onDecode(result);
                    }
                });
            }
        });
    }

    private void onDecode(String result) {
        // The screen may have closed while the background decode ran.
        if (isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(result)) {
            ToastUtils.show(getActivity(), "未发现二维码");
            return;
        }
        Uri uri = Uri.parse(result);
        // getQueryParameter works only on hierarchical URIs, so an opaque string such as
        // "text:abc" gets no uid instead of an exception.
        String uid = uri.isHierarchical() ? uri.getQueryParameter("uid") : null;
        // E.g. a result containing "/download/qrcode.do?uid=123" opens space 123; uid "12a" or no
        // uid falls through to showing the text.
        if (result.contains("/download/qrcode.do") && !TextUtils.isEmpty(uid) && TextUtils.isDigitsOnly(uid)) {
            OtherSpaceActivity.launch(getActivity(), Long.parseLong(uid), null);
            finish();
        } else {
            mResultView.setText(result);
        }
    }
}
