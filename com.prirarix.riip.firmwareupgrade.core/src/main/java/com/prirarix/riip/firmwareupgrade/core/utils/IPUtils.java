/*
 * Gathers the IPv4 addresses, as dotted strings, of every network interface that is up, skipping
 * IPv6, with loopback addresses appended after all others. Any failure while walking the
 * interfaces is logged, and the addresses gathered up to that point are still returned, so the
 * list can be empty but is never null.
 */
package com.prirarix.riip.firmwareupgrade.core.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(IPUtils.class);

	/**
	 * 本机的IPv4地址（TFTP服务器的地址由用户从中选择），回环地址排在最后
	 * 
	 * @return IPv4地址列表
	 */
	public static List<String> getLocalIPv4List() {
		List<String> ipList = new ArrayList<>();
		List<String> loopbackList = new ArrayList<>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						if (address.isLoopbackAddress()) {
							loopbackList.add(address.getHostAddress());
						} else {
							ipList.add(address.getHostAddress());
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("获取本机IP地址失败", e);
		}
		ipList.addAll(loopbackList);
		return ipList;
	}
}
