/*
 * Builds URL text by appending a query parameter with the right separator. It also percent-encodes
 * values as UTF-8, rewriting URLEncoder output so that spaces, asterisks and tildes follow RFC
 * 3986. encodeNullable encodes null as the empty string.
 */
package com.tencent.ysdk.libware.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {
    public static String encodeNullable(String s) {
        if(s == null) {
            s = "";
        }
        return UrlUtil.encodeRfc3986(s);
    }

    /**
     * 在URL后面附加param参数
     */
    public static String appendParam(String url, String param) {

        // An empty url returns "" and discards the param. An empty param still leaves the
        // separator, e.g. "a?b=1" becomes "a?b=1&".
        if (StringUtil.isEmpty(url)) {
            return "";
        }

        if (url.contains("?")) {
            url = url + "&";
        } else {
            url = url + "?";
        }

        if (!StringUtil.isEmpty(param)) {
            url = url + param;
        }

        return url;
    }


    /**
     * 符合RFC 3986标准的URL百分号编码
     * Java自带的URLEncode与RFC 3986对于空格和星号的处理不同，所以需要转换下
     */
    public static String encodeRfc3986(String value) {
        String encoded = "";
        // If UTF-8 were unsupported, encoded stays "" and the method returns "".
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        StringBuffer sb = new StringBuffer(encoded.length());
        int focus = 0;

        while (focus < encoded.length()) {
            char c = encoded.charAt(focus);
            // URLEncoder leaves '*' as is and writes spaces as '+', so both are rewritten here.
            if (c == '*') {
                sb.append("%2A");
            }
            else if (c == '+') {
                sb.append("%20");
            }
            else if (
                    c == '%'
                    && (focus + 1) < encoded.length()
                    && encoded.charAt(focus + 1) == '7'
                    && encoded.charAt(focus + 2) == 'E') {
                // Turns "%7E" back into '~' and skips its two hex digits. For example, "a b*~"
                // encodes to "a+b*%7E" and ends as "a%20b%2A~".
                sb.append('~');
                focus += 2;
            }
            else {
                sb.append(c);
            }
            focus++;
        }

        return sb.toString();
    }
}
