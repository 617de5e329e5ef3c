/*
 * A stand-in for the vendor's servers, written for RIIP (the real ones can't be had here).
 * This file: reads a multipart/form-data request body, as RIIP's MultipartRequest sends it.
 */
package com.prirarix.riip.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The text fields and the files of one multipart/form-data body. */
final class Multipart {

	/** One uploaded file: the name the client gave and its bytes. */
	static final class FilePart {
		final String fileName;
		final byte[] content;

		FilePart(String fileName, byte[] content) {
			this.fileName = fileName;
			this.content = content;
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	final Map<String, String> fields = new LinkedHashMap<>();
	final Map<String, FilePart> files = new LinkedHashMap<>();

	/**
	 * @param contentType the request's Content-Type header
	 * @param body        the whole request body
	 */
	static Multipart parse(String contentType, byte[] body) throws IOException {
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
			throw new IOException("not multipart/form-data: " + contentType);
		}
		Matcher m = BOUNDARY.matcher(contentType);
		if (!m.find()) {
			throw new IOException("no boundary in " + contentType);
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

		Multipart result = new Multipart();
		int pos = indexOf(body, delimiter, 0);
		if (pos < 0) {
			throw new IOException("no part in the body");
		}
		pos += delimiter.length;
		while (true) {
			// after a delimiter: "--" ends the body, CRLF starts a part
			if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') {
				break;
			}
			if (pos + 2 > body.length || body[pos] != '\r' || body[pos + 1] != '\n') {
				throw new IOException("malformed delimiter at " + pos);
			}
			int headersStart = pos + 2;
			int headersEnd = indexOf(body, headerEnd, headersStart);
			if (headersEnd < 0) {
				throw new IOException("part without headers end");
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int contentStart = headersEnd + headerEnd.length;
			int contentEnd = indexOf(body, nextDelimiter, contentStart);
			if (contentEnd < 0) {
				throw new IOException("part without closing delimiter");
			}
			byte[] content = Arrays.copyOfRange(body, contentStart, contentEnd);
			result.add(headers, content);
			pos = contentEnd + nextDelimiter.length;
		}
		return result;
	}

	private void add(String headers, byte[] content) {
		String disposition = null;
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				disposition = line;
			}
		}
		if (disposition == null) {
			return;
		}
		Matcher name = NAME.matcher(disposition);
		if (!name.find()) {
			return;
		}
		Matcher fileName = FILE_NAME.matcher(disposition);
		if (fileName.find()) {
			files.put(name.group(1), new FilePart(fileName.group(1), content));
		} else {
			fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
