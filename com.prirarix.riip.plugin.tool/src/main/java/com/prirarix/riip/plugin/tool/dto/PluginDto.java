/*
 * Identifies a plugin file by ID and version and builds its file name from them.
 */
package com.prirarix.riip.plugin.tool.dto;

/**
 * 插件文件的标识：插件ID与版本，对应文件名 <id>_v<version>.plug
 */
public class PluginDto {

    /**
     * 插件ID
     */
    private String id;

    /**
     * 插件版本
     */
    private int version;

    public PluginDto(String id, int version) {
        this.id = id;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    /**
     * @return 插件文件名
     */
    @Override
    public String toString() {
        // Example: ID "demo" with version 3 gives "demo_v3.plug".
        return id + "_v" + version + ".plug";
    }
}
