/*
 * Static helpers that read a URL's redirect target and save a URL's body to a file. A main method
 * chains the two for a manual run from the working directory.
 */
package com.prirarix.riip.main.toolkit.util;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtils {

	public static File download(String downloadUrl, File downLoadFile) throws IOException {
		// Creating the parent folders lets callers pass a path whose folders do not exist yet.
		Files.createParentDirs(downLoadFile);
		FileOutputStream outputStream = new FileOutputStream(downLoadFile);
		URL url = new URL(downloadUrl);
		URLConnection connection = url.openConnection();
		InputStream inputStream = connection.getInputStream();
		// The whole body is held in memory before it is written, so the archive size is bounded by
		// the heap.
		byte[] bytes = ByteStreams.toByteArray(inputStream);
		outputStream.write(bytes);
		outputStream.flush();
		inputStream.close();
		outputStream.close();
	    return downLoadFile;
	}
	
	// returns the Location header without following the redirect
	public static String getRedirectUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        // Returns null when the response has no Location header, and new URL(null) in download
        // then throws MalformedURLException.
        return conn.getHeaderField("Location");
    }
	
	/**
	 * Saves to a relative path, so the file lands under the current working directory.
	 */
	public static void main(String[] args) throws IOException {
		String downloadUrl = DownloadUtils.getRedirectUrl("https://cloud.vendor.example/cx/tools/noctool");
		File downloadFile = download(downloadUrl, new File("workspace/noctool.zip"));
		if(downloadFile.exists()) {
			System.out.println("downloadFile = " + downloadFile);
		} else {
			System.out.println("download fail");
		}
	}
}
