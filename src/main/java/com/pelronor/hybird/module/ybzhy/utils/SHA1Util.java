package com.pelronor.hybird.module.ybzhy.utils;

import org.apache.http.NameValuePair;

import java.security.MessageDigest;
import java.util.List;

/**
 * The face server's apiSign: SHA-1, in lowercase hex, of the pairs written as name=value and
 * joined by "&", in list order.
 */
public class SHA1Util {

    public static String encodeSHA(List<NameValuePair> params) throws Exception {
        StringBuilder text = new StringBuilder();
        for (NameValuePair pair : params) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(pair.getName()).append('=').append(pair.getValue());
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
