/*
 * Stand-in for WindowBuilder's generated helper ResourceManager, written for RIIP
 * from the calls the RIIP screens make (not WindowBuilder's own source).
 */
package org.eclipse.wb.swt;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

/**
 * 按插件（bundle）加载图片并缓存，每张图片只创建一次。
 */
public class ResourceManager {

	private static final Map<String, Image> PLUGIN_IMAGES = new HashMap<>();

	/**
	 * RGB 颜色，同 {@link SWTResourceManager#getColor(int, int, int)}
	 */
	public static Color getColor(int r, int g, int b) {
		return SWTResourceManager.getColor(r, g, b);
	}

	/**
	 * 读取插件中的图片，如 getPluginImage("com.prirarix.riip.main.app", "icons/folder.png")
	 *
	 * @return 图片；插件或文件不存在、图片无法读取时返回 null
	 */
	public static Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + '/' + path;
		Image image = PLUGIN_IMAGES.get(key);
		if (image != null) {
			return image;
		}
		try {
			Bundle bundle = Platform.getBundle(symbolicName);
			if (bundle == null) {
				return null;
			}
			URL url = bundle.getEntry(path);
			if (url == null) {
				return null;
			}
			try (InputStream in = url.openStream()) {
				image = new Image(Display.getDefault(), in);
			}
		} catch (Exception e) {
			return null;
		}
		PLUGIN_IMAGES.put(key, image);
		return image;
	}
}
