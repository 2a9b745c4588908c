/*
 * Turns epoch-millisecond timestamps into Chinese display strings. These include fixed date
 * patterns, relative "ago" labels, weekday names, chat timestamps that follow the system
 * 12/24-hour setting, and age text. It also reports night hours and the end of the current day.
 * Every method is a standalone static helper that uses the default Calendar and time zone. Many of
 * them read the system clock, so the same input can give different results at different moments.
 */
package callara.client.android.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
  /**
   * Units are in seconds. MONTH and YEAR are fixed 30- and 365-day approximations.
   */
  private static final long MINUTE = 60;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;
  private static final long WEEK = 7 * DAY;
  private static final long MONTH = 30 * DAY;
  private static final long YEAR = 365 * DAY;

  private TimeUtils() {
  }

  /**
   * yyyy-MM-dd HH:mm:ss
   */
  public static String timeFormat4(long createTime) {
    String timeformat = "";
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(createTime);
      // A fresh SimpleDateFormat per call means no formatter instance is shared between threads.
      DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      timeformat = formatter.format(calendar.getTime());
    }catch (Exception e){}
    return  timeformat;
  }

  /**
   * yyyy-MM-dd
   */
  public static String timeFormat3(long createTime) {
    String timeformat = "";
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(createTime);
      DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
      timeformat = formatter.format(calendar.getTime());
    }catch (Exception e){}
    return  timeformat;
  }

  public static String timeFormat2(long createTime) {
    long currentTime = System.currentTimeMillis();

    // The absolute difference makes future timestamps count days too. Integer division truncates,
    // so 47 hours gives "1天前".
    long dayPast = Math.abs(currentTime - createTime)/1000/60/60/24;
    return dayPast + "天前";
  }

  public static String timeFormat(long createTime) {
    String timeformat = "";
    final long currentTime = System.currentTimeMillis();
    // Comparisons are strict: a 60-second gap is not greater than MINUTE and shows "刚刚", while 90
    // seconds shows "1分钟前". A future createTime gives a negative gap and also lands on "刚刚".
    final long timeGap = (currentTime - createTime) / 1000;// 与现在时间相差秒数
    if (timeGap > YEAR) {
      timeformat = timeGap / YEAR + "年前";
    } else if (timeGap > MONTH) {
      timeformat = timeGap / MONTH + "个月前";
    } else if (timeGap > WEEK) {
      if (timeGap / WEEK > 4) {
        timeformat = "1个月前";
      } else {
        timeformat = timeGap / WEEK + "周前";
      }
    } else if (timeGap > DAY) {
      timeformat = timeGap / DAY + "天前";
    } else if (timeGap > HOUR) {
      timeformat = timeGap / HOUR + "小时前";
    } else if (timeGap > MINUTE) {// 1分钟-59分钟
      timeformat = timeGap / MINUTE + "分钟前";
    } else {// 1秒钟-59秒钟
      timeformat = "刚刚";
    }
    return timeformat;
  }

  /**
   * 是否是夜晚
   */
  public static boolean isNight() {
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(System.currentTimeMillis()));
    int hour = c.get(Calendar.HOUR_OF_DAY);
    // Night covers 18:00 through 05:59.
    if (hour < 6 || hour >= 18) {
      return true;
    }
    return false;
  }


  public static String getMonthAndDateAndWeek(Calendar c) {
    return getMonthAndDate(c) + " " + getWeek(c);
  }

  public static String getMonthAndDate(Calendar c) {
    // Calendar.MONTH is zero-based, hence the +1. There is no zero padding, so month index 2 with
    // day 5 gives "3.5".
    int month = c.get(Calendar.MONTH) + 1;
    int day = c.get(Calendar.DAY_OF_MONTH);
    return month + "." + day;
  }

  public static String getWeek(Calendar c) {
    String week = "";
    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. An unmatched value yields an empty
    // string.
    switch (dayOfWeek) {
      case 2:
        week = "星期一";
        break;
      case 3:
        week = "星期二";
        break;
      case 4:
        week = "星期三";
        break;
      case 5:
        week = "星期四";
        break;
      case 6:
        week = "星期五";
        break;
      case 7:
        week = "星期六";
        break;
      case 1:
        week = "星期日";
        break;
    }
    return week;
  }


  /**
   * These no-argument versions apply the same formatting to the current clock time.
   */
  public static String getMonthAndDateAndWeek() {
    return getMonthAndDate() + " " + getWeek();
  }

  public static String getMonthAndDate() {
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(System.currentTimeMillis()));
    int month = c.get(Calendar.MONTH) + 1;
    int day = c.get(Calendar.DAY_OF_MONTH);
    return month + "." + day;
  }

  public static String getWeek() {
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(System.currentTimeMillis()));
    String week = "";
    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
    switch (dayOfWeek) {
      case 2:
        week = "星期一";
        break;
      case 3:
        week = "星期二";
        break;
      case 4:
        week = "星期三";
        break;
      case 5:
        week = "星期四";
        break;
      case 6:
        week = "星期五";
        break;
      case 7:
        week = "星期六";
        break;
      case 1:
        week = "星期日";
        break;
    }
    return week;
  }

  public static String timeFormatSquareRank(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    int day = c.get(Calendar.DAY_OF_MONTH);
    int month = c.get(Calendar.MONTH);
    int year = c.get(Calendar.YEAR);
    // Pads day and month to two digits, so month index 2 becomes "03".
    String dayStr = day < 10 ? "0" + day : day + "";
    String monthStr = month + 1 < 10 ? "0" + (month + 1) : (month + 1) + "";
    String timeformat = year + "-" + monthStr + "-" + dayStr;
    return timeformat;
  }

  public static int getYear(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    int year = c.get(Calendar.YEAR);
    return year;
  }

  public static int getMonth(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);

    int month = c.get(Calendar.MONTH);
    return month + 1;
  }

  public static int getDay(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    int day = c.get(Calendar.DAY_OF_MONTH);
    return day;
  }

  public static String timeFormatToBirthday(long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);
    String monthStr = month + 1 < 10 ? "0" + (month + 1) : (month + 1) + "";
    String dayStr = day < 10 ? "0" + day : day + "";
    String timeformat = year + "-" + monthStr + "-" + dayStr;
    return timeformat;
  }

  public static String timeFormatToChat(Context context, long time) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(time);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int day = c.get(Calendar.DAY_OF_MONTH);
    int month = c.get(Calendar.MONTH);
    int year = c.get(Calendar.YEAR);
    int min = c.get(Calendar.MINUTE);
    String hourStr;
    // In 24-hour mode the hour is only zero-padded. Otherwise a period word is prefixed and a
    // literal "0" is inserted for the lower hours. For example, hour 15 gives "下午03", hour 21
    // gives "晚上09" and hour 22 gives "晚上10".
    if (isTime24(context)) {
      hourStr = hour < 10 ? "0" + hour : hour + "";
    } else {
      if (hour < 6) {
        hourStr = "凌晨0" + hour;
      } else if (hour < 10) {
        hourStr = "上午0" + hour;
      } else if (hour < 12) {
        hourStr = "上午" + hour;
      } else if (hour < 18) {
        hourStr = "下午0" + (hour - 12);
      } else if (hour < 22) {
        hourStr = "晚上0" + (hour - 12);
      } else {
        hourStr = "晚上" + (hour - 12);
      }
    }
    String minStr = min < 10 ? "0" + min : min + "";
    String timeformat;
    // Each check reads the current time afresh. The "yesterday" test compares only day numbers
    // within the same month, so the previous day across a month boundary falls into the
    // month-and-day form.
    if (Calendar.getInstance().get(Calendar.YEAR) == year) {
      if (Calendar.getInstance().get(Calendar.MONTH) == month) {
        if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day) {
          timeformat = hourStr + ":" + minStr;
        } else if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == day + 1) {
          timeformat = "昨天 " + hourStr + ":" + minStr;
        } else {
          timeformat = (month + 1) + "月" + day + "日 " + hourStr + ":" + minStr;
        }
      } else {
        timeformat = (month + 1) + "月" + day + "日 " + hourStr + ":" + minStr;
      }
    } else {
      timeformat = year + "年" + (month + 1) + "月" + day + "日 " + hourStr + ":" + minStr;
    }

    return timeformat;
  }

  public static boolean isTime24(Context context) {
    String strTimeFormat = android.provider.Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
    // Only the exact setting "24" counts as 24-hour. A null, empty or "12" value returns false.
    return TextUtils.isEmpty(strTimeFormat) ? false : strTimeFormat.equals("24") ? true : false;
  }

  /**
   * Returns whole years once at least one birthday has passed, and otherwise months with a minimum
   * of "1个月". A zero timestamp and future birth dates both give "1个月".
   */
  public static String getPetAge(long dateOfBinth) {
    if (dateOfBinth == 0) {
      return "1个月";
    }
    Calendar cal = Calendar.getInstance();
    int yearNow = cal.get(Calendar.YEAR);
    int monthNow = cal.get(Calendar.MONTH);
    int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
    cal.setTimeInMillis(dateOfBinth);
    int yearBinth = cal.get(Calendar.YEAR);
    int monthBinth = cal.get(Calendar.MONTH);
    int dayOfMonthBinth = cal.get(Calendar.DAY_OF_MONTH);


    int age = yearNow - yearBinth;
    int month = monthNow - monthBinth;
    int day = dayOfMonthNow - dayOfMonthBinth;
    // Subtracts a year when this year's birthday has not yet arrived, comparing the day only when
    // the months match.
    if (monthNow <= monthBinth) {
      if (monthNow == monthBinth) {
        // 如果月份相同，则判断日期
        if (dayOfMonthNow < dayOfMonthBinth) {
          age--;
        }
      } else {
        // 如果当前月份小于出生月份，age就算周岁-1
        age--;
      }
    }
    if (age < 0) {
      return "1个月";
    }
    // Worked case: birth at month index 10, day 20, with now at month index 2, day 5 of the next
    // year. The age drops from 1 to 0, month becomes 2−10 = −8, then −9 because day 5 < 20, and
    // +12 gives "3个月".
    if (age == 0) {
      if (dayOfMonthNow < dayOfMonthBinth) {
        month = month - 1;
      }
      if (month < 0) {
        month = month + 12;
        return month + "个月";
      } else if (month == 0) {
        return "1个月";
      }
      return month + "个月";
    }
    return age + "岁";
  }

  /**
   * Formats today as yyyy-MM-dd and parses it back to get local midnight, then adds 86400000−1 ms
   * to reach the last millisecond of the day. A parse failure falls back to the current time.
   */
  public static long getTodayEndTime() {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    Date date = new Date();
    String s = format.format(date);
    System.out.println(s);
    Date date1 = null;
    long endTime = 0;
    try {
      date1 = format.parse(s);
      endTime = date1.getTime() + 86400000 - 1;
    } catch (ParseException e) {
      e.printStackTrace();
      endTime = System.currentTimeMillis();
    }
    return endTime;
  }
}
