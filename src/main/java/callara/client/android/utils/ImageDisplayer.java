/*
 * Builds sized variants of image URLs by appending a suffix such as _s100 or _ss300. Every method
 * takes the same steps. Null or empty input becomes an empty string. A URL that already contains
 * the suffix after its first character comes back as is. Otherwise the suffix is added only when
 * UriUtils.parseUri yields a Uri whose scheme equals http exactly, so https and other schemes, or
 * a null parse result, leave the input unchanged.
 */
package callara.client.android.utils;

import android.net.Uri;
import android.text.TextUtils;

public class ImageDisplayer {

	private ImageDisplayer() {
	}

	/**
	 * 根据图片服务URL，去取得获得图片质量 300 * 300原图 的URL地址
	 * 
	 * @param picUrl
	 *            原始的图片路径
	 * @return 可以取得300 * 300 原图质量的url
	 */
	public static String getSS300PicUrl(String picUrl) {
		// For an http URL whose path ends in a.jpg, the result ends in a.jpg_ss300; the suffix
		// goes after the whole string, including any query part.
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_ss300") > 0) {

		} else {
			// Reached only when the suffix is absent. lastIndexOf > 0 also counts a suffix in the
			// middle of the string, not only at the end, but not one at index 0.
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_ss300";
			}
		}
		return picUrl;
	}

	/**
	 * Same steps as getSS300PicUrl, with the suffix _s60.
	 */
	public static String getS60PicUrl(String picUrl) {
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_s60") > 0) {

		} else {
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_s60";
			}
		}
		return picUrl;
	}

	public static String getS100PicUrl(String picUrl) {
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_s100") > 0) {

		} else {
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_s100";
			}
		}
		return picUrl;
	}

	public static String getS150PicUrl(String picUrl) {
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_s150") > 0) {

		} else {
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_s150";
			}
		}
		return picUrl;
	}

	public static String getS200PicUrl(String picUrl) {
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_s200") > 0) {

		} else {
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_s200";
			}
		}
		return picUrl;
	}

	public static String getS400PicUrl(String picUrl) {
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_s400") > 0) {

		} else {
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_s400";
			}
		}
		return picUrl;
	}

	public static String getS600PicUrl(String picUrl) {
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_s600") > 0) {

		} else {
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_s600";
			}
		}
		return picUrl;
	}

	/**
	 * Same steps, with the suffix _s640.
	 */
	public static String getS640PicUrl(String picUrl) {
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_s640") > 0) {

		} else {
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_s640";
			}
		}
		return picUrl;
	}

	/**
	 * Same steps, with the suffix _s800.
	 */
	public static String getS800PicUrl(String picUrl) {
		if (TextUtils.isEmpty(picUrl)) {
			picUrl = "";
		} else if (picUrl.lastIndexOf("_s800") > 0) {

		} else {
			Uri uri = UriUtils.parseUri(picUrl);
			if (uri != null && "http".equals(uri.getScheme())) {
				picUrl = picUrl + "_s800";
			}
		}
		return picUrl;
	}
}
