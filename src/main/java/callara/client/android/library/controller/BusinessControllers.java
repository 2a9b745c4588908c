/*
 * Provides one shared entry point for the app's background business operations: remote account
 * calls, a photo gallery scan, and lookups over bundled filter, sound, sticker, bubble and
 * province/city data, plus image download, save and gallery registration. Most public methods
 * follow one pattern: build a Controller from the account and listener, call callStart, run the
 * work on a background executor, and end with callComplete or callFail. unZipAssetsRes extracts
 * the bundled zips into cache/assets/<kind>/, and the filter, sound, sticker and bubble readers
 * later list that same tree. Province and city lookups read provinces.json from the app assets.
 * The one static field, sProvinceBeans, caches the province list for getAllProvinces only.
 */
package callara.client.android.library.controller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.gson.reflect.TypeToken;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.bean.ProvinceBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Bubble;
import callara.client.android.library.entity.Filter;
import callara.client.android.library.entity.Image;
import callara.client.android.library.entity.ImageFolder;
import callara.client.android.library.entity.Sound;
import callara.client.android.library.entity.StickerGroup;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.GsonUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.ZipUtils;
import callara.client.android.utils.android.BitmapUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.java.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The class is final and its constructor is private, so the only instance is the one created
 * through SingletonHolder. Callers keep the returned Controller as the handle to a running
 * operation, and results arrive through its listener.
 */
public final class BusinessControllers extends BaseControllers {

    /**
     * Stays null until getAllProvinces first loads a non-null list. After that, getAllProvinces
     * returns this list and does not parse the file again. The *Sync lookup methods never read
     * this field; each call to them parses provinces.json again.
     */
    private static List<ProvinceBean> sProvinceBeans = null;

    /**
     * Uses the holder idiom. INSTANCE is built when getInstance first touches this nested class,
     * and the JVM's class initialisation runs that construction once, even when several threads
     * race.
     */
    private static class SingletonHolder {
        public static final BusinessControllers INSTANCE = new BusinessControllers();
    }

    /**
     * Returns the same instance on every call. The class stores no per-call state in instance
     * fields.
     */
    public static BusinessControllers getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private, so other classes cannot create extra instances and must use getInstance.
     */
    private BusinessControllers() {
    }

    /**
     * 清除缓存
     */
    public Controller clearCache(Account account, Listener<Boolean> listener) {
        // Unlike the remote calls below, this controller is flagged with setCallCompleteNow(true)
        // before callStart.
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // commons-io deleteQuietly swallows its own errors, so the catch below handles
                    // failures from clearWebViewCache and anything after it. Failures in this line
                    // do not reach it.
                    FileUtils.deleteQuietly(BaseApplication.app.getTmpDir());
                    callara.client.android.utils.java.FileUtils.clearWebViewCache(BaseApplication.app);
                    callComplete(controller, true);
                } catch (Exception e) {
                    // Every failure is reported with the same fixed message, and the original
                    // exception is dropped.
                    callFail(controller, new ClientException("清除缓存时发生错误"));
                }
            }
        });
        return controller;
    }

    /**
     * Queries the remote business store for version information on a background thread and hands
     * the CheckVersionBean to the listener unchanged.
     */
    public Controller checkVersion(Account account, Listener<CheckVersionBean> listener){
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The controller's tag is passed to the store with every remote call in this
                    // class. `account` is captured by the runnable without a final modifier, so it
                    // must stay effectively final.
                    CheckVersionBean result = account.getRemoteBusinessStore().checkVersion(controller.getTag());
                    callComplete(controller, result);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("检查版本失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Sends a push token to the server and completes with true once the store call returns without
     * throwing.
     */
    public Controller updatePushToken(Account account, String token, Listener<Boolean> listener){
        final String pushToken = token;
        // The token is passed as an extra argument to the Controller, next to the account and
        // listener. The other remote calls do the same with their own inputs.
        final Controller controller = new Controller(account, listener, pushToken);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success is reported as a constant true. A result value from the store, if
                    // any, is not used.
                    account.getRemoteBusinessStore().updatePushToken(controller.getTag(), pushToken);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("上传推送Token失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Asks the server to send a verification code for the given country code, phone number and
     * code type. The listener gets true when the request call returns normally.
     */
    public Controller getVerifyCode(Account account, String country, String phoneNumber, int verifyCodeType, Listener<Boolean> listener){
        final String countryCode = country;
        final String mobile = phoneNumber;
        final int type = verifyCodeType;
        // All three inputs are stored on the controller in the same order they are later passed to
        // the store.
        final Controller controller = new Controller(account, listener, countryCode, mobile, type);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The order of the store's parameters matters: country code, mobile, then
                    // type.
                    account.getRemoteBusinessStore().getVerifyCode(controller.getTag(), countryCode, mobile, type);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("获取验证码失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Checks a code the user entered against the server. Success is true. A rejected code surfaces
     * as a failure, either as the store's HttpException or as the generic ClientException.
     */
    public Controller checkVerifyCode(Account account, String country, String phoneNumber, int verifyCodeType, String code, Listener<Boolean> listener){
        final String countryCode = country;
        final String mobile = phoneNumber;
        final String verifyCode = code;
        final int type = verifyCodeType;
        final Controller controller = new Controller(account, listener, countryCode, mobile, type, verifyCode);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The store's checkVerifyCode takes the code before the type, which differs
                    // from the order given to the Controller constructor above.
                    account.getRemoteBusinessStore().checkVerifyCode(controller.getTag(), countryCode, mobile, verifyCode, type);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("检查验证码失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Reports a share with a reason. It is one of three near-identical report methods that differ
     * only in the constant passed to store.report and in the failure message.
     */
    public Controller reportShare(Account account, long shareId, String reason, Listener<Boolean> listener){
        final long id = shareId;
        final String rsn = reason;
        final Controller controller = new Controller(account, listener, shareId, reason);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes constant 1 as the first report argument. reportUser passes 2 and
                    // reportExpertHelp passes 3, so each method must keep its own constant.
                    account.getRemoteBusinessStore().report(controller.getTag(), 1, id, rsn);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("举报分享失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Reports a user. It shares its flow with reportShare and reportExpertHelp.
     */
    public Controller reportUser(Account account, long uid, String reason, Listener<Boolean> listener){
        final long id = uid;
        final String rsn = reason;
        final Controller controller = new Controller(account, listener, uid, reason);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes constant 2 to store.report with the user id and reason.
                    account.getRemoteBusinessStore().report(controller.getTag(), 2, id, rsn);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("举报用户失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Reports an expert-help post. It shares its flow with the other two report methods.
     */
    public Controller reportExpertHelp(Account account, long expertHelpId, String reason, Listener<Boolean> listener){
        final long id = expertHelpId;
        final String rsn = reason;
        final Controller controller = new Controller(account, listener, expertHelpId, reason);
        callStart(controller);
        runToAsyncThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes constant 3 to store.report with the post id and reason.
                    account.getRemoteBusinessStore().report(controller.getTag(), 3, id, rsn);
                    callComplete(controller, true);
                } catch (HttpException e) {
                    callFail(controller, e);
                } catch (Exception e) {
                    callFail(controller, new ClientException("举报求助帖失败"));
                }
            }
        });
        return controller;
    }

    /**
     * 拿到手机图片二维数组
     */
    public Controller getAllPhoto(Account account, Listener<List<ImageFolder>> listener) {
        // Scans every image in the external MediaStore, newest first, groups the images by parent
        // folder, and delivers the folders in batches. Delivery goes through callFirstComplete,
        // then callProgressComplete, and ends with callComplete.
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);
        callStart(controller);
        // Runs on the command queue, not on the async thread that the remote calls use.
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                Cursor imageCursor = null;
                try {
                    // Stays true until the first batch is delivered. It picks which callback a
                    // batch goes to, and whether the final delivery uses callFirstComplete or
                    // callComplete.
                    boolean firstReturn = true;
                    // Holds only the folders found since the last batch was delivered, because it
                    // is cleared after each batch. The same folder can therefore appear again in a
                    // later batch with its later images.
                    List<ImageFolder> allImageFolder = new ArrayList<>();
                    final String IMAGE_PROJECTION[] = {
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DISPLAY_NAME,
                            MediaStore.Images.Media.DATE_ADDED,
                            MediaStore.Images.Media._ID
                    };
                    // Sorts by DATE_ADDED descending, so the first batch holds the most recently
                    // added images. The selection is null, so every row is returned.
                    imageCursor = MediaStore.Images.Media.query(BaseApplication.app.getContentResolver(),
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null,IMAGE_PROJECTION[2] + " DESC");
                    if (null != imageCursor) {
                        // Collects every Image built in the loop, including images whose folder is
                        // skipped below.
                        final List<Image> allImages = new ArrayList<>();
                        int returnNum = 0;
                        if (0 < imageCursor.getCount()) {
                            imageCursor.moveToFirst();
                            do {
                                // Checking cancel on each row stops the scan early. A cancelled
                                // scan skips the final delivery below, so the listener gets no
                                // completion.
                                if (controller.isCancel()) {
                                    break;
                                }
                                String imageFilePath = imageCursor.getString(imageCursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                                String imageName = imageCursor.getString(imageCursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                                long addedTime = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
                                long imageId = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(IMAGE_PROJECTION[3]));
                                String imageThumbPath = null;
                                // Looks up a mini thumbnail for each image with a separate cursor.
                                // The thumbnail path stays null when the store has no row for it.
                                Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(BaseApplication.app.getContentResolver(), imageId,
                                        MediaStore.Images.Thumbnails.MINI_KIND,
                                        new String[]{MediaStore.Images.Thumbnails.DATA});
                                // An image without a thumbnail row still goes on with a null
                                // imageThumbPath.
                                if (null != cursor && 0 < cursor.getCount()) {
                                    cursor.moveToFirst();
                                    imageThumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                                }
                                // The per-image cursor is closed right away, so only the outer
                                // cursor stays open across the loop.
                                if (null != cursor) {
                                    cursor.close();
                                }

                                // The Image is added to allImages before the folder check, so
                                // images in skipped folders are still counted in that list.
                                Image image = new Image(imageFilePath, imageThumbPath, imageName, addedTime);
                                allImages.add(image);
                                File imageFile = new File(imageFilePath);
                                File imageParentFile = imageFile.getParentFile();
                                // Images whose parent folder name is one character or shorter are
                                // not grouped into any folder. They also do not advance returnNum,
                                // so they never trigger a batch.
                                if (1 >= imageParentFile.getName().length()) {
                                    continue;
                                }

                                // A new ImageFolder is built for every image, with the current
                                // image as its cover. It is kept only if no equal folder is
                                // already in the current batch.
                                ImageFolder imageFolder = new ImageFolder();
                                imageFolder.name = imageParentFile.getName();
                                imageFolder.path = imageParentFile.getAbsolutePath();
                                imageFolder.cover = image;

                                // contains and indexOf depend on ImageFolder's equals. Because the
                                // list is newest first, the folder's cover is the newest image of
                                // that folder within the current batch.
                                if (!allImageFolder.contains(imageFolder)) {
                                    List<Image> images = new ArrayList<>();
                                    images.add(image);
                                    imageFolder.images = images;

                                    LogUtils.d("demo","add to folder");
                                    allImageFolder.add(imageFolder);
                                    returnNum++;
                                } else {
                                    // Adds the image to the existing folder entry. The cover set
                                    // on the new temporary ImageFolder above is discarded.
                                    ImageFolder fr = allImageFolder.get(allImageFolder.indexOf(imageFolder));
                                    fr.images.add(image);
                                    returnNum++;
                                }


                                // Ten grouped images make one batch. For example, 25 grouped
                                // images give callFirstComplete after image 10,
                                // callProgressComplete after image 20, and callComplete with the
                                // folders of the last 5.
                                if(returnNum >= 10){
                                    if(firstReturn) {
                                        firstReturn = false;
                                        LogUtils.d("demo","callFirstComplete------");
                                        // The list is copied into a new ArrayList before delivery
                                        // because the original is cleared two lines later. Without
                                        // the copy, the listener would see an empty list.
                                        callFirstComplete(controller, new ArrayList<>(allImageFolder));
                                    }else{
                                        LogUtils.d("demo","callProgressComplete-------");
                                        callProgressComplete(controller, new ArrayList<>(allImageFolder));
                                    }
                                    // Resetting the counter and clearing the list starts the next
                                    // batch from nothing.
                                    returnNum = 0;
                                    allImageFolder.clear();
                                }

                            } while (imageCursor.moveToNext());
                        }
                    }
                    // Runs after the loop ends normally, and also when the cursor is null or
                    // empty; in those cases allImageFolder is empty.
                    if (!controller.isCancel()) {
                        LogUtils.d("demo","callComplete------");
                        // If no batch of ten was ever reached, everything goes out through
                        // callFirstComplete. For example, 7 grouped images give one
                        // callFirstComplete and no callComplete, and an empty gallery gives
                        // callFirstComplete with an empty list.
                        if(firstReturn) {
                            callFirstComplete(controller, new ArrayList<>(allImageFolder));
                        }else{
                            // When batches were already sent, this last call carries only the
                            // remainder, which can be empty. For example, exactly 20 grouped
                            // images end with callComplete on an empty list.
                            callComplete(controller, allImageFolder);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as an image path with no parent folder, becomes a
                    // failure that wraps the original exception.
                    callFail(controller, new ClientException(e));
                } finally {
                    // The outer cursor is closed on every path, including cancellation and
                    // failure.
                    if (null != imageCursor) {
                        imageCursor.close();
                    }
                }
            }
        });
        return controller;
    }

    /*
        获取所有图片滤镜
     */
    public Controller getAllPhotoFilters(Account account, Listener<List<Filter>> listener){
        // Lists every filter described under cache/assets/filters. This works only after
        // unZipAssetsRes has extracted the filters bundle.
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Filter> allFilters = new ArrayList<>();
                    // The path cacheDir/assets/filters must match the folder that
                    // unZipAssetsResSync("filters") writes.
                    File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
                    File filterCache = new File(cacheAssetsDir, "filters");
                    // listFiles returns null if the directory does not exist. Then the method
                    // completes with an empty list rather than failing. Directory order follows
                    // listFiles and is not sorted.
                    File[] typeDirs = filterCache.listFiles();
                    if(typeDirs!=null) {
                        for(File typeDir : typeDirs){
                            if(typeDir.isDirectory()){
                                // Each type directory needs a descriptor named after itself, for
                                // example filters/basic/basic.info. Directories without one are
                                // skipped without notice.
                                File infoFile = new File(typeDir, typeDir.getName()+".info");
                                if(infoFile.exists()){
                                    InputStream isTmp = null;
                                    try{
                                        isTmp = new FileInputStream(infoFile);
                                        // The stream is closed right after reading. The finally
                                        // block closes it again, which is harmless because
                                        // closeQuietly ignores errors.
                                        List<String> infoStrs = IOUtils.readLines(isTmp);
                                        IOUtils.closeQuietly(isTmp);
                                        // Every line goes through Helper.replaceBlank, and the
                                        // lines are joined with no separator before being parsed
                                        // as a JSON array of Filter.
                                        StringBuilder sb = new StringBuilder();
                                        if(infoStrs!=null && !infoStrs.isEmpty()){
                                            for(String s : infoStrs){
                                                sb.append(Helper.replaceBlank(s));
                                            }
                                        }
                                        // A parse error or a null result throws inside this inner
                                        // try and is swallowed, so one bad descriptor drops only
                                        // its own directory.
                                        List<Filter> filters =  GsonUtils.getInstance().parse(new TypeToken<List<Filter>>(){}.getType(), sb.toString());
                                        for(Filter filter : filters){
                                            // Relative names in the descriptor become absolute
                                            // paths under the type directory. For example,
                                            // fileName "a.png" in /cache/assets/filters/basic
                                            // becomes /cache/assets/filters/basic/a.png.
                                            filter.fileName = typeDir.getAbsolutePath() + "/" + filter.fileName;
                                            filter.icon = typeDir.getAbsolutePath() + "/" + filter.icon;
                                        }
                                        // Filters are appended in the order of the directory
                                        // listing, then in their order inside each descriptor.
                                        allFilters.addAll(filters);
                                    }catch (Exception e){
                                    }finally {
                                        IOUtils.closeQuietly(isTmp);
                                    }
                                }
                            }
                        }
                    }
                    // Completion carries whatever was collected, even an empty list. Only an
                    // exception outside the per-directory try turns into a failure.
                    callComplete(controller, allFilters);
                } catch (Exception e) {
                    callFail(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }

    /*
        获取所有图片趣味声音
     */
    public Controller getAllFunnyVoices(Account account, Listener<List<Sound>> listener){
        // Lists every sound described under cache/assets/sounds. It follows the same steps as
        // getAllPhotoFilters.
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Sound> allSounds = new ArrayList<>();
                    File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
                    // The variable name filterCache is kept, but it points at the sounds folder
                    // that unZipAssetsResSync("sounds") fills.
                    File filterCache = new File(cacheAssetsDir, "sounds");
                    File[] typeDirs = filterCache.listFiles();
                    if(typeDirs!=null) {
                        for(File typeDir : typeDirs){
                            if(typeDir.isDirectory()){
                                File infoFile = new File(typeDir, typeDir.getName()+".info");
                                if(infoFile.exists()){
                                    InputStream isTmp = null;
                                    try{
                                        isTmp = new FileInputStream(infoFile);
                                        List<String> infoStrs = IOUtils.readLines(isTmp);
                                        IOUtils.closeQuietly(isTmp);
                                        StringBuilder sb = new StringBuilder();
                                        if(infoStrs!=null && !infoStrs.isEmpty()){
                                            for(String v : infoStrs){
                                                sb.append(Helper.replaceBlank(v));
                                            }
                                        }
                                        // Each sounds .info file holds a JSON array of Sound, read
                                        // the same way as the filter descriptors.
                                        List<Sound> sounds =  GsonUtils.getInstance().parse(new TypeToken<List<Sound>>(){}.getType(), sb.toString());
                                        for(Sound sound : sounds){
                                            // Both fileName and icon are made absolute by
                                            // prefixing the type directory path and a slash.
                                            sound.fileName = typeDir.getAbsolutePath() + "/" + sound.fileName;
                                            sound.icon = typeDir.getAbsolutePath() + "/" + sound.icon;
                                        }
                                        allSounds.addAll(sounds);
                                    }catch (Exception e){
                                    }finally {
                                        IOUtils.closeQuietly(isTmp);
                                    }
                                }
                            }
                        }
                    }
                    // Completes with an empty list when nothing was found, as the filter reader
                    // does.
                    callComplete(controller, allSounds);
                } catch (Exception e) {
                    callFail(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }

    /*
        获取所有贴图
     */
    public Controller getAllStickers(Account account, Listener<List<StickerGroup>> listener){
        // Builds one StickerGroup per type directory under cache/assets/stickers and returns the
        // groups in ascending sort order.
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    List<StickerGroup> allStickers = new ArrayList<>();
                    File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
                    File stickerCache = new File(cacheAssetsDir, "stickers");
                    File[] typeDirs = stickerCache.listFiles();
                    if(typeDirs!=null) {
                        for(File typeDir : typeDirs){
                            if(typeDir.isDirectory()){
                                File infoFile = new File(typeDir, typeDir.getName()+".info");
                                if(infoFile.exists()){
                                    InputStream isTmp = null;
                                    try{
                                        isTmp = new FileInputStream(infoFile);
                                        List<String> infoStrs = IOUtils.readLines(isTmp);
                                        IOUtils.closeQuietly(isTmp);
                                        StringBuilder sb = new StringBuilder();
                                        if(infoStrs!=null && !infoStrs.isEmpty()){
                                            for(String s : infoStrs){
                                                sb.append(Helper.replaceBlank(s));
                                            }
                                        }
                                        // Unlike filters and sounds, each sticker descriptor holds
                                        // a single JSON object, not an array.
                                        StickerGroup stickerGroup =  GsonUtils.getInstance().parse(StickerGroup.class, sb.toString());
                                        // Only the group icon and the sub-sticker entries are made
                                        // absolute. Other string fields keep the values from the
                                        // descriptor.
                                        stickerGroup.icon = typeDir.getAbsolutePath() + "/" + stickerGroup.icon;
                                        // The list is rewritten in place, index by index. A null
                                        // subStickers list throws, and the per-directory catch
                                        // then drops that group.
                                        for(int i=0, size=stickerGroup.subStickers.size(); i<size; i++){
                                            stickerGroup.subStickers.set(i, typeDir.getAbsolutePath() + "/" + stickerGroup.subStickers.get(i));
                                        }
                                        allStickers.add(stickerGroup);
                                    }catch (Exception e){
                                    }finally {
                                        IOUtils.closeQuietly(isTmp);
                                    }
                                }
                            }
                        }
                    }
                    // Sorting happens after all directories are read, so the order of the
                    // directory listing does not matter for stickers.
                    Collections.sort(allStickers, new Comparator<StickerGroup>() {
                        @Override
                        public int compare(StickerGroup lhs, StickerGroup rhs) {
                            // Ascending by sort. For example, lhs.sort = 2 and rhs.sort = 5 gives
                            // -3, so lhs comes first. Equal values keep their relative order
                            // because Collections.sort is stable.
                            return lhs.sort - rhs.sort;
                        }
                    });

                    callComplete(controller, allStickers);
                } catch (Exception e) {
                    callFail(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }

    /*
        获取所有气泡
     */
    public Controller getAllBubbles(Account account, Listener<List<Bubble>> listener){
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                // Reads the bubble descriptors synchronously on the command queue. Unlike the
                // other asset readers, an empty result here is a failure, not a success with an
                // empty list.
                List<Bubble> allBubbles = getAllBubbleSync();
                if (allBubbles!=null && !allBubbles.isEmpty()) {
                    callComplete(controller, allBubbles);
                } else {
                    callFail(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /*
        获取所有已下载气泡
     */
    public Controller getAllDownloadBubbles(Account account, Listener<List<Bubble>> listener){
        // Returns only bubbles whose isDownload equals 1. This controller is not flagged with
        // setCallCompleteNow, unlike getAllBubbles.
        final Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                List<Bubble> allDownloadedBubbles = new ArrayList<Bubble>();
                List<Bubble> allBubbles = getAllBubbleSync();
                if (allBubbles!=null && !allBubbles.isEmpty()) {
                    for (Bubble bubble : allBubbles) {
                        // Any isDownload value other than 1 counts as not downloaded.
                        if(bubble.isDownload == 1){
                            allDownloadedBubbles.add(bubble);
                        }
                    }
                    // Completes with an empty list when bubbles exist but none is downloaded.
                    callComplete(controller, allDownloadedBubbles);
                } else {
                    // Fails only when no bubbles could be read at all.
                    callFail(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * Shared by both bubble methods. It reads cache/assets/bubbles/<dir>/<dir>.info the same way
     * the filter reader does, and it never returns null.
     */
    private List<Bubble> getAllBubbleSync() {
        List<Bubble> allBubbles = new ArrayList<Bubble>();
        File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
        File bubblesCache = new File(cacheAssetsDir, "bubbles");
        // A missing bubbles folder gives an empty list, which both callers treat as failure.
        File[] bubbleDirs = bubblesCache.listFiles();
        if(bubbleDirs!=null) {
            for(File typeDir : bubbleDirs){
                if(typeDir.isDirectory()){
                    // The descriptor must share its directory's name. Other files in the directory
                    // are ignored here.
                    File infoFile = new File(typeDir, typeDir.getName()+".info");
                    if(infoFile.exists()){
                        InputStream isTmp = null;
                        try{
                            isTmp = new FileInputStream(infoFile);
                            List<String> infoStrs = IOUtils.readLines(isTmp);
                            IOUtils.closeQuietly(isTmp);
                            StringBuilder sb = new StringBuilder();
                            if(infoStrs!=null && !infoStrs.isEmpty()){
                                for(String s : infoStrs){
                                    sb.append(Helper.replaceBlank(s));
                                }
                            }
                            // Each bubble descriptor holds a JSON array of Bubble.
                            List<Bubble> bubbles =  GsonUtils.getInstance().parse(new TypeToken<List<Bubble>>(){}.getType(), sb.toString());
                            for(Bubble bubble : bubbles){
                                // iconName and defaultIconName become absolute paths under the
                                // bubble's directory. isDownload and the other fields stay as
                                // parsed.
                                bubble.iconName = typeDir.getAbsolutePath() + "/" + bubble.iconName;
                                bubble.defaultIconName = typeDir.getAbsolutePath() + "/" + bubble.defaultIconName;
                            }
                            allBubbles.addAll(bubbles);
                        }catch (Exception e){
                            // Unlike the filter, sound and sticker readers, a bad bubble
                            // descriptor is logged before its directory is skipped.
                            e.printStackTrace();
                        }finally {
                            IOUtils.closeQuietly(isTmp);
                        }
                    }
                }
            }
        }
        // Holds the bubbles from every directory that parsed, in listing order.
        return allBubbles;
    }

    /*
        获取所有省份
     */
    public Controller getAllProvinces(Account account, Listener<LinkedList<ProvinceBean>> listener){
        // Delivers the full province list. It parses provinces.json once and then serves the
        // static cache on later calls.
        final Controller controller = new Controller(account, listener);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                // On a cache hit the method completes right away on the command queue, without
                // reading the asset.
                if(sProvinceBeans != null){
                    // The raw cast is valid because sProvinceBeans is only ever assigned the
                    // LinkedList returned by getAllProvincesSync.
                    callComplete(controller, (LinkedList)sProvinceBeans);
                }else{

                    // getAllProvincesSync returns an empty list, not null, when reading fails. An
                    // empty list therefore passes the null check below, gets cached and is
                    // delivered as a completion.
                    LinkedList<ProvinceBean> provinceBeans = getAllProvincesSync();
                    if (provinceBeans != null) {
                        // Once set, the cache is never cleared or reloaded for the life of the
                        // process.
                        sProvinceBeans = provinceBeans;
                        callComplete(controller, provinceBeans);
                    } else {
                        callFail(controller, new ClientException("fail"));
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Parses the bundled provinces.json asset on every call. Nothing is cached here, and each
     * lookup helper below pays this cost again.
     */
    public LinkedList<ProvinceBean> getAllProvincesSync() {
        InputStream isTmp = null;
        try {
            // Read from the APK assets, not from the cache/assets tree that unZipAssetsRes fills.
            isTmp = BaseApplication.app.getResources().getAssets().open("provinces.json");
            List<String> infoStrs = IOUtils.readLines(isTmp);
            IOUtils.closeQuietly(isTmp);
            StringBuilder sb = new StringBuilder();
            if (infoStrs != null && !infoStrs.isEmpty()) {
                for (String v : infoStrs) {
                    sb.append(Helper.replaceBlank(v));
                }
            }
            // Each line goes through Helper.replaceBlank and the lines are joined before parsing.
            // The result is whatever GsonUtils returns for that text.
            LinkedList<ProvinceBean> bubbles = GsonUtils.getInstance().parse(new TypeToken<LinkedList<ProvinceBean>>() {
            }.getType(), sb.toString());
            return bubbles;
        } catch (Exception e) {
            // Read and parse errors are logged and then fall through to the empty list below.
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(isTmp);
        }
        // Reached only after an exception. Callers iterate the result without a null check, and
        // this return keeps them safe from a failed read.
        return new LinkedList<>();
    }

    /*
        通过名字查找省份
     */
    public Controller getProvinceByName(Account account, final String provinceName, Listener<ProvinceBean> listener){
        // Looks up a province whose name appears within the given text. An empty or unmatched name
        // ends in failure.
        final Controller controller = new Controller(account, listener, provinceName);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                ProvinceBean provinceBean = getProvinceByNameSync(provinceName);
                if (provinceBean != null) {
                    callComplete(controller, provinceBean);
                } else {
                    callFail(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /*
        通过Id查找省份
     */
    public Controller getProvinceById(Account account, final int provinceId, Listener<ProvinceBean> listener){
        // Looks up a province by its numeric id. Negative ids and unknown ids both end in failure.
        final Controller controller = new Controller(account, listener, provinceId);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                ProvinceBean provinceBean = getProvinceByIdSync(provinceId);
                if (provinceBean!=null) {
                    callComplete(controller, provinceBean);
                } else {
                    callFail(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * Returns null for a negative id without reading the file. Otherwise it scans the provinces in
     * file order.
     */
    public ProvinceBean getProvinceByIdSync(int provinceId) {
        if (provinceId < 0)
            return null;

        // Re-parses provinces.json; the sProvinceBeans cache is not consulted.
        List<ProvinceBean> result = getAllProvincesSync();
        for (ProvinceBean province : result) {
            // The first province with an equal provinceID wins.
            if (province.provinceID == provinceId) {
                return province;
            }
        }

        return null;
    }

    /**
     * Returns the first province, in file order, whose provinceName occurs anywhere inside the
     * given text.
     */
    public ProvinceBean getProvinceByNameSync(String provinceName) {
        if(TextUtils.isEmpty(provinceName))
            return null;

        List<ProvinceBean> result = getAllProvincesSync();
        for (ProvinceBean province : result) {
            final String name = province.provinceName;
            // The match is a substring test on the caller's text. For example, the input "Hubei
            // Province" matches a province named "Hubei". If one province name is contained in
            // another, the one listed first wins.
            if(provinceName.indexOf(name) >= 0){
                return province;
            }
        }

        return null;
    }

    /**
     * Gives the zero-based index in the province list of the first province whose name occurs in
     * the text.
     */
    public int getProvincePositionByNameSync(String provinceName) {
        if(TextUtils.isEmpty(provinceName))
            return 0;

        List<ProvinceBean> result = getAllProvincesSync();
        int position = 0;
        for (ProvinceBean province : result) {
            final String name = province.provinceName;
            // Provinces that do not match only move the position forward.
            if (provinceName.indexOf(name) < 0) {
                position++;
                continue;
            }
            return position;
        }
        // Returns 0 both for no match and for an empty name, which is the same value as a match on
        // the first province.
        return 0;
    }

    /*
        通过名字查找城市
     */
    public Controller getCityByName(Account account, final String cityName, Listener<CityBean> listener){
        // Looks up a city, across all provinces, whose name appears within the given text.
        final Controller controller = new Controller(account, listener, cityName);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                CityBean cityBean = getCityByNameSync(cityName);
                if (cityBean!=null) {
                    callComplete(controller, cityBean);
                } else {
                    callFail(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /*
        通过Id查找城市
     */
    public Controller getCityById(Account account, final int cityId, Listener<CityBean> listener){
        // Looks up a city by its numeric id across all provinces. Negative or unknown ids end in
        // failure.
        final Controller controller = new Controller(account, listener, cityId);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                CityBean cityBean = getCityByIdSync(cityId);
                if (cityBean!=null) {
                    callComplete(controller, cityBean);
                } else {
                    callFail(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * Checks provinces in file order and their cities in list order, and returns the first city
     * with an equal cityID. A negative id returns null right away.
     */
    public CityBean getCityByIdSync(int cityId) {
        if (cityId < 0)
            return null;

        List<ProvinceBean> result = getAllProvincesSync();
        for (ProvinceBean province : result) {
            // Provinces with a null city list are skipped, not treated as an error.
            if(province.citys!=null){
                for(CityBean city : province.citys){
                    if(cityId == city.cityID){
                        return city;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first city, over all provinces in order, whose name occurs in the given text.
     */
    public CityBean getCityByNameSync(String cityName) {
        if(TextUtils.isEmpty(cityName))
            return null;

        List<ProvinceBean> result = getAllProvincesSync();
        for (ProvinceBean province : result) {
            if(province.citys!=null){
                for(CityBean city : province.citys){
                    final String name = city.name;
                    // Matching is by substring of the caller's text, so a short city name listed
                    // early can match before a longer, more exact one listed later.
                    if(cityName.indexOf(name) >= 0){
                        return city;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gives the index of the matching city within its own province's city list, not a global
     * index.
     */
    public int getCityPositionByNameSync(String cityName) {
        if(TextUtils.isEmpty(cityName))
            return 0;

        List<ProvinceBean> result = getAllProvincesSync();
        for (ProvinceBean province : result) {
            if(province.citys!=null){
                // The position restarts at zero for each province. For example, the third city of
                // the second province yields 2.
                int position = 0;
                for(CityBean city : province.citys){
                    final String name = city.name;
                    if(cityName.indexOf(name) >= 0){
                        return position;
                    }
                    position++;
                }
            }
        }
        // Returns 0 for no match or an empty name, the same value as a match on the first city of
        // a province.
        return 0;
    }

    /*
       通过名字查找城市 所属的 省份
    */
    public Controller getProvinceByCityName(Account account, final String cityName, Listener<ProvinceBean> listener){
        // Finds the province that owns the first city whose name occurs in the given text.
        final Controller controller = new Controller(account, listener, cityName);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                ProvinceBean bean = getProvinceByCityNameSync(cityName);
                if (bean != null) {
                    callComplete(controller, bean);
                } else {
                    callFail(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /*
        通过Id查找 城市 所属的 省份
     */
    public Controller getProvinceByCityId(Account account, final int cityId, Listener<ProvinceBean> listener){
        // Finds the province that owns the city with the given id.
        final Controller controller = new Controller(account, listener, cityId);
        controller.setCallCompleteNow(true);
        callStart(controller);
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                ProvinceBean bean = getProvinceByCityIdSync(cityId);
                if (bean != null) {
                    callComplete(controller, bean);
                } else {
                    callFail(controller, new ClientException("fail"));
                }
            }
        });
        return controller;
    }

    /**
     * Uses the same scan as getCityByIdSync but returns the enclosing province instead of the
     * city.
     */
    public ProvinceBean getProvinceByCityIdSync(int cityId) {
        if (cityId < 0)
            return null;

        List<ProvinceBean> result = getAllProvincesSync();
        for (ProvinceBean province : result) {
            if(province.citys!=null){
                for(CityBean city : province.citys){
                    if(cityId == city.cityID){
                        return province;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the same substring scan as getCityByNameSync but returns the province that holds the
     * matched city.
     */
    public ProvinceBean getProvinceByCityNameSync(String cityName) {
        if(TextUtils.isEmpty(cityName))
            return null;

        List<ProvinceBean> result = getAllProvincesSync();
        for (ProvinceBean province : result) {
            if(province.citys!=null){
                for(CityBean city : province.citys){
                    final String name = city.name;
                    // The first city match decides the province. Later provinces are never
                    // checked.
                    if(cityName.indexOf(name) >= 0){
                        return province;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extracts the four bundled kinds into the cache so the asset readers above can list them. The
     * call returns right away, reports to no listener, and the account is passed on but not used.
     */
    public void unZipAssetsRes(final Account account){
        runToAsyncCommandQueue(new Runnable() {
            @Override
            public void run() {
                // The kinds are handled one after another inside one queued task. The folder names
                // must match those the readers list: filters, sounds, stickers and bubbles.
                unZipAssetsResSync(account, "filters");
                unZipAssetsResSync(account, "sounds");
                unZipAssetsResSync(account, "stickers");
                unZipAssetsResSync(account, "bubbles");
            }
        });
    }

    // Extracts each bundled zip into the cache when it is missing there or its bundled version is newer.
    private void unZipAssetsResSync(Account account, String name){
        // Every error is caught and logged. A failed bundle leaves the cache as it was, and the
        // caller is not told.
        try {
            File cacheAssetsDir = new File(BaseApplication.app.getCacheDir(), "assets");
            if (!cacheAssetsDir.exists()) {
                cacheAssetsDir.mkdirs();
            }
            // Lists the asset folder for this kind. Each bundle there is expected to be a
            // <base>.version file next to a <base>.zip file.
            String[] allFiles = BaseApplication.app.getResources().getAssets().list(name);
            if (allFiles != null && allFiles.length > 0) {
                for (String file : allFiles) {
                    try {
                        String fileSuffix = Helper.getFileExtension(file);
                        // Only .version files drive the work. The matching zip is opened by name
                        // from the version file's base name.
                        if ("version".equals(fileSuffix)) {
                            File cacheNameDir = new File(cacheAssetsDir, name);
                            if (!cacheNameDir.exists()) {
                                cacheNameDir.mkdirs();
                            }
                            // The cached copy of the version file sits beside the extracted
                            // folder, for example cache/assets/filters/basic.version next to
                            // cache/assets/filters/basic.
                            File cacheFile = new File(cacheNameDir, file);
                            String fileName = Helper.getFileNameNoExtension(file);
                            // The extracted folder for this bundle. Its presence, together with
                            // the cached version file, decides whether a version comparison is
                            // made.
                            File cacheDir = new File(cacheNameDir, fileName);
                            // Re-extraction is unconditional when either the cached version file
                            // or the extracted folder is missing. The versions are compared only
                            // when both exist.
                            if (cacheFile.exists() && cacheDir.exists()) {
                                InputStream isTmp = BaseApplication.app.getResources().getAssets().open(name+"/"+file);
                                List<String> versionStrs = IOUtils.readLines(isTmp);
                                IOUtils.closeQuietly(isTmp);
                                StringBuilder sb = new StringBuilder();
                                if (versionStrs != null && !versionStrs.isEmpty()) {
                                    for (String s : versionStrs) {
                                        sb.append(Helper.replaceBlank(s));
                                    }
                                }
                                JSONObject jb = new JSONObject(sb.toString().trim());
                                // optInt returns 0 when the "version" key is missing. A JSON
                                // syntax error throws and skips this bundle through the catch
                                // below.
                                int newVersion = jb.optInt("version");
                                isTmp = new FileInputStream(cacheFile);
                                versionStrs = IOUtils.readLines(isTmp);
                                IOUtils.closeQuietly(isTmp);
                                sb = new StringBuilder();
                                if (versionStrs != null && !versionStrs.isEmpty()) {
                                    for (String s : versionStrs) {
                                        sb.append(Helper.replaceBlank(s));
                                    }
                                }
                                jb = new JSONObject(sb.toString().trim());
                                // The cached version is read the same way. For example, bundled 3
                                // and cached 2 trigger re-extraction, while bundled 3 and cached 3
                                // leave the cache alone.
                                int oldVersion = jb.optInt("version");
                                // Only a strictly greater bundled version replaces the cache. A
                                // lower bundled version is ignored.
                                if (newVersion > oldVersion) {
                                    InputStream is = null;
                                    OutputStream os = null;
                                    try {
                                        // The old version file and the extracted folder are
                                        // deleted first, so files dropped from a newer zip do not
                                        // linger.
                                        callara.client.android.utils.java.FileUtils.deleteFile(cacheFile);
                                        callara.client.android.utils.java.FileUtils.deleteDir(new File(cacheNameDir, fileName));
                                        
                                        is = BaseApplication.app.getResources().getAssets().open(name+"/"+fileName+".zip");
                                        // Writing the cached version file marks this bundle as
                                        // extracted for the next comparison.
                                        os = new FileOutputStream(cacheFile);
                                        if (is != null && os != null) {
                                            // The version asset is opened a second time for the
                                            // copy. The zip stream `is` is used only for
                                            // extraction.
                                            IOUtils.copy(BaseApplication.app.getResources().getAssets().open(name + "/" + file), os);
                                            // The zip is extracted into the kind's folder, not
                                            // into the bundle's own folder. The readers need the
                                            // result to contain <base>/<base>.info.
                                            ZipUtils.unZipFolder(is, cacheNameDir.getAbsolutePath());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        IOUtils.closeQuietly(is);
                                        IOUtils.closeQuietly(os);
                                    }
                                }
                            } else {
                                // First-time or repair path: it runs the same delete, copy and
                                // extract steps as the upgrade branch, without comparing versions.
                                InputStream is = null;
                                OutputStream os = null;
                                try {
                                    // Clears any partial leftovers before writing fresh files.
                                    callara.client.android.utils.java.FileUtils.deleteFile(cacheFile);
                                    callara.client.android.utils.java.FileUtils.deleteDir(new File(cacheNameDir, fileName));

                                    is = BaseApplication.app.getResources().getAssets().open(name+"/"+fileName+".zip");
                                    os = new FileOutputStream(cacheFile);
                                    if (is != null && os != null) {
                                        IOUtils.copy(BaseApplication.app.getResources().getAssets().open(name + "/" + file), os);
                                        // Extracts into cache/assets/<name>, the same target as
                                        // the upgrade path.
                                        ZipUtils.unZipFolder(is, cacheNameDir.getAbsolutePath());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    IOUtils.closeQuietly(is);
                                    IOUtils.closeQuietly(os);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one asset file is logged, and the loop goes on to the next
                        // one.
                        e.printStackTrace();
                    }
                }
            }
        }catch(Exception e){
            // Catches a failure to list the asset folder or to create the cache root. No bundle of
            // this kind is processed then.
            e.printStackTrace();
        }
    }

    /**
     * Fetches an image through Fresco's pipeline, writes the decoded bitmap as a JPEG into the
     * image temp folder, and delivers that File.
     */
    public Controller downloadPic(Account account, final String url, Listener<File> listener){
        final Controller controller = new Controller(account, listener,url);
        controller.setCallCompleteNow(true);
        callStart(controller);
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    // The file name comes from the MD5 of the URL, so repeated downloads of one
                    // URL write to the same file.
                    String fileName = MD5.md5(url)+".jpg";
                    final File file = new File(BaseApplication.app.getImageTmpDir(),fileName);
                    ImageRequest imageRequest = ImageRequest.fromUri(url);
                    // fetchDecodedImage may serve the image from Fresco's caches, so a URL seen
                    // before may not hit the network.
                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
                    // The subscriber's callbacks run on AsyncQueueExecutor, not on the
                    // AsyncExecutor thread that started the request.
                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(Bitmap bitmap) {
                            try {
                                // The old file is deleted before writing, so a stale image from an
                                // earlier download of the same URL is replaced.
                                file.delete();
                                FileOutputStream fos = new FileOutputStream(file);
                                // Fresco keeps ownership of this bitmap only while onNewResultImpl
                                // runs, so it is written out here, inside the callback.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                                callComplete(controller, file);
                            } catch (Exception e) {
                                callFail(controller, new ClientException("下载图片失败"));
                            }
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            callFail(controller, new ClientException("下载图片失败"));
                        }
                    }, AsyncQueueExecutor.getInstance());
                }catch(Exception e){
                    // Covers errors raised while setting up the request, such as a URL that cannot
                    // be parsed.
                    callFail(controller, new ClientException("下载图片失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Fetches an image through Fresco and delivers a Bitmap made from the decoded result with
     * Bitmap.createBitmap.
     */
    public Controller downloadPicToBitmap(Account account, final String url, Listener<Bitmap> listener){
        final Controller controller = new Controller(account, listener,url);
        controller.setCallCompleteNow(true);
        callStart(controller);
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    ImageRequest imageRequest = ImageRequest.fromUri(url);
                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(Bitmap bitmap) {
                            // The Bitmap handed to the listener comes from Bitmap.createBitmap,
                            // called inside the callback because Fresco's bitmap is only valid
                            // there.
                            Bitmap bm = Bitmap.createBitmap(bitmap);
                            callComplete(controller, bm);
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            callFail(controller, new ClientException("下载图片失败"));
                        }
                    }, AsyncQueueExecutor.getInstance());
                }catch(Exception e){
                    callFail(controller, new ClientException("下载图片失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Fetches an image and delivers a circular version of it. If BitmapUtils.circular returns
     * null, it falls back to the plain bitmap.
     */
    public Controller downloadPicToCircularBitmap(Account account, final String url, Listener<Bitmap> listener){
        final Controller controller = new Controller(account, listener,url);
        controller.setCallCompleteNow(true);
        callStart(controller);
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    ImageRequest imageRequest = ImageRequest.fromUri(url);
                    DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
                    dataSource.subscribe(new BaseBitmapDataSubscriber() {
                        @Override
                        public void onNewResultImpl(Bitmap bitmap) {
                            try {
                                // Any exception from the circular conversion turns into the same
                                // download failure as a network error.
                                Bitmap bm = BitmapUtils.circular(bitmap);
                                if(bm!=null){
                                    callComplete(controller, bm);
                                }else{
                                    // Fallback when circular returns null: the listener still gets
                                    // an uncropped Bitmap instead of a failure.
                                    bm = Bitmap.createBitmap(bitmap);
                                    callComplete(controller, bm);
                                }
                            } catch (Exception e) {
                                callFail(controller, new ClientException("下载图片失败"));
                            }
                        }

                        @Override
                        public void onFailureImpl(DataSource dataSource) {
                            callFail(controller, new ClientException("下载图片失败"));
                        }
                    }, AsyncQueueExecutor.getInstance());
                }catch(Exception e){
                    callFail(controller, new ClientException("下载图片失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Decodes a local file into a full-size Bitmap on AsyncQueueExecutor.
     */
    public Controller getPic(Account account, final File file, Listener<Bitmap> listener){
        final Controller controller = new Controller(account, listener,file);
        controller.setCallCompleteNow(true);
        callStart(controller);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                // decoded, and that null is reported as a failure.
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                if(bmp!=null){
                    callComplete(controller, bmp);
                }else{
                    callFail(controller, new ClientException("解析图片失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Writes the given bitmap as a JPEG at quality 100 to a new time-named file in the image temp
     * folder.
     */
    public Controller savePicToFile(Account account, final Bitmap bm, Listener<File> listener){
        final Controller controller = new Controller(account, listener,bm);
        controller.setCallCompleteNow(true);
        callStart(controller);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null or recycled bitmaps are rejected before compress. The thrown
                    // ClientException ends in the catch and becomes the save failure.
                    if(bm==null||bm.isRecycled()){
                        throw new ClientException();
                    }
                    // The name is the current time in milliseconds, so each save makes a new file
                    // and nothing is overwritten by design.
                    final String fileName = System.currentTimeMillis() + ".jpg";
                    final File file = new File(BaseApplication.app.getImageTmpDir(), fileName);
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    // The stream is closed before the listener gets the file, so the file is
                    // complete when delivered.
                    callComplete(controller, file);
                } catch (Exception e) {
                    callFail(controller, new ClientException("保存图片失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Makes an upright copy of a photo. It reads the EXIF rotation, decodes a downsampled bitmap,
     * rotates it, and saves the result as a new JPEG.
     */
    public Controller rotationPic(Account account, final File filePath, Listener<File> listener) {
        final Controller controller = new Controller(account, listener, filePath);
        controller.setCallCompleteNow(true);
        callStart(controller);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                OutputStream os = null;
                try {
                    // The rotation is read from the original file before decoding, because the
                    // decoded Bitmap does not carry EXIF data.
                    int exifRotation = BitmapUtils.getExifRotation(filePath.getAbsolutePath());
                    // 1080 by 1080 is passed as the requested size for sampled decoding, which
                    // keeps memory bounded for large camera photos.
                    Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(new File(filePath.getAbsolutePath()), 1080, 1080);
                    // The bitmap is rotated by the angle read from EXIF, so the saved pixels
                    // already face the right way.
                    bitmap = BitmapUtils.rotaingBitmap(exifRotation, bitmap);
                    // The output goes to a new time-named file in the image temp folder. The
                    // listener receives this new file, not the input.
                    File lastCameraOutputFile = new File(BaseApplication.app.getImageTmpDir(), System.currentTimeMillis() + ".jpg");
                    os = new FileOutputStream(lastCameraOutputFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    // Completion is reported before the finally block closes the stream.
                    callComplete(controller, lastCameraOutputFile);
                } catch (Exception e) {
                    callFail(controller, new ClientException("保存图片失败"));
                } finally {
                    IOUtils.closeQuietly(os);
                }
            }
        });
        return controller;
    }

    /**
     * Synchronous variant: writes the bitmap as a JPEG with the caller's quality, 0 to 100 per
     * Bitmap.compress, and returns the file, or null on any problem.
     */
    public File savePicToTmpDirSync(final Bitmap bm, int quality) {
        File file = null;
        try {
            // A null or recycled bitmap returns null at once and creates no file.
            if(bm==null||bm.isRecycled()){
                return null;
            }
            final String fileName = System.currentTimeMillis() + ".jpg";
            file = new File(BaseApplication.app.getImageTmpDir(), fileName);
            FileOutputStream fos = new FileOutputStream(file);
            // Lower quality values give smaller files. For example, 80 compresses more than the
            // 100 used by the async save methods.
            bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On error the partly written file is not returned. Callers get null and must check
            // for it.
            file = null;
        }
        return file;
    }

    /**
     * Saves the bitmap under a caller-chosen name in the image temp folder, replacing any file of
     * that name. The JPEG quality is 100.
     */
    public Controller savePicToFile(Account account, final String fileName, final Bitmap bm, Listener<File> listener){
        final Controller controller = new Controller(account, listener,bm);
        controller.setCallCompleteNow(true);
        callStart(controller);
        // Runs on AsyncExecutor. The timestamp-named overload above uses AsyncQueueExecutor.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty name, a null bitmap or a recycled bitmap is rejected before any
                    // file is touched.
                    if(TextUtils.isEmpty(fileName)||bm==null||bm.isRecycled()){
                        throw new ClientException();
                    }
                    final File file = new File(BaseApplication.app.getImageTmpDir(), fileName);
                    // An existing file with the same name is deleted first, so the saved image
                    // fully replaces it.
                    if(file.exists()){
                        file.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    callComplete(controller, file);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlike the other save methods, the failure wraps the original exception, so
                    // its cause reaches the listener.
                    callFail(controller, new ClientException(e));
                }
            }
        });
        return controller;
    }

    /**
     * Saves a remote image into the app's external DCIM folder and registers it in the MediaStore.
     * The listener receives the resulting content Uri.
     */
    public Controller savePicToSystem(Account account, final Context context, final String url, Listener<Uri> listener){
        final Controller controller = new Controller(account, listener, url);
        controller.setCallCompleteNow(true);
        callStart(controller);
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getExternalFilesDir points to the app's own external storage area, not the
                    // shared public DCIM folder.
                    File dcimDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
                    // Naming by the URL's MD5 lets a second save of the same URL reuse the earlier
                    // file.
                    String fileName = MD5.md5(url) + ".jpg";
                    final File targetFile = new File(dcimDir, fileName);
                    // A non-empty earlier file skips the download and only registers it again. A
                    // zero-length file counts as missing and is downloaded again.
                    if (targetFile.exists() && targetFile.length() > 0) {
                        Uri uri = addToMediaDB(targetFile);
                        if (uri != null) {
                            callComplete(controller, uri);
                        } else {
                            callFail(controller, new ClientException("保存图片失败"));
                        }
                    } else {
                        // The download path goes through Fresco the same way downloadPic does, but
                        // writes to the DCIM target instead of the temp folder.
                        ImageRequest imageRequest = ImageRequest.fromUri(url);
                        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
                        dataSource.subscribe(new BaseBitmapDataSubscriber() {
                            @Override
                            public void onNewResultImpl(Bitmap bitmap) {
                                try {
                                    // The target file is written inside the callback while
                                    // Fresco's bitmap is still valid.
                                    FileOutputStream fos = new FileOutputStream(targetFile);
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                    // Registration happens only after the stream is closed. A null
                                    // Uri from registration is reported as a failure even though
                                    // the file was written.
                                    Uri uri = addToMediaDB(targetFile);
                                    if (uri != null) {
                                        callComplete(controller, uri);
                                    } else {
                                        callFail(controller, new ClientException("保存图片失败"));
                                    }
                                } catch (Exception e) {
                                    callFail(controller, new ClientException("保存图片失败"));
                                }
                            }

                            @Override
                            public void onFailureImpl(DataSource dataSource) {
                                callFail(controller, new ClientException("保存图片失败"));
                            }
                        }, AsyncQueueExecutor.getInstance());
                    }
                } catch (Exception e) {
                    callFail(controller, new ClientException("保存图片失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Saves a local file to the gallery. It copies the file into the app's external DCIM folder
     * under the same name, then registers an image with the MediaStore.
     */
    public Controller savePicToSystem(Account account, final Context context, final File file, Listener<Uri> listener){
        final Controller controller = new Controller(account, listener, file);
        controller.setCallCompleteNow(true);
        callStart(controller);
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or missing source file fails with its own message rather than the
                    // generic save failure.
                    if (file != null && file.exists()) {
                        File dcimDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
                        File targetFile = new File(dcimDir, file.getName());
                        // The copy is skipped when a non-empty file with that name is already in
                        // the DCIM folder, so an earlier copy is never overwritten.
                        if (!targetFile.exists() || targetFile.length() <= 0) {
                            FileUtils.copyFile(file, targetFile);
                        }

                        // addToMediaDB is given the caller's original file. A null Uri becomes a
                        // failure.
                        Uri uri = addToMediaDB(file);
                        if (uri != null) {
                            callComplete(controller, uri);
                        } else {
                            callFail(controller, new ClientException("保存图片失败"));
                        }
                    }else{
                        // The only failure here that does not use the generic save message.
                        callFail(controller, new ClientException("file is null or not exists"));
                    }
                } catch (Exception e) {
                    callFail(controller, new ClientException("保存图片失败"));
                }
            }
        });
        return controller;
    }

    /**
     * Registers an image file with the gallery and returns the content Uri from
     * MediaStore.insertImage, parsed by UriUtils. Any exception leaves the result null.
     */
    public Uri addToSpecialMediaDB(File file) {
        Uri uri = null;
        try {
            // insertImage adds the image to the MediaStore under the file's name and returns the
            // new content URI as a string, or null if the insert fails.
            String imageUri = MediaStore.Images.Media.insertImage(BaseApplication.app.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
            // Asks the media scanner to index the file's own path as well, with no MIME types and
            // no completion callback.
            MediaScannerConnection.scanFile(BaseApplication.app, new String[]{file.getAbsolutePath()}, null, null);
            // Also broadcasts the older scan-file intent for the same path, in addition to the
            // direct scan above.
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            BaseApplication.app.sendBroadcast(mediaScanIntent);
            // The returned Uri comes from insertImage's string, not from the file path, so it
            // points at the MediaStore entry.
            uri = UriUtils.parseUri(imageUri);
        } catch (Exception e) {}
        return uri;
    }

    /**
     * Registers the file and returns its content Uri, or null on failure. Every save-to-gallery
     * method relies on this null to report failure.
     */
    public Uri addToMediaDB(File file) {
        Uri uri = null;
        try {
            // addToSpecialMediaDB already catches its own exceptions, so this outer catch only
            // adds a second layer and the result is still null on failure.
            uri = addToSpecialMediaDB(file);
        } catch (Exception e) {}
        return uri;
    }
}
