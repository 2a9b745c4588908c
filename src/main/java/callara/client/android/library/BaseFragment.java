/*
 * Base fragment for the app's screens. It gives subclasses the host activity's contexts and posts
 * work to the UI thread, either now or after a delay. It also records page start and end with
 * MobclickAgent on resume and pause, warms Fresco's image caches, and reads the logged-in Account
 * from AccountManager.
 */
package callara.client.android.library;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;
import com.umeng.analytics.MobclickAgent;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.utils.WeakHandler;

public class BaseFragment extends Fragment {
    public WeakHandler mHandler;

    /**
     * Returns the host activity, which is null while the fragment is not attached.
     */
    public Context getContext() {
        return getActivity();
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every subclass reports the same page name, and this start is paired with the end sent in
        // onPause.
        MobclickAgent.onPageStart("MainScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    protected void runOnUiThread(Runnable runnable) {
        try {
            // Any exception here is dropped and the runnable simply does not run. One example is
            // the NullPointerException when getActivity() is null after detach.
            getActivity().runOnUiThread(runnable);
        } catch (Exception e) {
        }
    }

    protected void runOnUiThread(Runnable runnable, long delay) {
        if (runnable != null) {
            if (mHandler == null) {
                mHandler = new WeakHandler();
            }
            try {
                mHandler.postDelayed(runnable, delay);
            } catch (Exception e) {
            }
        }
    }

    public final void prefetchToBitmapCache(String uriStr) {
        ImageRequest imageRequest = ImageRequest.fromUri(uriStr);
        // The bitmap prefetch fills the decoded in-memory cache, while prefetchToDiskCache below
        // only stores the encoded image on disk; neither passes a caller context.
        Fresco.getImagePipeline().prefetchToBitmapCache(imageRequest, null);
    }

    public final void prefetchToDiskCache(String uriStr) {
        ImageRequest imageRequest = ImageRequest.fromUri(uriStr);
        Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, null);
    }

    public Account getLoginAccount() {
        return AccountManager.getInstance().getLoginAccount();
    }
}
