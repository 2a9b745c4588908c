package callara.client.android.library.controller;

import android.graphics.Bitmap;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.UploadFileEvent;
import callara.client.android.library.http.HttpProtocolFactory;
import callara.client.android.library.http.bean.GetUploadTokenBean;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.EventBusUtil;
import callara.client.android.utils.android.BitmapUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadController extends BaseControllers {
	/**
	 * Keyed by upload key; entries are never removed here, so a task stays readable through
	 * getUploadTask after it finishes.
	 */
	private final HashMap<Long, UploadTask> mUploadTaskMaps = new HashMap<Long, UploadTask>();

	private UploadController() {
	}

	public static UploadController getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		public final static UploadController INSTANCE = new UploadController();
	}

	/**
	 * Qiniu's upload host, or the stand-in server when HttpProtocolFactory.HOST_STAND_IN is set (tests);
	 * there every file goes in one form upload, since the SDK's block upload drops the port.
	 */
	private static Configuration newConfiguration() {
		Configuration.Builder builder = new Configuration.Builder().retryMax(3);
		if (HttpProtocolFactory.HOST_STAND_IN != null) {
			ServiceAddress standIn = new ServiceAddress(HttpProtocolFactory.HOST_STAND_IN);
			builder.zone(new Zone(standIn, standIn)).putThreshhold(Integer.MAX_VALUE);
		}
		return builder.build();
	}

	public enum UploadStatus {
		Uploading, UploadFail, UploadComplete
	}

	public static class UploadTask {
		public ClientException e;
		public String url;
		public UploadStatus status;
	}

	/**
	 * Parks the controller in waitingMap under the upload key while the task is still uploading, and
	 * says whether it did. The check and the put are one step under the map's lock, which the
	 * callers' UploadFileEvent handlers also hold to remove the entry, so a finishing upload can't
	 * fall between them.
	 */
	public static boolean parkIfUploading(Map<Long, Controller> waitingMap, long uploadKey, UploadTask task, Controller controller) {
		synchronized (waitingMap) {
			if (task.status != UploadStatus.Uploading) {
				return false;
			}
			waitingMap.put(uploadKey, controller);
			return true;
		}
	}

	public UploadTask getUploadTask(long uploadKey) {
		return mUploadTaskMaps.get(uploadKey);
	}

	/**
	 * Returns the key under which progress is tracked; a key of zero or below is replaced by the
	 * current time in milliseconds, raised until it is not already in use. Status is published as UploadFileEvent on the common event
	 * bus.
	 */
	public long uploadFile(final Account account, final int type, final String filePath, long uploadKey) {
		if (uploadKey <= 0) {
			uploadKey = System.currentTimeMillis();
			while (mUploadTaskMaps.containsKey(uploadKey)) {
				uploadKey++;
			}
		}
		final UploadTask uploadTask = new UploadTask();
		uploadTask.status = UploadStatus.Uploading;
		// The task is registered before the async work starts so getUploadTask finds it, with
		// Uploading status, as soon as this method returns.
		mUploadTaskMaps.put(uploadKey, uploadTask);
		final long newUploadKey = uploadKey;

		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					File file;
					// type 1 is an image, which is scaled down before upload
					if (type == 1) {
						file = getSampleImageFile(account, filePath);
					} else {
						file = new File(filePath);
					}
					final GetUploadTokenBean uploadTokenBean = account.getRemoteBusinessStore().getUploadToken(type);
					// The upload itself is retried up to three times by the upload library before
					// reporting failure.
					final Configuration config = newConfiguration();
					final UploadManager uploadManager = new UploadManager(config);
					uploadManager.put(file, uploadTokenBean.fileId, uploadTokenBean.token,
							new UpCompletionHandler() {
								@Override
								public void complete(String key, ResponseInfo info, JSONObject response) {
									// The upload URL comes from the token response, not from the
									// upload reply, and is only recorded when the upload succeeds.
									if (info.isOK()) {
										mUploadTaskMaps.get(newUploadKey).url = uploadTokenBean.url;
										mUploadTaskMaps.get(newUploadKey).status = UploadStatus.UploadComplete;
										EventBusUtil.getInstance().getCommonEventBus().post(new UploadFileEvent(newUploadKey, mUploadTaskMaps.get(newUploadKey)));
									} else {
										mUploadTaskMaps.get(newUploadKey).e = new ClientException("fail");
										mUploadTaskMaps.get(newUploadKey).status = UploadStatus.UploadFail;
										EventBusUtil.getInstance().getCommonEventBus().post(new UploadFileEvent(newUploadKey, mUploadTaskMaps.get(newUploadKey)));
									}
								}
							}, null);
				} catch (ClientException e) {
					mUploadTaskMaps.get(newUploadKey).e = e;
					mUploadTaskMaps.get(newUploadKey).status = UploadStatus.UploadFail;
					EventBusUtil.getInstance().getCommonEventBus().post(new UploadFileEvent(newUploadKey, mUploadTaskMaps.get(newUploadKey)));
				} catch (Exception e) {
					mUploadTaskMaps.get(newUploadKey).e = new ClientException(e);
					mUploadTaskMaps.get(newUploadKey).status = UploadStatus.UploadFail;
					EventBusUtil.getInstance().getCommonEventBus().post(new UploadFileEvent(newUploadKey, mUploadTaskMaps.get(newUploadKey)));
				}
			}
		});
		return uploadKey;
	}

	/**
	 * Listener variant of uploadFile; reports the uploaded URL through callComplete instead of
	 * posting events.
	 */
	public Controller uploadFile(final Account account, final int type, final String filePath, final Listener<String> listener) {
		final Controller controller = new Controller(account, listener, filePath);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					File file;
					// type 1 is an image, which is scaled down before upload
					if (type == 1) {
						file = getSampleImageFile(account, filePath);
					} else {
						file = new File(filePath);
					}
					final GetUploadTokenBean uploadTokenBean = account.getRemoteBusinessStore().getUploadToken(type);
					final Configuration config = newConfiguration();
					final UploadManager uploadManager = new UploadManager(config);
					uploadManager.put(file, uploadTokenBean.fileId, uploadTokenBean.token,
							new UpCompletionHandler() {
								@Override
								public void complete(String key, ResponseInfo info, JSONObject response) {
									if (info.isOK()) {
										callComplete(controller, uploadTokenBean.url);
									} else {
										callFail(controller, new ClientException("fail"));
									}
								}
							}, null);
				} catch (ClientException e) {
					callFail(controller, e);
				} catch (Exception e) {
					callFail(controller, new ClientException(e));
				}
			}
		});
		return controller;
	}

	/**
	 * Images larger than 1080 pixels on either side are decoded down to fit 1080x1080 and saved at
	 * quality 80; if decoding or saving fails the original file is uploaded instead. Example: a
	 * 4000x3000 photo is resampled, a 1080x720 one is sent as is.
	 */
	private File getSampleImageFile(Account account, String imageFilePath) {
		final File file = new File(imageFilePath);
		final int[] wh = BitmapUtils.getBitmapSize(file);
		File newFile = file;
		if (wh[0] > 1080 || wh[1] > 1080) {
			Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(file, 1080, 1080);
			if (bmp != null && !bmp.isRecycled()) {
				newFile = BusinessControllers.getInstance().savePicToTmpDirSync(bmp, 80);
				if (newFile == null) {
					newFile = file;
				}
			}
		}
		return newFile;
	}
}
