/*
 * Stand-in for WindowBuilder's generated helper SWTResourceManager, written for RIIP
 * from the calls the RIIP screens make (not WindowBuilder's own source).
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * 缓存界面用到的颜色、字体、光标，每种只创建一次。
 */
public class SWTResourceManager {

	private static final Map<RGB, Color> COLORS = new HashMap<>();

	private static final Map<String, Font> FONTS = new HashMap<>();

	private static final Map<Integer, Cursor> CURSORS = new HashMap<>();

	/**
	 * 系统颜色，如 SWT.COLOR_WHITE（由 Display 管理，无需缓存）
	 */
	public static Color getColor(int systemColorID) {
		// WindowBuilder's SWTResourceManager uses Display.getCurrent() here, which is null off the
		// UI thread; this stub uses Display.getDefault() instead.
		return Display.getDefault().getSystemColor(systemColorID);
	}

	/**
	 * RGB 颜色
	 */
	public static Color getColor(int r, int g, int b) {
		return getColor(new RGB(r, g, b));
	}

	/**
	 * RGB 颜色
	 */
	public static Color getColor(RGB rgb) {
		Color color = COLORS.get(rgb);
		if (color == null) {
			color = new Color(Display.getDefault(), rgb);
			COLORS.put(rgb, color);
		}
		return color;
	}

	/**
	 * 光标，如 SWT.CURSOR_HAND
	 */
	public static Cursor getCursor(int id) {
		Cursor cursor = CURSORS.get(id);
		if (cursor == null) {
			cursor = new Cursor(Display.getDefault(), id);
			CURSORS.put(id, cursor);
		}
		return cursor;
	}

	/**
	 * 字体，如 getFont("Microsoft YaHei UI", 12, SWT.NORMAL)
	 */
	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = FONTS.get(key);
		if (font == null) {
			font = new Font(Display.getDefault(), name, height, style);
			FONTS.put(key, font);
		}
		return font;
	}
}
