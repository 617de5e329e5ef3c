/*
 * Accepts a file when its whole name matches the prefix regex, then "_", two lowercase letters, an
 * optional "_" plus two uppercase letters, and the xmi ending, as in "plugin-info_zh_CN.xmi".
 */
package com.prirarix.riip.plugin.tool.misc;

import java.io.File;
import java.io.FileFilter;

/**
 * I18n文件筛选器，筛选文件名为 前缀_[a-z]{2}(_[A-Z]{2})?.xmi 的文件，默认前缀为.*, 
 * 如果要筛选插件信息对应的i18n文件，则前缀为 "plugin-info".
 * 
 */
public class I18nFileFilter implements FileFilter {
	private String prefix;

	public I18nFileFilter(String prefix) {
		this.prefix = prefix;
	}

	public I18nFileFilter() {
		this.prefix = ".*";
	}

	@Override
	public boolean accept(File pathname) {
		if (pathname.getName().matches(prefix + "_[a-z]{2}(_[A-Z]{2})?.xmi")) {
			return true;
		}
		return false;
	}
}
