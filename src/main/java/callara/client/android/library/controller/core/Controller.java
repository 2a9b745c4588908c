package callara.client.android.library.controller.core;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.HttpProtocolFactory;

import java.util.UUID;

/**
 * Handle of one request: the account, the listener and the call parameters. The tag names the
 * request's HTTP calls, so cancelling the controller also cancels them.
 */
public class Controller {

    private final Account mAccount;
    private final Listener<?> mListener;
    private final Object[] mParams;
    /**
     * Random for each controller, so cancelRequest(mTag) reaches only this controller's calls.
     */
    private final String mTag = UUID.randomUUID().toString();
    /**
     * Start of the MIN_CALL_COMPLETE_TIME wait, taken at construction rather than when the request
     * starts.
     */
    private final long mCreateTime = System.currentTimeMillis();
    /**
     * volatile because it is set from any thread and read on both the async and main threads.
     */
    private volatile boolean isCancel;
    /**
     * Defaults to false, so results are held back unless this is set.
     */
    private boolean isCallCompleteNow;

    public Controller(Account account, Listener<?> listener, Object... params) {
        mAccount = account;
        mListener = listener;
        mParams = params;
    }

    public Account getAccount() {
        return mAccount;
    }

    public Listener<?> getListener() {
        return mListener;
    }

    public Object[] getParams() {
        return mParams;
    }

    public String getTag() {
        return mTag;
    }

    long getCreateTime() {
        return mCreateTime;
    }

    public boolean isCancel() {
        return isCancel;
    }

    /**
     * One-way: nothing resets isCancel. Hooks that have not run yet are dropped.
     */
    public void cancelController() {
        isCancel = true;
        HttpProtocolFactory.getInstance().cancelRequest(mTag);
    }

    boolean isCallCompleteNow() {
        return isCallCompleteNow;
    }

    /**
     * true: the result is handed over as soon as it is known. false (network requests): it is held
     * back until the request has run for at least BaseControllers.MIN_CALL_COMPLETE_TIME, so a
     * loading view never just flickers.
     */
    public void setCallCompleteNow(boolean callCompleteNow) {
        isCallCompleteNow = callCompleteNow;
    }
}
