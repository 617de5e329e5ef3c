/*
 * Reports whether a host answers InetAddress.isReachable within 3 seconds on every one of the
 * given attempts, with a one-second pause between attempts. The first miss or any exception
 * returns false. main times a five-attempt check.
 */
package com.prirarix.riip.firmwareupgrade.core.utils;

import java.net.InetAddress;

public class PingUtils {

	public static boolean ping(String ip, int times) {// times 表示ping 的次数
		// 3000含义是ms；也就是3s，timeOut是连接的超时时间；
		try {
			InetAddress address = InetAddress.getByName(ip);
			for (int i = 0; i < times; i++) {
				boolean flag = address.isReachable(3000);
				if (!flag) {
					return false;
				}
				Thread.sleep(1000);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		long begin = System.currentTimeMillis();
		System.out.println();
		boolean flag = ping("172.18.157.199", 5);
		System.out.println("flag = " + flag);
		long time = System.currentTimeMillis() - begin;
		System.out.println("time = " + time);
	}
}
