/*
 * Finds the newest version of each plugin in a folder. It parses names of the form
 * <id>_v<version>.plug into PluginDto entries and groups them by id. For each id it keeps the
 * entry with the largest version. getLatestPluginList2 maps those entries back to File objects
 * through PluginDto.toString.
 */
package com.prirarix.riip.plugin.tool.service;

import com.prirarix.riip.plugin.tool.dto.PluginDto;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 插件文件夹管理器
 * 
 */
public class PluginDirectoryManager {

    /**
     * 筛选出插件文件夹中最新版本的插件
     * 
     * @param pluginsDir
     * @return List<File>
     */
    public static List<File> getLatestPluginList2(File pluginsDir) {
    	List<File> results = new ArrayList<>();
        List<PluginDto> list = getLatestPluginList(pluginsDir);
        for(PluginDto pluginDto : list) {
        	results.add(new File(pluginsDir + "/" + pluginDto.toString()));
        }
        return results;
    }
    
    public static List<PluginDto> getLatestPluginList(File pluginsDir) {
    	List<PluginDto> list = new ArrayList<>();
        // listFiles returns null when pluginsDir is not a readable directory, and the loop below
        // then throws NullPointerException.
        File[] files = pluginsDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.matches(".*.plug");
            }
        });

        // The greedy first group keeps everything before the last _v<digits>, so "a_v1_v2.plug"
        // gives id "a_v1" and version 2. Names without this form are skipped.
        Pattern pattern = Pattern.compile("(.+)_v(\\d+).plug");
        for (File file : files) {
            Matcher matcher = pattern.matcher(file.getName());
            if (matcher.find()) {
                PluginDto pluginDto = new PluginDto(matcher.group(1), Integer.parseInt(matcher.group(2)));
                list.add(pluginDto);
            }
        }
        
        // 按插件ID分组，每组保留版本号最大的插件
        Map<String, PluginDto> temp = list
                .stream()
                .collect(
                        Collectors.groupingBy(PluginDto::getId,
                                Collectors.collectingAndThen(Collectors.maxBy(Comparator.comparing(PluginDto::getVersion)), option -> option.get())));
        // Every group holds at least one entry, so maxBy's Optional is always present. The values
        // come from a map with no defined order.
        List<PluginDto> results = new ArrayList<>();
        for(PluginDto o : temp.values()) {
        	results.add(o);
        }
       
        return results;
    }

}
