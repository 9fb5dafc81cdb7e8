package io.quisque.enelxsdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtils {

    /**
     * UTF-8 encodes one value so that it fits both a path segment and a query value: a space
     * becomes %20, not '+'.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Every platform supports UTF-8
            throw new IllegalStateException(e);
        }
    }
}
