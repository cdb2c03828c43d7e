/*
 * Reads configuration and message texts from properties files and offers small string-decoding
 * helpers. System settings come from sysconf.properties, loaded on first use and cached in a
 * static field until setResourceFile clears it. Message texts are reloaded from
 * /message.properties on every lookup. Other helpers choose a download path by the platform's file
 * separator, Base64-decode text, decrypt through DeCoder with a configured key, and turn XML
 * entity references back into characters.
 */
package com.sf.module.esb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * <p>
 * Title: 工具类
 * </p>
 */

public class ToolsUtils {

    public static String OS_TYPE_CODE_AIX = "Linux";

    public static String OS_TYPE_CODE_WINDOWS = "Windows";

    public static String OS_TYPE_CODE_UNKNOWN = "Unknown";

    /**
     * The name has no leading slash, so a classpath lookup resolves it relative to this class's
     * package folder. By contrast, /message.properties resolves from the classpath root.
     */
    private static String resourceFile = "sysconf.properties";

    private static Properties sysProperties = null;

    private static String ESB_DECRYPT_KEY ;

    /**
     * 获取系统配置信息
     * @param key
     * @return
     */
    public static String getConfig(String key) {
        return getPropertiesConfigFile().getProperty(key);
    }

    /**
     * 获取提示信息配置
     * @param key
     * @return
     */
    public static String getConfigMsg(String key) {
        String msgProperties = "/message.properties";

        return getPropertiesConfigFile(msgProperties).getProperty(key);
    }

    /**
     * 获取系统配置信息
     * @return
     */
    public static Properties getPropertiesConfigFile() {
        if (sysProperties == null) {
            sysProperties = getPropertiesConfigFile(resourceFile);
        }
        return sysProperties;
    }

    /**
     * <pre>
     * 获取系统配置信息
     * </pre>
     * @param resourceFile 配置文件路径
     * @return    属性配置对象
     */
    public static Properties getPropertiesConfigFile(String resourceFile) {
        Properties prop = new Properties();
        try {
            File file = new File(resourceFile);
            // An absolute path is opened from disk; anything else is a classpath lookup. A missing
            // resource gives a null stream, so load throws and the fallback below retries the
            // classpath. The Properties then stay empty, and getProperty returns null instead of
            // failing.
            try (InputStream in = file.isAbsolute() ? new FileInputStream(file)
                    : ToolsUtils.class.getResourceAsStream(resourceFile)) {
                prop.load(in);
            } catch (Exception e) {
                try (InputStream in = ToolsUtils.class.getResourceAsStream(resourceFile)) {
                    if (in != null)
                        prop.load(in);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return prop;
    }

    /**
     * 根据windows/unix 环境，获取对应的下载文件路径
     * @return
     */
    public static String getEsbDownloadPath() {
        // The Unix key applies wherever the separator is "/", which getOsType labels Linux.
        if (OS_TYPE_CODE_AIX.equals(getOsType())) {
            return getConfig("esb.download_path_unix");
        } else {
            return getConfig("esb.download_path");
        }

    }

    /**
     * 获取系统类型
     * @return
     */
    public static String getOsType() {
        if ("\\".equals(File.separator)) {
            return OS_TYPE_CODE_WINDOWS;
        } else if ("/".equals(File.separator)) {
            return OS_TYPE_CODE_AIX;
        } else {
            return OS_TYPE_CODE_UNKNOWN;
        }
    }

    /**
     * 字符串转换成byte型
     * @param data
     * @return
     */
    public static byte[] decode64(String data) {
        byte[] byteArr = null;
        if (data != null && !"".equals(data)) {
            try {
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet. Malformed input is printed and yields null, as does null or empty
                // input.
                byteArr = Base64.getMimeDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }else {
            return null;
        }
        return byteArr;
    }

    public static String decrypt(String data) {
        if (data != null && !"".equals(data)) {
            try {
                // The key is reread from configuration on each call. On any decryption error the
                // input is returned unchanged.
                ESB_DECRYPT_KEY = getConfig("esb.decrypt_key");
                return DeCoder.decrypt(data, ESB_DECRYPT_KEY);
            } catch (Exception e) {
                e.printStackTrace();
                return data;
            }
        }else {
            return data;
        }
    }

    /**
     * 解析xml字符串中特殊字符
     * @param data
     * @return
     */
    public static String decode(String data) {
        if (data != null && !"".equals(data)) {
            data = data.replace("&gt;", ">");
            data = data.replace("&lt;", "<");
            data = data.replace("&quot;", "\"");
            data = data.replace("&apos;", "'");
            // &amp; is replaced last so escaped text is unescaped only once: "&amp;lt;" becomes
            // "&lt;", not "<".
            data = data.replace("&amp;", "&");
            return data;
        }else {
            return data;
        }
    }

    public void setResourceFile(String rf) {
        ToolsUtils.resourceFile = rf;
        // Clearing the cache makes the next getConfig load the newly named file.
        sysProperties = null;
    }

    /**
     * 获取sytem config 配置的文件名称
     * @return String
     */
    public static String getResourceFile() {
        return resourceFile;
    }

    public static boolean isEmpty(String str) {
        // A string of only whitespace is not treated as empty.
        if (str == null || "".equals(str)) {
            return true;
        } else {
            return false;
        }
    }
}
