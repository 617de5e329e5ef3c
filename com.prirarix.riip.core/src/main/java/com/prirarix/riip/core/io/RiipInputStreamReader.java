/*
 * Decodes an input stream with a given charset and polls it until a marker string appears or a
 * time limit passes. Both methods collect everything read into one buffer and search the whole
 * buffer after each poll. On a match they return the full buffer text. On timeout they throw
 * RiipTimeoutException carrying the partial text, and any other error becomes
 * RiipReceiveException.
 */
package com.prirarix.riip.core.io;

import com.prirarix.riip.core.exception.RiipReceiveException;
import com.prirarix.riip.core.exception.RiipTimeoutException;
import com.prirarix.riip.core.utils.EscaperUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * 读取输入流直到出现指定结束符或超时
 *
 */
public class RiipInputStreamReader extends InputStreamReader {

    public RiipInputStreamReader(InputStream in, Charset charset) {
        super(in, charset);
    }

    public String readUntil(String endStr, int timeout) throws RiipTimeoutException,
            RiipReceiveException {
        String escaperEndStr = EscaperUtils.escaperRegex(endStr);
        Pattern pattern = Pattern.compile(escaperEndStr);
        StringBuilder sb = new StringBuilder();
        char[] chars = new char[8196];
        int readCount = -1;
        // The timeout counts whole seconds because elapsed milliseconds are divided by 1000. With
        // timeout 2, polling continues while less than 2000 ms have passed. With timeout 0, the
        // loop never runs and a timeout with empty text is thrown at once.
        long begin = System.currentTimeMillis();

        /*检查超时*/
        while ((System.currentTimeMillis() - begin) / 1000 < timeout) {
            try {
                // Reading only when ready() keeps the loop from blocking past the time limit. Each
                // pass takes at most 8196 chars and appends them.
                if (super.ready() && (readCount = super.read(chars)) != -1) {
                    sb.append(new String(chars, 0, readCount));
                }

                // find() searches the whole buffer, so the marker can appear anywhere in the
                // output, not only at its end. Without a match, the loop sleeps 1 ms before
                // polling again.
                if (!pattern.matcher(sb.toString()).find()) {
                    Thread.sleep(1);
                    continue;
                } else {
                    return sb.toString();
                }
            } catch (Exception exp) {
                // Any exception in the loop, including an interrupt during the sleep, is wrapped
                // as RiipReceiveException. The timeout exception is thrown outside the try and is
                // not wrapped.
                throw new RiipReceiveException(
                        "接收异常，endstr" + endStr + " timeout:" + timeout, exp);
            }
        }

        throw new RiipTimeoutException("执行命令超时", sb.toString());
    }

    public ReadUntilStrsResult readUntilStrs(String[] endStrs, int timeout)
            throws RiipTimeoutException, RiipReceiveException {
        // Builds one alternation with each escaped marker as its own group, in the form (a)|(b).
        // An empty array yields the empty pattern, which matches on the first pass.
        String regexpStr = "";
        for (int i = 0; i < endStrs.length; i++) {
            String escaperEndStr = EscaperUtils.escaperRegex(endStrs[i]);
            if (i == endStrs.length - 1) {
                regexpStr = regexpStr + "(" + escaperEndStr + ")";
            } else {
                regexpStr = regexpStr + "(" + escaperEndStr + ")|";
            }
        }

        Pattern pattern = Pattern.compile(regexpStr);
        StringBuilder sb = new StringBuilder();
        char[] chars = new char[8196];
        int readCount = -1;
        long begin = System.currentTimeMillis();

        /*检查超时*/
        while ((System.currentTimeMillis() - begin) / 1000 < timeout) {
            try {
                if (super.ready() && (readCount = super.read(chars)) != -1) {
                    sb.append(new String(chars, 0, readCount));
                }

                if (!pattern.matcher(sb.toString()).find()) {
                    Thread.sleep(1);
                    continue;
                } else {

                    // The returned index is 1-based and follows array order, not position in the
                    // text. With markers {"#", ">"} and text "a>b#", the result is 1 because "#"
                    // is checked first. Index 0 is returned when indexOf finds no marker, as with
                    // an empty array.
                    for (int i = 0; i < endStrs.length; i++) {
                        if (sb.toString().indexOf(endStrs[i]) > -1) {
                            return new ReadUntilStrsResult(i + 1, sb.toString());
                        }
                    }

                    return new ReadUntilStrsResult(0, sb.toString());
                }

            } catch (Exception exp) {
                throw new RiipReceiveException("接收异常，endstrs" + endStrs.toString() + " timeout:"
                        + timeout, exp);
            }
        }

        throw new RiipTimeoutException("执行命令超时", sb.toString());
    }
}
