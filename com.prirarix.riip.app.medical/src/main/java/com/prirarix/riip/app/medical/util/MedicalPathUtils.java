/*
 * Locates medical data on disk. loadFile reads a file under the working directory's
 * workspace/medical folder as UTF-8 text, getCustomField parses such a file into a CustomField,
 * and getTasksPathFile finds a task package's tasks folder.
 */
package com.prirarix.riip.app.medical.util;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.prirarix.riip.app.medical.domain.CustomField;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MedicalPathUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(MedicalPathUtils.class);
	
	public static String loadFile(String filePath) throws IOException {
		// The path is relative to the JVM's user.dir, so the result depends on the directory the
		// program was started from. A missing file throws FileNotFoundException.
		File file = new File(System.getProperty("user.dir") + "/workspace/medical/" + filePath);
		FileInputStream fileInputStream = new FileInputStream(file);
		String text = CharStreams.toString(new InputStreamReader(fileInputStream, Charsets.UTF_8));
		System.out.println("read " + filePath + " file success！");
		return text;
	}
	
	/**
	 *
	* @Title:  getTasksPathFile 
	* @Description: 取回taskpackage下的tasks文件夹的绝对路径，不存在该路径返回null
	* @param:  taskId
	* @return:  File
	 */
	public static File getTasksPathFile(String taskId) {
		File taskPackagePathFile = new File( PathUtil.getTaskPackagesDir() + "/" + taskId + "/tasks/");
		if(taskPackagePathFile.exists()) {
			return taskPackagePathFile;
		}
		// Callers get null, not an empty folder, when the package has no tasks directory.
		return null;
	}
	
	/**
	 * 
	 *
	 * @Title: getCustomField
	 * @Description: 取出xml对象
	 * @param: @param xmlName
	 * @param: @return    
	 * @return: CustomField  
	 */
	public static CustomField getCustomField(String xmlName) {
		String xmlString = "";
		try {
			xmlString = loadFile(xmlName);
		} catch (IOException e) {
			// A read failure is only logged; parsing still runs afterwards.
			LOGGER.error("",e);
		}
		CustomField customField = (CustomField)XmlUtils.xmlStringToJava(xmlString, CustomField.class);
		return customField;
	}
}
