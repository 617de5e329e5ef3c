/*
 * Builds the workspace locations under the JVM working directory given by the user.dir property.
 * There is a private tree and a public subtree, each with plugins, tasks, temp and collect-script
 * folders, and the public plugins folder is named inspect-plugins. Paths are rebuilt on every
 * call, so later calls see a changed user.dir. Most getters only build File objects; the two
 * collect-script getters also create their directory.
 */
package com.prirarix.riip.plugin.tool.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class PathUtil {

    public static File getWorkspaceDir() {
        return new File(System.getProperty("user.dir") + "/workspace");
    }

    public static File getWorkspacePublicDir() {
        return new File(System.getProperty("user.dir") + "/workspace/public");
    }

    public static File getPluginsDir() {
        // The concatenation uses File.toString, so with user.dir /opt/app this yields
        // /opt/app/workspace/plugins.
        return new File(getWorkspaceDir() + "/plugins");
    }

    public static File getPublicPluginsDir() {
        return new File(getWorkspacePublicDir() + "/inspect-plugins");
    }

    public static File getTasksDir() {
        return new File(getWorkspaceDir() + "/tasks");
    }

    public static File getPublicTasksDir() {
        return new File(getWorkspacePublicDir() + "/tasks");
    }

    public static File getTempDir() {
        return new File(getWorkspaceDir() + "/temp");
    }

    public static File getPublicTempDir() {
        return new File(getWorkspacePublicDir() + "/temp");
    }

    public static File getCollectScriptDir() {
        File collectScriptFile = new File(getWorkspaceDir() + "/collect-script");
        if (!collectScriptFile.exists()) {
            try {
                // forceMkdir also creates missing parents; a failure is only printed, and the File
                // is still returned.
                FileUtils.forceMkdir(collectScriptFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return collectScriptFile;
    }

    public static File getPublicCollectScriptDir() {
        File collectScriptFile = new File(getWorkspacePublicDir() + "/collect-script");
        if (!collectScriptFile.exists()) {
            try {
                FileUtils.forceMkdir(collectScriptFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return collectScriptFile;
    }
}
