/*
 * Reads the classpath resource /com/prirarix/riip/core/common-header.js into a UTF-8 string and
 * returns it. If the CommonHeader field is non-null, that value is returned instead. Any failure
 * prints a stack trace and yields an empty string.
 */
package com.prirarix.riip.core.utils;

import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.nio.charset.Charset;

public class CommonHeaderUtil {
    private static String CommonHeader = null;
    
    public static String getCommomHeader() {
        if (CommonHeader != null) {
            return CommonHeader;
        }
        String headerScript = "";
        try {
            InputStream in = CommonHeaderUtil.class
                    .getResourceAsStream("/com/prirarix/riip/core/common-header.js");
            // A missing resource gives a null stream, so this read throws and is caught, leaving
            // headerScript empty.
            headerScript = new String(ByteStreams.toByteArray(in),Charset.forName("utf-8"));
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return headerScript;
    }
    
    public static void main(String[] args) {
        String str = CommonHeaderUtil.getCommomHeader();
        System.out.println(str);
    }
}
