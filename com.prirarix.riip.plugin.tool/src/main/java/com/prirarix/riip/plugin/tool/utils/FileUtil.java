/*
 * Recursively deletes a directory tree and measures a tree's total size in megabytes. Both walk
 * children through listFiles, which yields null for a plain file or an unreadable directory, and
 * both also accept a single file.
 */
package com.prirarix.riip.plugin.tool.utils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 删除文件夹及其中的所有内容
     *
     * @param dir 文件夹（也可以是文件）
     * @return 是否删除成功
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Stops at the first child that cannot be deleted, leaving the remaining
                    // entries in place, and reports failure without trying the parent.
                    if (!deleteDir(child)) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * 计算文件夹大小
     *
     * @param dir 文件夹（也可以是文件）
     * @return 大小，单位MB
     */
    public static double getDirSize(File dir) {
        // Divides bytes by 1024 twice: 1572864 bytes gives 1.5.
        return getSize(dir) / 1024.0 / 1024.0;
    }

    private static long getSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // A path that does not exist is neither a file nor a listable directory, so it counts as 0
        // bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }
}
