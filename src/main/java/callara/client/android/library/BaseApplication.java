/*
 * Holds process-wide state and sets it up in onCreate: the static app reference, the hosts read
 * back from SharedPreferences, and an uncaught-exception hook placed in front of the previous
 * default handler. Small values (keyboard height, unread comment and like notices, installation
 * id) live in one settings file; the hosts live in another. Temporary directories are built under
 * the external cache when there is one. requestLocation gets one location fix, enriches it on a
 * background queue and posts the result as a sticky event.
 */
package callara.client.android.library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.MessagePushController;
import callara.client.android.library.controller.MobclickAgentEventControllers;
import callara.client.android.library.events.LocationChangeEvent;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationManager;
import callara.client.android.library.socket.bean.ReceiveUnReadMessageCountRequestBody;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.GsonUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Application base: the process-wide state (hosts from the login answer, channel id, server time
 * offset), the tmp directories, small preferences and the location request.
 */
public abstract class BaseApplication extends Application {

    /**
     * Assigned first in onCreate. Code that reads it, such as AccountManager when it opens its
     * preferences, needs onCreate to have run.
     */
    public static BaseApplication app;

    /** Base URL of the business API ("urls.business" of the login answer). */
    public static String HOST_BIZ;
    /** "host:port" of the message socket ("urls.session" of the login answer). */
    public static String HOST_SESSION;
    /** Channel number, set by the first activity. */
    public static int PACKAGE_ID;
    /** Local clock minus server clock, in ms. */
    public static long sysTimeDifference;

    /**
     * A separate preferences file that holds only host entries; refreshHost reads the keys "biz"
     * and "session" from it.
     */
    private static final String PREFERENCES_HOST = "Host";
    private static final String PREFERENCES_SETTING = "BaseApplication";
    private static final String KEY_SOFT_KEYBOARD_HEIGHT = "softKeyBoardHeight";
    private static final String KEY_UNREAD_COMMENT = "unReadComment";
    private static final String KEY_UNREAD_LIKE = "unReadLike";
    private static final String KEY_INSTALLATION_ID = "installationId";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before refreshHost and before the controller singletons below, so anything they
        // reach through app is already assigned.
        app = this;
        refreshHost();
        // The previous default handler is kept, so the subclass hook runs first and the earlier
        // handler still receives the exception; if there was no earlier handler, only the hook
        // runs.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                uncaughtWxception(ex);
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        });
        // These calls only create the two singletons now; their return values are not used.
        MobclickAgentEventControllers.getInstance();
        MessagePushController.getInstance();
    }

    /** Called with every uncaught exception before the default handler gets it. */
    protected abstract void uncaughtWxception(Throwable ex);

    /** Name of the app's directory inside the cache directory. */
    public abstract String getTmpDirName();

    /**
     * Writes one host entry synchronously with commit. The static fields change only on the next
     * refreshHost, and only the names "biz" and "session" are read back there.
     */
    public static void saveHost(BaseApplication application, String name, String host) {
        application.getSharedPreferences(PREFERENCES_HOST, Context.MODE_PRIVATE).edit().putString(name, host).commit();
    }

    /** Reads the hosts saved by saveHost("biz"/"session") into HOST_BIZ and HOST_SESSION. */
    public void refreshHost() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_HOST, Context.MODE_PRIVATE);
        // With nothing saved, HOST_BIZ falls back to the release server address and HOST_SESSION
        // stays null.
        HOST_BIZ = preferences.getString("biz", HttpProtocolFactory.HOST_RELEASE_SERVER);
        HOST_SESSION = preferences.getString("session", null);
    }

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(PREFERENCES_SETTING, Context.MODE_PRIVATE);
    }

    public static int getSoftKeyBoardHeight(Context context) {
        // Returns 0 until a height has been saved.
        return getSettings(context).getInt(KEY_SOFT_KEYBOARD_HEIGHT, 0);
    }

    public static void saveSoftKeyBoardHeight(Context context, int height) {
        getSettings(context).edit().putInt(KEY_SOFT_KEYBOARD_HEIGHT, height).commit();
    }

    public static ReceiveUnReadMessageCountRequestBody getUnReadCommentCountBean(BaseApplication application) {
        return getUnReadCountBean(application, KEY_UNREAD_COMMENT);
    }

    public static ReceiveUnReadMessageCountRequestBody getUnReadLikeCountBean(BaseApplication application) {
        return getUnReadCountBean(application, KEY_UNREAD_LIKE);
    }

    public static void saveUnReadCommentCountBean(BaseApplication application, ReceiveUnReadMessageCountRequestBody body) {
        getSettings(application).edit().putString(KEY_UNREAD_COMMENT, GsonUtils.getInstance().parseIfNull(body)).commit();
    }

    public static void saveUnReadLikeCountBean(BaseApplication application, ReceiveUnReadMessageCountRequestBody body) {
        getSettings(application).edit().putString(KEY_UNREAD_LIKE, GsonUtils.getInstance().parseIfNull(body)).commit();
    }

    /** Sets only the count of the saved comment notice (e.g. 0 once the comments were seen). */
    public static void saveUnReadCommentCount(BaseApplication application, int num) {
        // Read, change, write: when no notice is saved, nothing is written, so a count on its own
        // never creates a notice.
        ReceiveUnReadMessageCountRequestBody body = getUnReadCommentCountBean(application);
        if (body != null) {
            body.num = num;
            saveUnReadCommentCountBean(application, body);
        }
    }

    /**
     * The same read-change-write as saveUnReadCommentCount, applied to the like key.
     */
    public static void saveUnReadLikeCount(BaseApplication application, int num) {
        ReceiveUnReadMessageCountRequestBody body = getUnReadLikeCountBean(application);
        if (body != null) {
            body.num = num;
            saveUnReadLikeCountBean(application, body);
        }
    }

    private static ReceiveUnReadMessageCountRequestBody getUnReadCountBean(BaseApplication application, String key) {
        // A missing key hands null to parseIfNull.
        return GsonUtils.getInstance().parseIfNull(ReceiveUnReadMessageCountRequestBody.class,
                getSettings(application).getString(key, null));
    }

    /** Random id made on first use and kept for the life of the installation. */
    public String getInstallationId() {
        SharedPreferences settings = getSettings(this);
        String id = settings.getString(KEY_INSTALLATION_ID, null);
        // commit writes the new id before it is returned. logout removes only the two unread keys,
        // so the id survives a logout.
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        return id;
    }

    public File getTmpDir() {
        // Prefers the external cache directory and falls back to the internal cache when
        // getExternalCacheDir returns null, for example when shared storage is not available.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        File dir = new File(cacheDir, getTmpDirName());
        // mkdirs runs on every call, so a directory removed in the meantime is made again; its
        // result is not checked.
        dir.mkdirs();
        return dir;
    }

    private File getTmpDir(String name) {
        // Each named sub-directory sits under getTmpDir(); for example, getImageTmpDir gives
        // <cache>/<getTmpDirName()>/image.
        File dir = new File(getTmpDir(), name);
        dir.mkdirs();
        return dir;
    }

    public File getImageTmpDir() {
        return getTmpDir("image");
    }

    public File getVoiceRecordTmpDir() {
        return getTmpDir("voice");
    }

    public File getVideoRecordTmpDir() {
        return getTmpDir("video");
    }

    public File getDownloadTmpDir() {
        return getTmpDir("download");
    }

    public File getHttpCacheTmpDir() {
        return getTmpDir("httpCache");
    }

    public File getHttpVideoCacheTmpDir() {
        return getTmpDir("httpVideoCache");
    }

    public File getHttpVoiceCacheTmpDir() {
        return getTmpDir("httpVoiceCache");
    }

    /**
     * Asks the LocationManager for one fix. The fix (with province and city looked up by name) is
     * saved and posted as a sticky LocationChangeEvent on the common bus; without a provider or
     * permission the last saved location is posted instead.
     */
    public void requestLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // An empty Criteria with enabledOnly true accepts any enabled provider; null means no
            // provider is enabled.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            if (provider != null) {
                // The fix is delivered on the main looper. Only onLocationChanged acts on it, and
                // postLocation moves the work off that thread.
                locationManager.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        postLocation(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                }, Looper.getMainLooper());
                // Returning here stops the fallback below from posting as well; if no fix ever
                // arrives, nothing is posted.
                return;
            }
        } catch (Exception e) {
        }
        // Reached when no provider is enabled or when the request threw, for example a
        // SecurityException without location permission; the saved location is posted instead.
        postLocation(null);
    }

    private void postLocation(final Location location) {
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Starts from the last saved location, which is exactly what gets posted when
                // location is null.
                ClientLocation clientLocation = ClientLocationManager.getInstance().getLastClientLocation();
                if (location != null) {
                    // A fresh fix replaces it with a new object that holds only the coordinates
                    // until the geocoder fills in the rest.
                    clientLocation = new ClientLocation();
                    clientLocation.latitude = location.getLatitude();
                    clientLocation.longitude = location.getLongitude();
                    try {
                        // Geocoding runs here on the executor because getFromLocation can block.
                        // At most one address is requested, with names in the Chinese locale.
                        List<Address> addresses = new Geocoder(BaseApplication.this, Locale.CHINA)
                                .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            Address address = addresses.get(0);
                            clientLocation.provinceName = address.getAdminArea();
                            clientLocation.cityName = address.getLocality();
                            clientLocation.district = address.getSubLocality();
                            clientLocation.street = address.getThoroughfare();
                            clientLocation.addr = address.getAddressLine(0);
                            // The geocoder's city name is matched by name against the app's own
                            // city and province data.
                            CityBean city = BusinessControllers.getInstance().getCityByNameSync(clientLocation.cityName);
                            ProvinceBean province = BusinessControllers.getInstance().getProvinceByCityNameSync(clientLocation.cityName);
                            // Ids, names and list positions are replaced only when both lookups
                            // succeed; otherwise the geocoder's names stay and the ids keep their
                            // defaults.
                            if (city != null && province != null) {
                                clientLocation.cityId = city.cityID;
                                clientLocation.cityName = city.name;
                                clientLocation.cityPosition = BusinessControllers.getInstance().getCityPositionByNameSync(city.name);
                                clientLocation.provinceId = province.provinceID;
                                clientLocation.provinceName = province.provinceName;
                                clientLocation.provincePosition = BusinessControllers.getInstance().getProvincePositionByNameSync(province.provinceName);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Any geocoding error above is caught, so a fix that has only coordinates is
                    // still saved here; the null-location path saves nothing.
                    ClientLocationManager.getInstance().saveLastClientLocation(clientLocation);
                }
                // Posted as sticky, so a subscriber that registers later still receives the latest
                // location.
                EventBusUtil.getInstance().getCommonEventBus().postSticky(new LocationChangeEvent(clientLocation));
            }
        });
    }

    /** Modules bound to the logged-in account start over with the new one. */
    public void initNeedChangeAccountCacheModule() {
        // Only the message connection is restarted here, with a reason text.
        MessagePushController.getInstance().restartConnect("切换账号");
    }

    /** Library part of a logout: the message service stops and the unread counts are dropped. */
    public void logout() {
        // The login account kept by AccountManager is not cleared here; both unread keys are
        // removed in a single commit.
        MessagePushController.getInstance().stopConnect();
        getSettings(this).edit().remove(KEY_UNREAD_COMMENT).remove(KEY_UNREAD_LIKE).commit();
    }
}
