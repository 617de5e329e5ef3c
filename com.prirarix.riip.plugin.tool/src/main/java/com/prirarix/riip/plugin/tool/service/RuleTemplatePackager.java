/*
 * Builds a rule template from a plugin project directory and writes templates back out. load
 * parses rule-template.xml and adds each rule file from the rules folder whose state is FORMAL.
 * Both export methods strip test cases and write rule-template.xml under output/temp; the contrast
 * export writes into a state-contrast subfolder, the same relative path PluginLoader reads from an
 * archive.
 */
package com.prirarix.riip.plugin.tool.service;

import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.Rule;
import com.prirarix.riip.plugin.domain.RuleTemplate;
import com.prirarix.riip.plugin.domain.enums.RuleState;
import com.prirarix.riip.plugin.domain.i18n.I18nObject;
import com.prirarix.riip.plugin.tool.misc.I18nFileFilter;

import java.io.File;
import java.io.FileFilter;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleTemplatePackager {
	private static final Logger LOGGER = LoggerFactory.getLogger(PluginLoader.class);

	/**
	 * Accepts every entry except names ending in .xmi, directories included.
	 */
	private static FileFilter ruleFileFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			if (pathname.getName().endsWith(".xmi")) {
				return false;
			}
			return true;
		}
	};

	/**
	 * 加载规则模板
	 *
	 * @param dir 插件目录
	 * @return RuleTemplate
	 * @throws JAXBException
	 */
	public static RuleTemplate load(File dir) throws JAXBException {
		RuleTemplate ruleTemplate = RuleTemplate.fromXmlFile(new File(dir + "/rule-template.xml"));
		File rulesDir = new File(dir + "/rules");
		// Rules are appended after any already listed in rule-template.xml, in the order listFiles
		// returns them; a file that fails to parse throws and stops the whole load.
		for (File file : rulesDir.listFiles(ruleFileFilter)) {
			Rule rule = Rule.fromXmlFile(file);
			//只需要正式的rule
			if (rule.getState() == RuleState.FORMAL) {
				ruleTemplate.getRules().add(rule);
			}
		}
		return ruleTemplate;
	}

	private static void putI18nObject2PluginInfoXml(Plugin plugin, File tempDir, File srcDir) throws Exception {
	}

	/**
	 * 回写
	 *
	 * @param ruleTemplate 规则模板
	 * @param projectDir   路径
	 * @throws Exception exception
	 */
	public static void exportRuleTemplate(RuleTemplate ruleTemplate, File projectDir) throws Exception {
		// Test cases are cleared on the caller's rule objects themselves, so the template passed
		// in no longer holds them after export.
		for (Rule rule : ruleTemplate.getRules()) {
			rule.getTestCases().clear();
		}

		for (Rule rule : ruleTemplate.getRules()) {
			try {
				// Translations that I18nFileFilter accepts for the rule id are appended to the
				// rule's existing I18nObjects, so exporting the same template object twice adds
				// them twice. Any failure stops the export before anything is written.
				File[] i18nFiles = new File(projectDir + "/src/rules").listFiles(new I18nFileFilter(rule.getId()));
				for (File file : i18nFiles) {
					I18nObject i18nObject = I18nObject.fromXmlFile(file);
					rule.getI18nObjects().add(i18nObject);
				}
			} catch (Exception exp) {
				throw new Exception("合并rule的i18nObject失败", exp);
			}
		}

		File tempDir = new File(projectDir + "/output/temp");
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		File output = new File(tempDir + "/rule-template.xml");
		RuleTemplate.toXmlFile(ruleTemplate, output);
	}

	/**
	 * 回写
	 *
	 * @param ruleTemplate 规则模板
	 * @param projectDir   路径
	 * @throws Exception exception
	 */
	public static void exportRuleContrastTemplate(RuleTemplate ruleTemplate, File projectDir) throws Exception {
		for (Rule rule : ruleTemplate.getRules()) {
			rule.getTestCases().clear();
		}

		File tempDir = new File(projectDir + "/output/temp/state-contrast");
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		File output = new File(tempDir + "/rule-template.xml");
		RuleTemplate.toXmlFile(ruleTemplate, output);
	}

}
