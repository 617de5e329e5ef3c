/*
 * Packs a plugin project into one .plug archive and exports its collect scripts as standalone
 * files. build works under projectDir in a fixed order. It makes output/temp and writes the
 * compacted collect.js there. It copies the top-level src files and both headers, then writes the
 * driver with its i18n entries merged in. Next it exports the rule templates, copies the
 * state-contrast collect template and folds the plugin-info i18n files into plugin-info.xml. Last,
 * it zips temp into output and deletes temp. All three collect-script methods join the header with
 * every item's script, then run JsUtil.compact.
 */
package com.prirarix.riip.plugin.tool.service;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.prirarix.riip.plugin.domain.CollectItem;
import com.prirarix.riip.plugin.domain.CollectTemplate;
import com.prirarix.riip.plugin.domain.Driver;
import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.RuleTemplate;
import com.prirarix.riip.plugin.domain.i18n.I18nObject;
import com.prirarix.riip.plugin.tool.misc.I18nFileFilter;
import com.prirarix.riip.plugin.tool.utils.CompressUtil;
import com.prirarix.riip.plugin.tool.utils.FileUtil;
import com.prirarix.riip.plugin.tool.utils.JsUtil;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 打包器
 * 
 *
 */
public class Builder {
	private static final Logger LOGGER = LoggerFactory.getLogger(Builder.class);

	/**
	 * 完整插件打包
	 * 
	 * @param projectDir
	 * @throws Exception
	 */
	public static void build(File projectDir) throws Exception {
		File sourceDir = new File(projectDir + "/src"); // 插件信息以及脚本所在文件夹
		File sourceContrastDir = new File(sourceDir + "/state-contrast"); // 状态对比脚本所在文件夹
		// 创建临时文件夹
		// 创建目的文件夹及其子文件夹
		File outputDir = new File(projectDir + "/output");
		if (!outputDir.exists()) {
			outputDir.mkdir();
		}
		// temp must exist before exportCollectScriptTemp runs, because that method writes
		// output/temp/collect.js directly. The headers subfolder is made here for the two header
		// copies below.
		File tempDir = new File(projectDir + "/output/temp");
		if (!tempDir.exists()) {
			tempDir.mkdir();
			new File(projectDir + "/output/temp/headers").mkdir();
		}

		// 打包采集脚本
		exportCollectScriptTemp(sourceDir, outputDir);
		// 拷贝文件
		// 拷贝未压缩的脚本文件
		for (File file : sourceDir.listFiles()) {
			// 不拷贝子文件夹
			if (!file.isDirectory()) {
				// Only plain files directly in src are copied, and these include plugin-info.xml
				// and any plugin-info_*.xmi files. putI18nObject2PluginInfoXml later looks for
				// them in temp, so this copy must come first.
				File to = new File(tempDir + "/" + file.getName());
				Files.copy(file, to);
			}
		}
		// 拷贝采集头部
		Files.copy(new File(sourceDir + "/headers/collect-header.js"), new File(tempDir + "/headers/collect-header.js"));
		// 拷贝 规则比较头部
		Files.copy(new File(sourceDir + "/headers/rule-header.js"), new File(tempDir + "/headers/rule-header.js"));

		// 驱动信息
		// 获取驱动中的i18nObject（驱动目录中的*.xmi文件）
		File driverXml = new File(sourceDir + "/driver").listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".xml");
			}
		})[0];
		// driverXml is the first .xml entry that listFiles returns for src/driver. File.listFiles
		// gives no order, and with no .xml file the [0] access throws
		// ArrayIndexOutOfBoundsException.
		Driver driver = Driver.fromXmlFile(driverXml);
		// Adds the i18n entries found in src/driver to this in-memory driver; the next line writes
		// the merged result to temp/driver.xml.
		putI18nObject2Driver(driver, projectDir);
		Driver.toXmlFile(driver, new File(tempDir + "/driver.xml"));

		// 规则模板信息
		RuleTemplate ruleTemplate = RuleTemplatePackager.load(sourceDir);
		RuleTemplatePackager.exportRuleTemplate(ruleTemplate, projectDir);
		
		// 状态比较规则模板信息
		RuleTemplate ruleContrastTemplate = RuleTemplatePackager.load(sourceContrastDir);
		RuleTemplatePackager.exportRuleContrastTemplate(ruleContrastTemplate, projectDir);
		// 状态比较采集模板信息
		// 拷贝状态比较采集模板
		File fileCollect = new File(sourceContrastDir + "/collect-template.xml");
		File to = new File(tempDir + "/state-contrast/collect-template.xml");
		Files.copy(fileCollect, to);
				
		// 插件信息
		// 获取插件信息中的i18nObject（插件根目录中的*.xmi文件）
		Plugin plugin = Plugin.fromXmlFile(new File(sourceDir + "/plugin-info.xml"));
		// Works on the copies in temp, so plugin-info.xml and the .xmi files under src stay
		// unchanged.
		putI18nObject2PluginInfoXml(plugin, tempDir);
		// 生成 插件压缩文件
		String filename = plugin.getId() + "_v" + plugin.getVersion();
		File zipFile = new File(outputDir + "/" + filename + ".plug");
		CompressUtil.compressDir(tempDir, zipFile);
		// 删除临时文件夹
		FileUtil.deleteDir(tempDir);
	}

	/**
	 * 将i18nObject放进插件信息文件
	 * 
	 * @param plugin
	 * @param tempDir
	 * @throws Exception
	 */
	private static void putI18nObject2PluginInfoXml(Plugin plugin, File tempDir) throws Exception {
		try {
			File[] i18nFiles = tempDir.listFiles(new I18nFileFilter("plugin-info"));
			// 将 *.xmi文件放入插件信息中
			for (File file : i18nFiles) {
				I18nObject i18nObject = I18nObject.fromXmlFile(file);
				plugin.getI18nObjects().add(i18nObject);
				// Each file is parsed and added to the plugin's list, then deleted. The archive
				// built from temp therefore carries these entries inside plugin-info.xml, not as
				// separate files.
				file.delete();
			}
			Plugin.toXmlFile(plugin, new File(tempDir + "/plugin-info.xml"));
		} catch (Exception exp) {
			// Any failure, including a null file list hitting the loop, is rethrown with the cause
			// attached.
			throw new Exception("合并plugin-info的i18nObject失败", exp);
		}
	}

	/**
	 * 将i18nObject放进驱动信息文件
	 * 
	 * @param driver
	 * @param projectDir
	 * @throws Exception
	 */
	private static void putI18nObject2Driver(Driver driver, File projectDir) throws Exception {
		try {
			// The driver id serves as regex prefix: for id "d1" the filter accepts "d1_en.xmi" or
			// "d1_zh_CN.xmi". These files stay in src/driver, so nothing is deleted here.
			File[] i18nFiles = new File(projectDir + "/src/driver").listFiles(new I18nFileFilter(driver.getId()));
			// 将 *.xmi文件放入驱动信息中
			for (File file : i18nFiles) {
				I18nObject i18nObject = I18nObject.fromXmlFile(file);
				driver.getI18nObjects().add(i18nObject);
			}
		} catch (Exception exp) {
			throw new Exception("合并driver的i18nObject失败", exp);
		}
	}

	/**
	 * 导出脚本模板的压缩作为临时文件
	 * 
	 * @param sourceDir
	 * @param outputDir
	 * @throws Exception
	 */
	private static void exportCollectScriptTemp(File sourceDir, File outputDir) throws Exception {
		// 读取header.js
		File headerJsFile = new File(sourceDir + "/headers/collect-header.js");
		String headerStr = Files.toString(headerJsFile, Charsets.UTF_8);
		// 合并采集脚本
		CollectTemplate collectTemplate = CollectTemplate.fromXmlFile(new File(sourceDir + "/collect-template.xml"));
		StringBuilder collectScripts = new StringBuilder();
		for (CollectItem collectItem : collectTemplate.getCollectItems()) {
			collectScripts.append(collectItem.getScript() + "\n");
		}
		// No separator goes between the header and the first script. For header "H" and scripts
		// "a" and "b", the text before compaction is "Ha", a newline, "b", a newline.
		String collectScriptStr = headerStr + collectScripts.toString();
		// 脚本压缩
		String compactedStr = JsUtil.compact(collectScriptStr);
		// 写入collect.js
		Files.write(compactedStr, new File(outputDir + "/temp/collect.js"), Charsets.UTF_8);
	}
	
	/**
	 * 导出采集脚本文件
	 * @param sourceDir 插件源代码
	 * @param outputDir 输出文件夹
	 * @throws Exception
	 */
	public static void exportCollectScript(File sourceDir, File outputDir) throws Exception {
		// 读取header.js
		File headerJs = new File(sourceDir + "/headers/collect-header.js");
		String headerStr = Files.toString(headerJs, Charsets.UTF_8);
		// 合并采集脚本
		CollectTemplate collectTemplate = CollectTemplate.fromXmlFile(new File(sourceDir + "/collect-template.xml"));
		StringBuilder collectScripts = new StringBuilder();
		for (CollectItem collectItem : collectTemplate.getCollectItems()) {
			collectScripts.append(collectItem.getScript() + "\n");
		}
		String collectScriptStr = headerStr + collectScripts.toString();
		// 脚本压缩
		String compactedStr = JsUtil.compact(collectScriptStr);
		// 写入文件
		Plugin plugin = Plugin.fromXmlFile(new File(sourceDir + "/plugin-info.xml"));
		// For device-type text "T" and plugin name "N" the file is outputDir/T-N-采集脚本.js; Guava's
		// Files.write replaces an existing file of that name.
		String filename = plugin.getSupportedDeviceType().getText() + "-" + plugin.getName() + "-采集脚本.js";
		Files.write(compactedStr, new File(outputDir + "/" + filename), Charsets.UTF_8);
	}
	
	/**
	 * 导出状态对比采集脚本文件
	 * @param sourceDir 插件源代码
	 * @param outputDir 输出文件夹
	 * @throws Exception
	 */
	public static void exportContrastCollectScript(File sourceDir, File outputDir) throws Exception {
		// 读取header.js
		File headerJs = new File(sourceDir + "/headers/collect-header.js");
		// Only the template source differs from exportCollectScript. The header is still
		// src/headers/collect-header.js, but the items come from
		// state-contrast/collect-template.xml.
		String headerStr = Files.toString(headerJs, Charsets.UTF_8);
		// 合并采集脚本
		CollectTemplate collectTemplate = CollectTemplate.fromXmlFile(new File(sourceDir + "/state-contrast/collect-template.xml"));
		StringBuilder collectScripts = new StringBuilder();
		for (CollectItem collectItem : collectTemplate.getCollectItems()) {
			collectScripts.append(collectItem.getScript() + "\n");
		}
		String collectScriptStr = headerStr + collectScripts.toString();
		// 脚本压缩
		String compactedStr = JsUtil.compact(collectScriptStr);
		// 写入文件
		Plugin plugin = Plugin.fromXmlFile(new File(sourceDir + "/plugin-info.xml"));
		// Same naming as the plain collect script, with the state-contrast suffix instead.
		String filename = plugin.getSupportedDeviceType().getText() + "-" + plugin.getName() + "-状态对比采集脚本.js";
		Files.write(compactedStr, new File(outputDir + "/" + filename), Charsets.UTF_8);
	}

}
