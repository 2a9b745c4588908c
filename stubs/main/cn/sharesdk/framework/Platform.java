// Stand-in for ShareSDK's Platform (vendor SDK, not served by any registry): a plain stand-in with
// no network behind it. Every action answers at once, on the calling thread, through the
// registered PlatformActionListener; a completed action leaves the platform signed in with an
// account made from its name (see PlatformDb).
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    /**
     * For tests: how the next action answers (then it is back to ANSWER_COMPLETE).
     */
    public static final int ANSWER_COMPLETE = 0;
    public static final int ANSWER_ERROR = 1;
    public static final int ANSWER_CANCEL = 2;
    private static int sNextAnswer = ANSWER_COMPLETE;

    public static synchronized void answerNextActionWith(int answer) {
        sNextAnswer = answer;
    }

    public static class ShareParams {
        private final HashMap<String, Object> mParams = new HashMap<>();

        public void setText(String text) {
            mParams.put("text", text);
        }

        public void setTitle(String title) {
            mParams.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            mParams.put("titleUrl", titleUrl);
        }

        public void setImagePath(String imagePath) {
            mParams.put("imagePath", imagePath);
        }

        public void setImageUrl(String imageUrl) {
            mParams.put("imageUrl", imageUrl);
        }

        public void setSite(String site) {
            mParams.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            mParams.put("siteUrl", siteUrl);
        }

        public void setUrl(String url) {
            mParams.put("url", url);
        }

        public void setShareType(int shareType) {
            mParams.put("shareType", shareType);
        }
    }

    private final String mName;
    private final PlatformDb mDb = new PlatformDb();
    private PlatformActionListener mListener;

    Platform(String name) {
        mName = name;
    }

    public PlatformDb getDb() {
        return mDb;
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Always true in this stub; ShareSDK checks that the platform's client app is installed.
     */
    public boolean isClientValid() {
        return true;
    }

    public boolean isAuthValid() {
        return mDb.getToken() != null;
    }

    public void removeAccount() {
        mDb.clear();
    }

    public void removeAccount(boolean removeCookie) {
        mDb.clear();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void authorize() {
        answer(ACTION_AUTHORIZING);
    }

    /**
     * The permissions are ignored here; ShareSDK asks for them when authorizing.
     */
    public void authorize(String[] permissions) {
        answer(ACTION_AUTHORIZING);
    }

    /**
     * Signs in first if needed, as the SDK does; the profile is then in getDb().
     */
    public void showUser(String account) {
        answer(ACTION_USER_INFOR);
    }

    /**
     * The parameters go nowhere.
     */
    public void share(ShareParams params) {
        answer(ACTION_SHARE);
    }

    private void answer(int action) {
        int answer;
        synchronized (Platform.class) {
            answer = sNextAnswer;
            sNextAnswer = ANSWER_COMPLETE;
        }
        if (answer == ANSWER_COMPLETE) {
            mDb.signIn(mName);
        }
        PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        if (answer == ANSWER_ERROR) {
            listener.onError(this, action, new Exception(mName + ": action " + action + " failed"));
        } else if (answer == ANSWER_CANCEL) {
            listener.onCancel(this, action);
        } else {
            listener.onComplete(this, action, new HashMap<String, Object>());
        }
    }
}
