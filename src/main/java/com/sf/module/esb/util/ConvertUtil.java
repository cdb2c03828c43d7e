/*
 * Static helpers that turn request strings into numbers, dates and timestamps, format dates back
 * to text, map a sex code to a Chinese label, and build warning text from message keys. Date
 * parsing tries the four pattern constants in a fixed order, from the full 24-hour form down to
 * the bare digit date. The string-to-timestamp path goes through that same parser and wraps its
 * ParseException as an unchecked exception. No helper keeps state; every call builds its own
 * SimpleDateFormat.
 */
package com.sf.module.esb.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>
 * Title:  转换类
 * </p>
 */
public class ConvertUtil {
    public final static String DATEFORMAT_PATTERN_24 = "yyyy-MM-dd HH:mm:ss";

    /**
     * hh is the 1–12 hour field and the pattern has no AM/PM marker, so text formatted with it
     * cannot tell morning from afternoon.
     */
    public final static String DATEFORMAT_PATTERN_12 = "yyyy-MM-dd hh:mm:ss";

    public final static String DATEFORMAT_PATTERN_SIMPLE = "yyyy-MM-dd";

    public final static String DATEFORMAT_PATTERN_NUMBER = "yyyyMMddHHmmss";

    public final static String DATEFORMAT_PATTERN_NUMBER_SIMPLE = "yyyyMMdd";

    /***
     * description :根据sex值转换成性别值 M : 男，其他 : 女
     * @param content
     * @return
     */
    public static String conventSex(String content) {
        // The test is case-sensitive: only exactly "M" maps to 男, and any other non-empty value,
        // including "m" or "F", maps to 女.
        if (content == null || content.toString().equals("")) {
            return "";
        }
        return (content.toString().equals("M")) ? "男" : "女";
    }

    /**
     * 把字符串 类型 转换成Int类型
     * 
     * @param value
     * @return
     */
    public static Integer convertStr2Int(String value) {
        // Whitespace-only input counts as blank and yields null. Other text that is not a decimal
        // int, such as "12a" or a value past Integer.MAX_VALUE, makes parseInt throw
        // NumberFormatException.
        return (value == null || "".equals(value.trim())) ? null : Integer.parseInt(value
                .trim());
    }

    /**
     * 把字符串 类型 转换成Long类型
     * 
     * @param value
     * @return
     */
    public static Long convertStr2Long(String value) {
        // Follows the same blank-to-null rule as convertStr2Int; non-numeric text or values beyond
        // the long range throw NumberFormatException.
        return (value == null || "".equals(value.trim())) ? null : Long.parseLong(value
                .trim());
    }

    /**
     * 把字符串 类型 转换成Double类型
     * 
     * @param value
     * @return
     */
    public static Double convertStr2Double(String value) {
        return (value == null || "".equals(value.trim())) ? null : Double
                .parseDouble(value.trim());
    }
    /**
     * 字符串的Date类型<br/>
     * 
     * <pre>
     * 依次按各标准格式进行转换，全部格式都无法解析时抛出异常
     * </pre>
     * 
     * @param dateStr
     *            日期字符串，日期字符串的样式必须与标准时间格式模式相同(yyyy-MM-dd
     *            HH:mm:ss,yyyy-MM-dd,yyyyMMddHHmmss,yyyyMMdd)
     * @return java.util.Date 返回空值或者日期信息
     * @throws java.text.ParseException  格式化类异常
     */
    public static Date convertStr2Date(String dateStr)throws ParseException {
        Date dateValue = null;
        // The blank test runs before trim, so "   " reaches the parsers, fails all four and ends
        // in a ParseException rather than null.
        if (dateStr != null && !"".equals(dateStr)) {
            try {
                // The longest pattern is tried first because parse(String) accepts a matching
                // prefix and ignores the rest: if "yyyy-MM-dd" were tried first, it would accept
                // "2014-07-31 09:42:36" and drop the time. For "2014-07-31", this attempt fails at
                // the missing space and the next one succeeds.
                SimpleDateFormat format = new SimpleDateFormat(DATEFORMAT_PATTERN_24);
                dateValue = format.parse(dateStr.trim());
            } catch (ParseException e) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(
                            DATEFORMAT_PATTERN_SIMPLE);
                    dateValue = format.parse(dateStr.trim());
                } catch (Exception e1) {
                    try {
                        SimpleDateFormat format = new SimpleDateFormat(
                                DATEFORMAT_PATTERN_NUMBER);
                        dateValue = format.parse(dateStr.trim());
                    } catch (Exception e2) {
                        // This is the last resort. Its ParseException is not caught, so it leaves
                        // the method as the declared checked exception.
                        SimpleDateFormat format = new SimpleDateFormat(
                                DATEFORMAT_PATTERN_NUMBER_SIMPLE);
                        dateValue = format.parse(dateStr.trim());
                    }
                }
            }
        }
        return dateValue;
    }

    /**
     * 得到时间变量的标准模式
     * @param dateStr
     * @return
     */
    public static String getDateStrParttern(String dateStr) {
        // Returns a label for the first pattern, in convertStr2Date's order, that parses the
        // input, or null for null or empty input. The labels use mi for minutes and hh24 for the
        // 24-hour hour, a notation different from the SimpleDateFormat constants.
        String parttern = null;
        Date dateValue = null;
        if (dateStr != null && !"".equals(dateStr)) {
            try {
                // Each label is set before its attempt, so after a failure it already names the
                // next candidate. When all four fail it ends as "yyyymmdd", and the null check
                // below resets it.
                parttern = "yyyy-mm-dd hh24:mi:ss";
                SimpleDateFormat format = new SimpleDateFormat(DATEFORMAT_PATTERN_24);
                dateValue = format.parse(dateStr.trim());

            } catch (ParseException e) {
                try {
                    parttern = "yyyy-mm-dd";
                    SimpleDateFormat format = new SimpleDateFormat(
                            DATEFORMAT_PATTERN_SIMPLE);
                    dateValue = format.parse(dateStr.trim());

                } catch (Exception e1) {
                    try {
                        parttern = "yyyymmddhh24miss";
                        SimpleDateFormat format = new SimpleDateFormat(
                                DATEFORMAT_PATTERN_NUMBER);
                        dateValue = format.parse(dateStr.trim());

                    } catch (ParseException e2) {
                        try {
                            parttern = "yyyymmdd";
                            SimpleDateFormat format = new SimpleDateFormat(
                                    DATEFORMAT_PATTERN_NUMBER_SIMPLE);
                            dateValue = format.parse(dateStr.trim());
                        } catch (ParseException e3) {
                        }
                    }
                }
            }
            // Reached when no pattern parsed the text, e.g. "abc". The result then falls back to
            // the full 24-hour label instead of null.
            if (dateValue == null) {
                parttern = "yyyy-mm-dd hh24:mi:ss";
            }
        }
        return parttern;
    }

    /**
     * 把日期 类型 转换成Timestamp类型
     * 
     * @param date
     * @return
     */
    public static Timestamp convertDate2Timestamp(Date date) {
        Timestamp timestamp = null;
        if (date != null) {
            timestamp = new Timestamp(date.getTime());
        }
        return timestamp;
    }

    /**
     * 把String 类型 转换成Timestamp类型
     * 
     * @param value
     * @return
     */
    public static Timestamp convertStr2Timestamp(String value) {
        Timestamp timestamp = null;
        // Only null is screened here. An empty string reaches convertStr2Date, which returns null,
        // so the timestamp is null too.
        if (value != null) {
            try {
                Date date = convertStr2Date(value);
                timestamp = convertDate2Timestamp(date);
            } catch (ParseException e) {
                // Turns the checked ParseException into an unchecked IllegalArgumentException that
                // keeps the cause, so callers need no throws clause.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        return timestamp;
    }

    /**
     * 字符串的Date类型<br/>
     * 
     * <pre>
     * 进行转换，如果转换出现异常 则抛出异常
     * </pre>
     * 
     * @param dateStr
     *            表示时间的字符窜，其内容与pattern的格式一致
     * @param pattern
     *            时间转换的标准模式
     * @return java.util.Date 返回空值或者日期信息
     * @throws java.text.ParseException    格式化类异常
     */
    public static Date convertStr2Date(String dateStr, String pattern)
            throws ParseException {
        Date dateValue = null;
        if (dateStr != null && !"".equals(dateStr)) {
            // Only this one pattern is tried, and any text after a match is ignored. An ill-formed
            // pattern makes the SimpleDateFormat constructor throw IllegalArgumentException.
            if (pattern == null || "".equals(pattern)) {
                pattern = DATEFORMAT_PATTERN_24;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            dateValue = format.parse(dateStr.trim());
        }
        return dateValue;
    }

    /**
     * 把日期类型转换为String
     * 
     * @param date
     *            要转换的日期信息
     * @param pattern
     *            时间转换的标准模式
     * @return 返回空值或者转换后的日期字符串
     */
    public static String convertDate2Str(Date date, String pattern) {
        String dateValue = null;
        if (date != null && !"".equals(date.toString())) {

            // A null or empty pattern means the 24-hour form, e.g. 2014-07-31 09:42:36.
            if (pattern == null || "".equals(pattern)) {
                pattern = DATEFORMAT_PATTERN_24;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            dateValue = format.format(date);
        }
        return dateValue;
    }

    /**
     * 根据错误messagekey和处理提示key转换成错误提示信息
     * @param message
     * @param errorKey
     * @param dealKey
     * @return
     */
    public static String convert2WarnStr(String message, final String errorKey,
            final String dealKey) {
        // Both keys are required; if either is null, the message comes back unchanged. Keys are
        // trimmed before lookup, and a missing entry in message.properties contributes empty text,
        // so two labelled lines are always appended.
        if (errorKey != null && dealKey != null) {
            String errorMsg = ToolsUtils.getConfigMsg(errorKey.trim());
            String dealMsg = ToolsUtils.getConfigMsg(dealKey.trim());
            errorMsg = (errorMsg == null) ? "" : errorMsg;
            dealMsg = (dealMsg == null) ? "" : dealMsg;
            message += new StringBuilder("\n 异常描述：").append(errorMsg)
                    .append("\n 解决方法：").append(dealMsg).append("\n").toString();
        }
        return message;
    }

}
