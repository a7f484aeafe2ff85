/*
 * Parses, formats and checks strings. It converts "yyyy-MM-dd HH:mm:ss" text to dates and turns it
 * into relative Chinese labels, and it tests for blank, email and digit-only strings. It parses
 * numbers without throwing and packs long arrays into '#'-separated text and back. It also formats
 * the zone offset and clock times. The time helpers read the device clock and default time zone,
 * so their results depend on when and where they run.
 */
package com.zentalia.lpvr.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	private static final Pattern emailer = Pattern
			.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"); // 邮箱验证规则

	/**
	 * Each thread gets its own formatter, because SimpleDateFormat keeps mutable state while
	 * parsing and formatting.
	 */
	private final static ThreadLocal<SimpleDateFormat> dateTimeFormatter = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	private final static ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	/**
	 * 将字符串转位日期类型
	 * 
	 * @param sdate
	 * @return 解析失败返回 null
	 */
	public static Date toDate(String sdate) {
		if (sdate == null) {
			return null;
		}
		try {
			// parse(String) reads from the start and ignores trailing text, so "2020-01-02
			// 03:04:05xyz" still parses; text missing a field gives null.
			return dateTimeFormatter.get().parse(sdate);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 以友好的方式显示时间
	 * 
	 * @param sdate
	 * @return
	 */
	public static String friendly_time(String sdate) {
		Date time = toDate(sdate);
		if (time == null) {
			return "Unknown";
		}
		String ftime = "";
		Calendar cal = Calendar.getInstance();

		// 判断是否是同一天
		String curDate = dateFormatter.get().format(cal.getTime());
		String paramDate = dateFormatter.get().format(time);
		if (curDate.equals(paramDate)) {
			// Elapsed hours are truncated: 3h20m gives "3小时前". Under one hour, minutes are shown
			// and never fewer than 1, so 90 seconds gives "1分钟前".
			int hour = (int) ((cal.getTimeInMillis() - time.getTime()) / 3600000);
			if (hour == 0)
				ftime = Math.max((cal.getTimeInMillis() - time.getTime()) / 60000, 1) + "分钟前";
			else
				ftime = hour + "小时前";
			return ftime;
		}

		// Day counts are taken on local days, as the dates compared above.
		long lt = (time.getTime() + TimeZone.getDefault().getOffset(time.getTime())) / 86400000;
		long ct = (cal.getTimeInMillis() + TimeZone.getDefault().getOffset(cal.getTimeInMillis())) / 86400000;
		// Yesterday 23:00 against today 01:00 gives days 1 and "昨天", even though only two hours
		// passed. A negative count matches no branch and leaves the empty string.
		int days = (int) (ct - lt);
		if (days == 0) {
			int hour = (int) ((cal.getTimeInMillis() - time.getTime()) / 3600000);
			if (hour == 0)
				ftime = Math.max((cal.getTimeInMillis() - time.getTime()) / 60000, 1) + "分钟前";
			else
				ftime = hour + "小时前";
		} else if (days == 1) {
			ftime = "昨天";
		} else if (days == 2) {
			ftime = "前天";
		} else if (days > 2 && days <= 10) {
			ftime = days + "天前";
		} else if (days > 10) {
			// After ten days the plain date is shown, such as "2020-01-02".
			ftime = dateFormatter.get().format(time);
		}
		return ftime;
	}

	/**
	 * 判断给定字符串时间是否为今日
	 * 
	 * @param sdate
	 * @return boolean
	 */
	public static boolean isToday(String sdate) {
		boolean b = false;
		Date time = toDate(sdate);
		Date today = new Date();
		if (time != null) {
			String nowDate = dateFormatter.get().format(today);
			String timeDate = dateFormatter.get().format(time);
			if (nowDate.equals(timeDate)) {
				b = true;
			}
		}
		return b;
	}

	/**
	 * 判断给定字符串是否空白串。 空白串是指由空格、制表符、回车符、换行符组成的字符串 若输入字符串为null或空字符串，返回true
	 *
	 * @param str
	 * @return boolean
	 */
	public static boolean isEmpty(String str) {
		boolean result = true;
		// Only space, tab, CR and LF count as blank; any other character, such as a form feed,
		// makes the string non-empty.
		if (str == null || "".equals(str)) {
			return true;
		} else {
			for (int i = 0, length = str.length(); i < length; i++) {
				char c = str.charAt(i);
				if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 判断是不是一个合法的电子邮件地址
	 * 
	 * @param email
	 * @return boolean
	 */
	public static boolean isEmail(String email) {
		if (email == null || email.trim().length() == 0) {
			return false;
		}
		// matches() needs the whole string to fit the pattern, so text around an address makes it
		// fail.
		Matcher m = emailer.matcher(email);
		return m.matches();
	}

	/**
	 * 字符串转整数
	 * 
	 * @param str
	 * @param defValue
	 * @return
	 */
	public static int toInt(String str, int defValue) {
		try {
			// Null, blank or out-of-range input throws NumberFormatException and falls back to
			// defValue.
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return defValue;
	}

	/**
	 * 对象转整数
	 * 
	 * @param obj
	 * @return 转换异常返回 0
	 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		return toInt(obj.toString(), 0);
	}

	/**
	 * 对象转float
	 * 
	 * @param obj
	 * @return 转换异常返回 0
	 */
	public static float toFloat(Object obj) {
		if (obj == null)
			return 0f;
		return toFloat(obj.toString(), 0f);
	}

	public static float toFloat(String str, float defValue) {
		try {
			return Float.parseFloat(str);
		} catch (Exception e) {
		}
		return defValue;
	}

	/**
	 * 字符串转整数
	 * 
	 * @param str
	 * @return 转换异常返回 0
	 */
	public static long toLong(String str) {
		long l = 0;
		try {
			l = Long.parseLong(str);
		} catch (Exception e) {
		}
		return l;
	}

	/**
	 * 字符串转布尔值
	 * 
	 * @param b
	 * @return 转换异常返回 false
	 */
	public static boolean toBool(String b) {
		boolean result = false;
		try {
			// parseBoolean does not throw; only "true" in any letter case gives true.
			result = Boolean.parseBoolean(b);
		} catch (Exception e) {
		}
		return result;
	}

	public static <T> boolean contains(T[] dataArray, T target) {
		boolean tag = false;
		for (T data : dataArray) {
			// The == test lets a null target match a null element; otherwise equals decides.
			if (data == target || (target != null && target.equals(data))) {
				tag = true;
				break;
			}
		}
		return tag;
	}

	public static boolean contains(long[] dataArray, Long target) {
		boolean tag = false;
		for (long data : dataArray) {
			// The long element is boxed before equals, so a null target never matches.
			if (target != null && (data == target || target.equals(data))) {
				tag = true;
				break;
			}
		}
		return tag;
	}

    /**
     * 按#拆分字符串
     *
     * @param str
     * @return
     */
    public static long[] explode(String str) {
        if (str == null  || str.trim().length() == 0) {
            return new long[] {};
        }

        // split drops trailing empty pieces, so implode's "3#5#" returns [3, 5]. An inner empty or
        // non-numeric piece becomes 0: "1##2" gives [1, 0, 2].
        String[] arr = str.split("#");

        long[] ids = new long[arr.length];

        for (int i = 0; i < arr.length; i++) {
            ids[i] = toLong(arr[i]);
        }

        return ids;
    }

    /**
     * #拼接成字符串
     *
     * @param arr
     * @return
     */
    public static String implode(long[] arr) {
        String result = "";

        if (arr != null && arr.length > 0) {
            for (long v : arr) {
                // Every value gets a trailing '#', so [3, 5] gives "3#5#", the form explode reads
                // back.
                result += String.valueOf(v) + "#";
            }
        }

        return result;
    }

    public static String getTimeZoneNumber() {
        StringBuilder sb = new StringBuilder(3);
        TimeZone tz = TimeZone.getDefault();
        // The raw offset leaves out daylight saving. Whole hours only: +8h is 480 minutes and
        // gives "+08", while +5:30 gives "+05".
        int offset = tz.getRawOffset();
        int offsetInMins = offset / 60000;
        char sign = '+';
        if (offsetInMins < 0) {
            sign = '-';
            offsetInMins = -offsetInMins;
        }

        sb.append(sign);
        appendNumber(sb, 2, offsetInMins / 60);

        return sb.toString();
    }

    /**
     * Zero-pads value on the left up to width digits; longer values are appended in full.
     */
    private static void appendNumber(StringBuilder sb, int width, int value) {
        String string = Integer.toString(value);
        for (int i = 0; i < width - string.length(); i++) {
            sb.append('0');
        }
        sb.append(string);
    }

    public static String getCurTime(){
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
        Date curDate =  new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    public static  String getSpecial12FormatTime(Calendar time) {

        if(time == null ) {
            return null;
        }else {

            StringBuffer timeString = new StringBuffer();
            int isPM = time.get(Calendar.AM_PM);
            // HOUR runs 0–11, so noon reads 0 and is shown as 12, while midnight stays "0:xx AM".
            // For 13:05 the result is "1:05 PM".
            int hour = time.get(Calendar.HOUR);
            if(isPM == 1 && hour == 0) {
                hour = 12;
            }
            timeString.append(String.valueOf(hour) + ":");
            String minute = String.valueOf(time.get(Calendar.MINUTE));
            if(minute.length() < 2)
                minute = "0" + minute;
            timeString.append(minute+ " ");

            timeString.append(isPM == Calendar.AM ?  "AM" : "PM");

            return timeString.toString();
        }
    }

    /**
	 * 时间小于2017年的为出厂数据
	 * @param curDate
	 * @return
	 */
	public static boolean isFactoryData(String curDate) {
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy");
		try {
			// The "yyyy" pattern reads only the leading year digits, so "2016-05-01 10:00:00"
			// gives 2016 and true. Unparseable text prints the trace and gives false.
			Date parse = formatter.parse(curDate);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(parse);
			int year = calendar.get(Calendar.YEAR);
			if (year < 2017) {
				return true;
			} else {
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * 判断字符串是否只有数字
     * @param str
     * @return
     */
    public static boolean isNumDigits(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int index = 0; index < str.length(); index++) {
            char cha = str.charAt(index);
            // Only ASCII 0–9 pass; a sign, a decimal point or a space returns false.
            if (cha < '0' || cha > '9') {
                return false;
            }
        }
        return true;
    }
}
