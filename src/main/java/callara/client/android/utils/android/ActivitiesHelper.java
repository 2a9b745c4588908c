/*
 * Keeps a synchronized list of Activities in the order they were added, and treats the last one as
 * the top. Callers must add and remove each Activity themselves. The closing methods only call
 * finish and leave the removal to those callers.
 */
package callara.client.android.utils.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录存活的 Activity（BaseActivity 在 onCreate/onDestroy 中 add/remove）
 */
public class ActivitiesHelper {
    private static ActivitiesHelper sInstance;

    /**
     * Holds strong references, so each Activity stays reachable until removeActivity is called.
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();

    private ActivitiesHelper() {
    }

    public static synchronized ActivitiesHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ActivitiesHelper();
        }
        return sInstance;
    }

    public synchronized void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    /**
     * 最后创建且仍存活的 Activity，没有时为 null
     */
    public synchronized Activity getTopActivity() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    /**
     * 关闭除 clazz 以外的所有 Activity
     */
    public synchronized void closeExcept(Class<?> clazz) {
        // Iterates over a copy, so a removeActivity call made during finish cannot disturb the
        // loop.
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            // The class comparison is exact, so instances of subclasses of clazz are closed as
            // well.
            if (activity.getClass() != clazz) {
                activity.finish();
            }
        }
    }

    /**
     * 关闭所有 clazz 的 Activity
     */
    public synchronized void closeTarget(Class<?> clazz) {
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            // Exact class match, so subclasses of clazz stay open.
            if (activity.getClass() == clazz) {
                activity.finish();
            }
        }
    }
}
