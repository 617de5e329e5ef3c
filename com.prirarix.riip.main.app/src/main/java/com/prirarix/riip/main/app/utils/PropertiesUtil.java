/*
 * Loads workspace/riip.properties under the working directory once, at class initialisation, and
 * exposes its values through get and three constants read at the same time. A missing or
 * unreadable file is logged and leaves the properties empty, so every lookup then returns null.
 */
package com.prirarix.riip.main.app.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取 workspace/riip.properties 中的服务器地址等配置
 */
public class PropertiesUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtil.class);

	/**
	 * Declared after LOGGER and before the constants: static fields initialise in order, so load()
	 * can log and get() finds the map ready.
	 */
	private static final Properties PROPERTIES = load();

	public static final String DOWNLOAD_BASE_URL = get("download.baseurl");

	public static final String LOCAL_CLOUD_UPLOAD_URL = get("local.cloud.upload.url");

	public static final String CSOS_UPLOAD_URL = get("csos.upload.url");

	public static String get(String key) {
		return PROPERTIES.getProperty(key);
	}

	private static Properties load() {
		Properties properties = new Properties();
		File file = new File(System.getProperty("user.dir") + "/workspace/riip.properties");
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (Exception e) {
			LOGGER.error("读取配置文件失败：" + file, e);
		}
		return properties;
	}
}
