/*
 * Builds fixed directory paths under "workspace" inside the process working directory (user.dir).
 * These methods neither create the directories nor check that they exist.
 */
package com.prirarix.riip.taskdispatcher.utils;

import java.io.File;

public class  PathUtil {
	
	
	public static File getWorkspaceDir() {
		return new File(System.getProperty("user.dir") + "/workspace");
	}
	
	public static File getPluginsDir() {
		return new File(getWorkspaceDir() + "/plugins");
	}
	
	public static File getTaskPackagesDir() {
		return new File(getWorkspaceDir() + "/task-packages");
	}
	
	public static File getTempDir() {
		return new File(getWorkspaceDir() + "/temp");
	}
	
	public static File getCollectScriptDir() {
		return new File(getWorkspaceDir() + "/collect-script");
	}
}
