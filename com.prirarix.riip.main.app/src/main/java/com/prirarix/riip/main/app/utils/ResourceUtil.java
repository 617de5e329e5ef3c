/*
 * Loads images from URIs and caches each successful load under its URI string, so later calls with
 * the same string return the same Image. Failures are logged, return null and are not cached, so
 * the next call tries again.
 */
package com.prirarix.riip.main.app.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按 URI（如 platform:/plugin/com.prirarix.riip.main.app/icons/connect.png）加载图片，每张只创建一次
 */
public class ResourceUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceUtil.class);

	private static final Map<String, Image> IMAGES = new HashMap<>();

	/**
	 * @return 图片；读取失败时返回 null
	 */
	public static Image getImage(String uri) {
		Image image = IMAGES.get(uri);
		if (image != null) {
			return image;
		}
		try (InputStream in = new URL(uri).openStream()) {
			// Created on the default display; cached images stay in the map and this class never
			// disposes them.
			image = new Image(Display.getDefault(), in);
		} catch (Exception e) {
			LOGGER.error("读取图片失败：" + uri, e);
			return null;
		}
		IMAGES.put(uri, image);
		return image;
	}
}
