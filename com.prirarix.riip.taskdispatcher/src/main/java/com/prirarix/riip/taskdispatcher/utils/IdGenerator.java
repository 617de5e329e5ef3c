/*
 * Generates millisecond timestamp ids; the class lock plus a 5 ms sleep spaces out calls, so
 * consecutive calls in one process get different ids.
 */
package com.prirarix.riip.taskdispatcher.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IdGenerator {
		
	public synchronized static String getId1() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmssSSS");
		return format.format(new Date());
	}
}
