/*
 * Reads fields from a message's JSON content string: a string-to-string map, an image's display
 * size scaled down to fit a fixed box, and a voice message's duration. The methods are independent
 * static helpers and share only the two size limits.
 */
package callara.client.android.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import callara.client.android.utils.android.ScreenUtils;

import java.util.Map;

import org.json.JSONObject;

public class MessageUtils {
  private static final int IMAGE_MAX_WIDTH = 120;
  private static final int IMAGE_MAX_HEIGHT = 125;

  private MessageUtils() {
  }

  /**
   * The raw Map cast lets the parser's result be returned under the Map<String, String> signature.
   */
  public static Map<String, String> getMessageContentMap(String messageContent) {
    Map<String, String> map = (Map) GsonUtils.getInstance().parseIfNull(new TypeToken<Map<String, String>>(){}.getType(), messageContent);
    return map;
  }

  /**
   * desc is both input and output: its first two slots hold fallback width and height, are
   * replaced by "size" when both parts are numeric, and are then scaled to fit the limits. For
   * example, if the limits come out as 240 and 250, size "480,300" exceeds only in width, so scale
   * is 2 and the result is 240x150. Arrays shorter than two are left untouched.
   */
  public static void getImageMessageWidthAndHeight(Context context, int[] desc, String messageContent) {
    if (desc.length < 2) {
      return;
    }

    float maxWidth = ScreenUtils.dp2px(context, IMAGE_MAX_WIDTH);
    float maxHeight = ScreenUtils.dp2px(context, IMAGE_MAX_HEIGHT);
    float scale = 1;

    try {
      JSONObject jsonObject = new JSONObject(messageContent);
      String sizeStr =  jsonObject.optString("size");
      if (!TextUtils.isEmpty(sizeStr)) {
        String[] whStr = sizeStr.split(",");
        if (whStr.length >= 2) {
          if (ValidationUtils.isNumber(whStr[0])) {
            desc[0] = Integer.valueOf(whStr[0]);
          }
          if (ValidationUtils.isNumber(whStr[1])) {
            desc[1] = Integer.valueOf(whStr[1]);
          }
        }
      }

      // When both sides exceed, the scale follows whichever raw side is larger, not whichever
      // ratio is larger.
      if (desc[0] > maxWidth && desc[1] > maxHeight) {
        if (desc[0] > desc[1]) {
          scale = desc[0] / maxWidth;
        } else {
          scale = desc[1] / maxHeight;
        }
      } else if (desc[0] > maxWidth) {
        scale = desc[0] / maxWidth;
      } else if (desc[1] > maxHeight) {
        scale = desc[1] / maxHeight;
      }

      // Scale stays 1 when nothing exceeds, so small images are never enlarged. The int cast
      // truncates.
      desc[0] = (int)(desc[0] / scale);
      desc[1] = (int)(desc[1] / scale);

    } catch (Exception ex) {
      desc[0] = (int) maxWidth;
      desc[1] = (int) maxHeight;
    }
  }

  /**
   * Returns 0 when the content is not JSON or "time" is missing or not numeric.
   */
  public static int getVoiceMessageTime(String messageContent) {
    try {
      JSONObject jsonObject = new JSONObject(messageContent);
      String time = jsonObject.optString("time");
      if (ValidationUtils.isNumber(time)) {
        return Integer.valueOf(time);
      }
    } catch (Exception ex) {

    }

    return 0;
  }

}
