/*
 * Checks reachability by sending one HEAD request to the configured download base URL. Any HTTP
 * response counts as available, whatever its status code; an IOException is logged and gives
 * false.
 */
package com.prirarix.riip.main.app.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络检查
 */
public class NetUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetUtils.class);

	/**
	 * In milliseconds, applied to both connect and read, so one check can take about ten seconds.
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * 检查能否连上服务器（配置文件中的download.baseurl），服务器有应答即为网络可用
	 */
	public static boolean checkNetwork() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(PropertiesUtil.DOWNLOAD_BASE_URL)
					.openConnection();
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.getResponseCode();
			connection.disconnect();
			return true;
		} catch (IOException e) {
			LOGGER.warn("无法连接服务器：" + PropertiesUtil.DOWNLOAD_BASE_URL, e);
			return false;
		}
	}
}
