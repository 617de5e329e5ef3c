/*
 * Process-wide synchronized String-to-String map, shared through a public static field.
 */
package com.prirarix.riip.core.misc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RiipReadCache {

    public static Map<String, String> CACHE = Collections.synchronizedMap(new HashMap<String, String>());

}
