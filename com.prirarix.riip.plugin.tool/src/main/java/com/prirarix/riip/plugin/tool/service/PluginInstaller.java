/*
 * Installs a plugin by copying the file, under its own name, into a plugins folder, which defaults
 * to PathUtil.getPluginsDir().
 */
package com.prirarix.riip.plugin.tool.service;

import com.google.common.io.Files;
import com.prirarix.riip.plugin.tool.utils.PathUtil;

import java.io.File;
import java.io.IOException;

/**
 * 插件安装器
 *
 *
 */
public class PluginInstaller {

    /**
     * 安装插件
     *
     * @param pluginSrc 被安装插件文件
     */
    public static void install(File pluginSrc) throws IOException {
        install(pluginSrc, PathUtil.getPluginsDir());
    }

    /**
     * 安装插件
     *
     * @param pluginSrc 被安装插件文件
     * @param pluginsDir 插件保存目录
     */
    public static void install(File pluginSrc, File pluginsDir) throws IOException {
        String filename = pluginSrc.getName();
        File pluginDes = new File(pluginsDir + "//" + filename);
        // Guava's Files.copy overwrites an existing file of the same name.
        Files.copy(pluginSrc, pluginDes);
    }
}
