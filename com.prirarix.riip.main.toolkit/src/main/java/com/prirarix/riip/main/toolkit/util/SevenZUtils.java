/*
 * Extracts every entry of a 7z archive into a target directory, creating folders as needed. It
 * rejects any entry whose path resolves outside that directory.
 */
package com.prirarix.riip.main.toolkit.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.FileUtils;

public class SevenZUtils {

	/**
	 * 解压7z文件
	 * 
	 * @param orgPath
	 *            7z文件路径
	 * @param targetDir
	 *            解压到的目录
	 */
	public static void decompress(String orgPath, File targetDir) throws IOException {
		// The trailing separator stops a sibling such as "out2" from passing the prefix check for
		// "out".
		String targetPath = targetDir.getCanonicalPath() + File.separator;
		try (SevenZFile sevenZFile = new SevenZFile(new File(orgPath))) {
			SevenZArchiveEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = sevenZFile.getNextEntry()) != null) {
				File file = new File(targetDir, entry.getName());
				// 不解压到目标目录以外
				if (!file.getCanonicalPath().startsWith(targetPath)) {
					// Throwing stops the extraction; entries already written stay on disk.
					throw new IOException("压缩文件中的路径不在解压目录内：" + entry.getName());
				}
				if (entry.isDirectory()) {
					FileUtils.forceMkdir(file);
					continue;
				}
				FileUtils.forceMkdirParent(file);
				// An existing file is overwritten. read() returns bytes of the current entry only,
				// and -1 at its end.
				try (OutputStream out = new FileOutputStream(file)) {
					int len;
					while ((len = sevenZFile.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				}
			}
		}
	}
}
