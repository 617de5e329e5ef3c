/*
 * Process-wide synchronized string list plus a stop flag, both shared through static members.
 */
package com.prirarix.riip.core.misc;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RiipSendCache {
    /**
     * Single calls lock the list; iteration needs an explicit synchronized block on CACHE.
     */
    public static final List<String> CACHE = Collections.synchronizedList(new LinkedList <String>());
    private static boolean            stop  = false;

    public static boolean isSTOP() {

        return stop;
    }

    public static void setSTOP(boolean STOP) {

        stop = STOP;
    }
}
