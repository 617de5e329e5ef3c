/*
 * Eagerly created singleton that reads a classpath resource under /workspace as a UTF-8 string.
 */
package com.prirarix.riip.app.medical.util;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceLoader.class);
	
	private static ResourceLoader instance = new ResourceLoader();

	public static ResourceLoader getInstance() {
		return instance;
	}

	private ResourceLoader() {

	}

	public String load(String jsPath) throws IOException {
		// The path is appended as given, so it needs a leading slash: "/a.js" becomes
		// "/workspace/a.js". A missing resource yields a null stream, and the reader constructor
		// then throws.
		InputStream in = this.getClass().getResourceAsStream("/workspace" + jsPath);
		String script = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
		return script;
	}
}
