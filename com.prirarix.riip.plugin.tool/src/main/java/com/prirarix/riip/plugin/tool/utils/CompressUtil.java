/*
 * Packs files or directory trees into zip archives and reads them back, either one entry as a
 * UTF-8 string or the whole archive into a directory. compressDir walks the tree with getAllFiles
 * and names each entry with getEntryName, so entry names are relative paths with forward slashes
 * and directory names end in a slash; extractEntry and unzip accept names in that form. unzip
 * checks each entry path against the target directory and hands file entries to unzipFiles while
 * the stream is positioned on that entry.
 */
package com.prirarix.riip.plugin.tool.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CompressUtil {

    /**
     * Writes a zip holding a single entry named after the source file, copying its bytes in
     * fixed-size chunks; any failure, checked or not, reaches the caller as a RuntimeException.
     */
    public static void compressFile(File srcFile, File zipFile) {
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
            String entryName = srcFile.getName();
            ZipEntry zipEntry = new ZipEntry(entryName);
            zipOut.putNextEntry(zipEntry);

            // 读取源文件
            InputStream inputStream = new FileInputStream(srcFile);
            byte[] buffer = new byte[8196];
            int readCount = -1;
            while ((readCount = inputStream.read(buffer)) != -1)
            {
                zipOut.write(buffer, 0, readCount);
            }

            inputStream.close();
            // The entry is closed before the stream, and closing the stream finishes the archive;
            // without that close the zip file is left incomplete.
            zipOut.closeEntry();
            zipOut.close();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Zips everything below dir, not dir itself: for dir /a/b, the file /a/b/c/d.txt becomes entry
     * c/d.txt and the subdirectory /a/b/c becomes entry c/.
     */
    public static void compressDir(File dir, File zipFile) {
        // The list is in pre-order, so each directory entry is written before the entries of its
        // contents.
        List<File> files = getAllFiles(dir);
        ZipOutputStream zipOut = null;
        try {
            zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
            for (File file : files) {
                String entryName = getEntryName(dir, file);
                ZipEntry zipEntry = new ZipEntry(entryName);
                zipOut.putNextEntry(zipEntry);

                // Directory entries are written with no data; only regular files get their bytes
                // copied.
                if (file.isFile()) {
                    // 读取源文件
                    InputStream inputStream = new FileInputStream(file);
                    byte[] buffer = new byte[8196];
                    int readCount = -1;
                    while ((readCount = inputStream.read(buffer)) != -1)
                    {
                        zipOut.write(buffer, 0, readCount);
                    }
                    inputStream.close();
                }
                zipOut.closeEntry();

            }
            zipOut.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the whole content of one entry, read into memory and decoded as UTF-8. fileToExtract
     * must match the stored name exactly, such as c/d.txt as written by compressDir, because
     * getEntry returns null otherwise and getInputStream then fails.
     */
    public static String extractEntry(File srcZip, String fileToExtract) throws Exception {
        if (!srcZip.exists() && srcZip.length() <= 0) {
            throw new Exception("要解压的文件不存在!");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipFile zipFile = new ZipFile(srcZip);
        ZipEntry zipEntry = zipFile.getEntry(fileToExtract);
        InputStream inputStream = zipFile.getInputStream(zipEntry);

        byte buf[] = new byte[8196];
        int readCount = -1;
        while ((readCount = inputStream.read(buf)) > -1) {
            bytes.write(buf, 0, readCount);
        }

        inputStream.close();
        zipFile.close();

        return new String(bytes.toByteArray(), Charset.forName("utf-8"));
    }

    /**
     * Collects every file and directory below dir recursively, adding each directory before its
     * own contents; dir must be a readable directory, since listFiles returns null otherwise.
     */
    private static List<File> getAllFiles(File dir) {
        List<File> fileList = new ArrayList<>();
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                fileList.add(file);
                fileList.addAll(getAllFiles(file));
            } else {
                fileList.add(file);
            }
        }
        return fileList;
    }

    private static String getEntryName(File baseDir, File file) {
        // Strips the base path plus separator, then turns backslashes into the forward slashes zip
        // names use: with base C:\a\b, the file C:\a\b\c\d.txt first becomes c\d.txt and then
        // c/d.txt.
        String name = file.getAbsolutePath().replace(baseDir.getAbsolutePath() + File.separator, "");
        name = name.replace("\\", "/");
        // The trailing slash is what makes ZipEntry.isDirectory true for this entry, which unzip
        // relies on to create a directory instead of writing a file.
        if (file.isDirectory()) {
            name += "/";
        }
        return name;
    }


    /**
     * 解压文件
     *
     * @param zipFilePath    压缩文件路径
     * @param unzipFilePath  解压后存放目录
     * @param charset        解压所用字符集
     * @throws IOException
     */
    public static void unzip(String zipFilePath, String unzipFilePath, Charset charset) throws IOException {
        //解压目录不存在则先创建
        if (!Files.exists(Paths.get(unzipFilePath))) {
            // createDirectories also creates any missing parent directories of the target.
            Files.createDirectories(Paths.get(unzipFilePath));
        }
        // This normalized absolute form of the target is the prefix that every entry path must
        // stay under.
        Path basePath = Paths.get(unzipFilePath).toAbsolutePath().normalize();
        //打开压缩文件
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFilePath), charset)) {
            //创建一个文件条目
            ZipEntry entry = zipInputStream.getNextEntry();

            while (entry != null) {
                //文件条目对应的文件或目录(相对压缩根目录的解压文件相对路径)
                Path filePath = Paths.get(unzipFilePath, entry.getName());
                //防止条目路径跳出解压目录
                if (!filePath.toAbsolutePath().normalize().startsWith(basePath)) {
                    throw new IOException("Illegal zip entry: " + entry.getName());
                }

                //判断文件条目是文件还是目录
                if (!entry.isDirectory()) {
                    //如果是文件则调用unzipFiles方法解压
                    unzipFiles(zipInputStream, filePath);
                } else {
                    //如果是目录则在相应的目录下创建
                    Files.createDirectories(filePath);
                }

                //关闭文件条目写入流，准备解压下一个文件条目
                zipInputStream.closeEntry();
                //文件条目指向下一个
                entry = zipInputStream.getNextEntry();
            }
        }
    }

    /**
     * 读取压缩文件流并写入到指定解压目录
     *
     * @param zipInputStream 压缩文件流
     * @param unzipFilePath  解压文件目标路径
     * @throws IOException
     */
    public static void unzipFiles(ZipInputStream zipInputStream, Path unzipFilePath) throws IOException {
        // Reads only to the end of the current entry, because ZipInputStream reports -1 there
        // rather than at the end of the archive, so the caller must call getNextEntry first. An
        // existing file at the path is overwritten, and its parent directory must already exist.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(unzipFilePath.toAbsolutePath().toString()))) {
            byte[] bytesIn = new byte[1024];
            int read = 0;
            while ((read = zipInputStream.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    /**
     * Sample run: compresses a directory into a sibling .zip with the same base name, then
     * extracts it into another directory using the platform default charset for entry names.
     */
    public static void main(String[] args) throws IOException {
        String dirPath = "D:/Program/app/app-main/com.example.main.app/workspace/task-packages/20181029-135329191";
        File zipFile = new File(dirPath + ".zip");
        CompressUtil.compressDir(new File(dirPath), zipFile);
        CompressUtil.unzip(zipFile.getPath(), "C:/Users/devuser/Desktop", Charset.defaultCharset());
    }
}
