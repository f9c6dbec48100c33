/*
 * Treats a string switch as on only when it trims to "true", ignoring case.
 */
package util;

// 读取字符串开关配置
public class ConfigUtils {

    public static boolean isEnabled(String value) {
        return value.trim().equalsIgnoreCase("true");
    }
}
