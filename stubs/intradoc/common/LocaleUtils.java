// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

/**
 * Encodes a message key and its arguments as one string: "!key,arg1,arg2" followed by any prior
 * message text.
 */
public class LocaleUtils {
    public static String encodeMessage(String key, String priorMessage, Object arg1) {
        return encode(key, priorMessage, new Object[] {arg1});
    }

    public static String encodeMessage(String key, String priorMessage, Object arg1, Object arg2) {
        return encode(key, priorMessage, new Object[] {arg1, arg2});
    }

    private static String encode(String key, String priorMessage, Object[] args) {
        StringBuilder sb = new StringBuilder("!").append(key);
        for (Object arg : args) {
            sb.append(',').append(arg);
        }
        if (priorMessage != null) {
            sb.append(priorMessage);
        }
        return sb.toString();
    }
}
