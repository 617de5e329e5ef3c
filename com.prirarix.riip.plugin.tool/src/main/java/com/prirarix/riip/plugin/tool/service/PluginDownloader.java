/*
 * Talks to a plugin server over HTTP. download saves the .plug file named at the end of a URL into
 * a folder and checks the server's Content-MD5 header against the saved bytes. It deletes the file
 * on any failure. getDownloadList posts the newest local plugins, taken from
 * PluginDirectoryManager, as JSON and reads back a JSON list of strings. The one-argument
 * overloads use PathUtil.getPluginsDir().
 */
package com.prirarix.riip.plugin.tool.service;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirarix.riip.plugin.tool.dto.PluginDto;
import com.prirarix.riip.plugin.tool.utils.DigestUtil;
import com.prirarix.riip.plugin.tool.utils.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件下载器
 * 
 */
public class PluginDownloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(PluginDownloader.class);

    /**
     * 下载插件
     * 
     * @param pluginUrl 插件下载地址
     * @param pluginDir 插件保存的文件夹
     */
    public static void download(String pluginUrl, File pluginDir) throws Exception {
        // 1.下载文件
        Pattern pattern = Pattern.compile("http.+/(.+\\.plug)");
        Matcher matcher = pattern.matcher(pluginUrl);
        if (!matcher.find()) {
            throw new Exception("插件地址不正确");
        }
        String pluginFileName = matcher.group(1);
        File pluginFile = new File(pluginDir + "/" + pluginFileName);
        Files.createParentDirs(pluginFile);
        try (FileOutputStream outputStream = new FileOutputStream(pluginFile)) {
            URL url = new URL(pluginUrl);
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();
            // The whole body is held in memory and written first, so the digest below is taken
            // from the bytes on disk.
            byte[] bytes = ByteStreams.toByteArray(inputStream);
            outputStream.write(bytes);
            // 2.验证文件完整性
            String md5 = connection.getHeaderField("Content-MD5");
            String md5Actual = getMD5(pluginFile);
            if (!md5.equals(md5Actual)) {
                throw new Exception("md5完整性验证失败!");
            }
        } catch (Exception exp) {
            // try-with-resources has already closed the stream when this runs, so the file can be
            // deleted. The failure is rethrown wrapped with its cause.
            pluginFile.delete();
            throw new Exception("下载失败", exp);
        }
    }

    /**
     * 下载插件
     * 
     * @param pluginUrl 插件下载地址
     */
    public static void download(String pluginUrl) throws Exception {
        download(pluginUrl, PathUtil.getPluginsDir());
    }

    /**
     * 通信接口：获得下载列表
     * 
     * @param urlStr 下载列表接口地址
     * @param pluginsDir 插件文件夹
     * @throws Exception
     */
    public static List<String> getDownloadList(String urlStr, File pluginsDir) throws Exception {
        List<PluginDto> list = PluginDirectoryManager.getLatestPluginList(pluginsDir);
        Gson gson = new Gson();
        String requestJson = gson.toJson(list);
        try {
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            HttpURLConnection httpUrlConnection = (HttpURLConnection) connection;
            // Output must be enabled before getOutputStream can supply the POST body.
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setRequestProperty("Content-type", "application/json");
            httpUrlConnection.setRequestMethod("POST");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(requestJson.getBytes("utf-8"));

            InputStream inputStream = httpUrlConnection.getInputStream();
            byte[] bytes = ByteStreams.toByteArray(inputStream);
            String reponseJson = new String(bytes, Charset.forName("utf-8"));
            // The TypeToken carries the List<String> element type, which a plain class literal
            // could not give Gson.
            List<String> results = gson.fromJson(reponseJson, new TypeToken<List<String>>() {
            }.getType());
            return results;
        } catch (Exception exp) {
            LOGGER.error("获取下载列表失败", exp);
            // The cause appears only in the log; the thrown exception carries the message alone.
            throw new Exception("获取下载列表失败");
        }
    }

    public static List<String> getDownloadList(String urlStr) throws Exception {
        return getDownloadList(urlStr, PathUtil.getPluginsDir());
    }

    private static String getMD5(File file) throws Exception {
        byte[] bytes = Files.toByteArray(file);
        String md5 = DigestUtil.md5(bytes);
        return md5;
    }

    public static void main(String[] args) throws Exception {
        // Manual entry point that posts the local list to a loopback address and ignores the
        // reply.
        getDownloadList("https://127.0.0.1:8180/plugin/getDownloadList");
    }
}
