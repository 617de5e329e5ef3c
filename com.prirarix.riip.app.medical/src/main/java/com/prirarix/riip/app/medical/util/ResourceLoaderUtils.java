/*
 * Reads a classpath resource under /resources into a UTF-8 string, and returns null instead of
 * throwing when it can't.
 */
package com.prirarix.riip.app.medical.util;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 *
 * @ClassName: ResourceLoaderUtils
 * @Description: 加載jar包中的資源文件成為字符串
 */
public class ResourceLoaderUtils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceLoaderUtils.class);

	/**
	 * 
	 *
	 * @Title: load
	 * @Description: 加載jar包中的資源文件成為字符串
	 * @param: @param jsPath
	 * @param: @return
	 * @param: @throws IOException    
	 * @return: String  
	 */
	public static String load(String jsPath) throws IOException {
		try {
			// jsPath goes after "/resources/" with no leading slash, so "login.js" resolves to
			// "/resources/login.js".
			InputStream in = ResourceLoaderUtils.class
					.getResourceAsStream("/resources/" + jsPath);
			String script = CharStreams.toString(new InputStreamReader(in,
					Charsets.UTF_8));
			System.out.println("read " + jsPath + " file success！");
			return script;
		} catch (Exception e) {
			// Every failure, including a missing resource, is logged and turned into null, so
			// callers must check the result.
			LOGGER.error("read medical file fail!!!",e);
			return null;
		}
	}
}
