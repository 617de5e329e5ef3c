/*
 * Declares a public class with no fields or methods.
 */
package com.prirarix.riip.plugin.tool.utils;

public class EhCacheUtil {
}
