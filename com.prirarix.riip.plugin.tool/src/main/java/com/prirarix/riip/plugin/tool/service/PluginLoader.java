/*
 * Loads plugin archives from a plugins directory into in-memory maps keyed by plugin id, and
 * answers lookups over those maps. For each archive, load reads plugin-info.xml, the two header
 * scripts, the driver, the collect and rule templates and the optional state-contrast templates.
 * It then applies translations for the default locale and writes the archive's collect.js into the
 * collect-script directory. reload empties every map first, while load alone adds to or replaces
 * what is already held. findPlugin and getPluginByModel choose a plugin from a device description,
 * using the supported devices each plugin declares.
 */
package com.prirarix.riip.plugin.tool.service;

import com.google.common.io.Files;
import com.prirarix.riip.plugin.domain.CollectTemplate;
import com.prirarix.riip.plugin.domain.Driver;
import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.Rule;
import com.prirarix.riip.plugin.domain.RuleTemplate;
import com.prirarix.riip.plugin.domain.SupportedDevice;
import com.prirarix.riip.plugin.domain.i18n.I18nObject;
import com.prirarix.riip.plugin.tool.utils.CompressUtil;
import com.prirarix.riip.plugin.tool.utils.PathUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The single instance is created eagerly and the constructor is private, so every caller of
 * getInstance shares the same maps.
 */
public class PluginLoader implements Serializable {
	private static final Logger LOGGER = LoggerFactory.getLogger(PluginLoader.class);

	private static PluginLoader instance = new PluginLoader();

	public static PluginLoader getInstance() {
		return instance;
	}

	private PluginLoader() {

	}

	/**
	 * All eight maps are keyed by the id from each plugin's plugin-info.xml; load fills them and
	 * reload empties them. The two contrast maps have no entry for a plugin whose contrast files
	 * fail to load, so their getters return null for that id.
	 */
	private Map<String, Plugin> pluginMap = new HashMap<>();
	private Map<String, String> collectHeaderScriptMap = new HashMap<>();
	private Map<String, String> ruleHeaderScriptMap = new HashMap<>();
	private Map<String, Driver> driverMap = new HashMap<>();
	private Map<String, CollectTemplate> collectTemplateMap = new HashMap<>();
	private Map<String, CollectTemplate> contrastCollectTemplateMap = new HashMap<>();
	private Map<String, RuleTemplate> ruleTemplateMap = new HashMap<>();
	private Map<String, RuleTemplate> ruleContrastTemplateMap = new HashMap<>();

	public void reload() throws Exception {
		reload(PathUtil.getPluginsDir(), PathUtil.getCollectScriptDir());
	}

	public void reload(File pluginsDir, File collectScriptDir) throws Exception {
		// Clearing before loading drops plugins whose archives are gone; load alone would keep
		// their old entries.
		pluginMap.clear();
		collectHeaderScriptMap.clear();
		ruleHeaderScriptMap.clear();
		driverMap.clear();
		collectTemplateMap.clear();
		contrastCollectTemplateMap.clear();
		ruleTemplateMap.clear();
		ruleContrastTemplateMap.clear();
		load(pluginsDir, collectScriptDir);
	}

	public void load() throws Exception {
		load(PathUtil.getPluginsDir(), PathUtil.getCollectScriptDir());
	}

	public void load(File pluginsDir, File collectScriptDir) throws Exception {
		// Missing directories are created, so a first run starts with no plugins instead of
		// failing.
		if (!pluginsDir.exists()) {
			pluginsDir.mkdirs();
		}
		List<File> pluginFiles = PluginDirectoryManager.getLatestPluginList2(pluginsDir);
		if (!collectScriptDir.exists()) {
			collectScriptDir.mkdir();
		} else {
			// Existing .js files are not removed now; each one is only registered for deletion
			// when the JVM exits.
			deleteCollectScript(collectScriptDir);
		}
		// Each archive is handled in its own try, so a bad archive is logged and skipped while the
		// rest still load.
		for (File pluginFile : pluginFiles) {
			try {
				String pluginXml = CompressUtil.extractEntry(pluginFile, "plugin-info.xml");
				Plugin plugin = Plugin.fromXml(pluginXml);
				// The plugin is stored before its other entries are read; if a later step throws,
				// the maps already filled for this id keep those entries and the remaining maps
				// get none.
				pluginMap.put(plugin.getId(), plugin);

				String collectHeaderScript = CompressUtil.extractEntry(pluginFile, "headers/collect-header.js");
				collectHeaderScriptMap.put(plugin.getId(), collectHeaderScript);

				String ruleHeaderScript = CompressUtil.extractEntry(pluginFile, "headers/rule-header.js");
				ruleHeaderScriptMap.put(plugin.getId(), ruleHeaderScript);

				String driverXml = CompressUtil.extractEntry(pluginFile, "driver.xml");
				Driver driver = Driver.fromXml(driverXml);
				driverMap.put(plugin.getId(), driver);

				String collectTemplateXml = CompressUtil.extractEntry(pluginFile, "collect-template.xml");
				CollectTemplate collectTemplate = CollectTemplate.fromXml(collectTemplateXml);
				collectTemplateMap.put(plugin.getId(), collectTemplate);

				// the state-contrast templates are optional
				try {
					// Any failure here, whether the entry is absent or its XML does not parse, is
					// swallowed and leaves no contrast entry for this plugin.
					String contrastCollectTemplateXml = CompressUtil.extractEntry(pluginFile, "state-contrast/collect-template.xml");
					CollectTemplate contrastCollectTemplate = CollectTemplate.fromXml(contrastCollectTemplateXml);
					contrastCollectTemplateMap.put(plugin.getId(), contrastCollectTemplate);
				} catch (Exception e) {

				}

				String ruleTemplateXml = CompressUtil.extractEntry(pluginFile, "rule-template.xml");
				RuleTemplate ruleTemplate = RuleTemplate.fromXml(ruleTemplateXml);
				ruleTemplateMap.put(plugin.getId(), ruleTemplate);

				try {
					String contrastRuleTemplateXml = CompressUtil.extractEntry(pluginFile, "state-contrast/rule-template.xml");
					RuleTemplate ruleContrastTemplate = RuleTemplate.fromXml(contrastRuleTemplateXml);
					ruleContrastTemplateMap.put(plugin.getId(), ruleContrastTemplate);
				} catch (Exception e) {

				}

				// Translation runs after the objects are stored and changes those same instances,
				// so the map values end up translated; the state-contrast templates are not passed
				// to any translation step.
				doPluginI18n(plugin);
				doDriverI18n(driver);
				doRuleTemplateI18n(ruleTemplate);

				String collectJs = CompressUtil.extractEntry(pluginFile, "collect.js");
				// The script name is the device type text, a dash and the plugin name: type text
				// switch and name core give switch-core.js. Two plugins with the same pair write
				// the same file, and the later one overwrites it.
				String filename = plugin.getSupportedDeviceType().getText() + "-" + plugin.getName() + ".js";
				Files.write(collectJs, new File(collectScriptDir + "/" + filename), Charset.forName("utf-8"));
			} catch (Exception exp) {
				LOGGER.error("加载插件失败，插件为：" + pluginFile.getName(), exp);
			}
		}
	}

	/**
	 * With a default locale language of zh, the plugin keeps the text from its XML. Otherwise, the
	 * first I18nObject whose locale equals the language code, such as en, is copied onto the
	 * plugin's properties by name through BeanUtils.populate. Failures are logged and never
	 * thrown, so loading goes on with whatever was set before the failure.
	 */
	void doPluginI18n(Plugin plugin) {
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			return;
		}

		try {
			Optional<I18nObject> pluginI18n = plugin.getI18nObjects()
					.stream()
					.filter(p -> p.getLocale().equals(language)).findFirst();
			if (pluginI18n.isPresent()) {
				BeanUtils.populate(plugin, pluginI18n.get().getItems());
			} else {
				LOGGER.debug("没有找到对应的i18n文件, pluginId: " + plugin.getId());
			}
		} catch (Exception exp) {
			LOGGER.error("plugin-info i18n失败", exp);
		}
	}

	/**
	 * Uses the same locale lookup and copying as doPluginI18n, applied to the driver.
	 */
	void doDriverI18n(Driver driver) {
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			return;
		}

		try {
			Optional<I18nObject> driverI18n = driver.getI18nObjects()
					.stream()
					.filter(p -> p.getLocale().equals(language)).findFirst();
			if (driverI18n.isPresent()) {
				BeanUtils.populate(driver, driverI18n.get().getItems());
			} else {
				LOGGER.debug("没有找到对应的i18n文件, driverId: " + driver.getId());
			}
		} catch (Exception exp) {
			LOGGER.error("plugin-info i18n失败", exp);
		}
	}

	void doRuleTemplateI18n(RuleTemplate ruleTemplate) {
		String language = Locale.getDefault().getLanguage();
		if (language.equals("zh")) {
			return;
		}
		// Each rule has its own try, so a rule whose translation fails is logged and the loop
		// moves on to the next rule.
		for (Rule rule : ruleTemplate.getRules()) {
			try {
				Optional<I18nObject> ruleI18n = rule.getI18nObjects().stream()
						.filter(p -> p.getLocale().equals(language)).findFirst();
				if (ruleI18n.isPresent()) {
					Map<String, String> map = ruleI18n.get().getItems();
					BeanUtils.populate(rule, map);
					// The four treatment texts sit on nested objects, so they are set by hand from
					// dash-joined keys after populate. A key missing from the map sets that field
					// to null.
					rule.getRiskResultTreatment().setDescription(map.get("riskResultTreatment-description"));
					rule.getRiskResultTreatment().setSuggestion(map.get("riskResultTreatment-suggestion"));
					rule.getProblemResultTreatment().setDescription(map.get("problemResultTreatment-description"));
					rule.getProblemResultTreatment().setSuggestion(map.get("problemResultTreatment-suggestion"));
				} else {
					LOGGER.debug("没有找到对应的i18n文件,ruleId: " + rule.getId());
				}
			} catch (Exception exp) {
				LOGGER.error("plugin-info i18n失败", exp);
			}
		}
	}

	private void deleteCollectScript(File collectScriptDir) {
		// Only names ending in .js are picked, so other files in the script directory are left
		// alone.
		File[] files = collectScriptDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".js");
			}
		});
		for (File file : files) {
			file.deleteOnExit();
		}
	}

	/**
	 * Returns a new list on each call, in the map's iteration order, so changing the list does not
	 * change the loaded plugins.
	 */
	public List<Plugin> getPluginList() {
		List<Plugin> pluginList = new ArrayList<>();
		for (Plugin item : pluginMap.values()) {
			pluginList.add(item);
		}
		return pluginList;
	}

	public Plugin getPlugin(String pluginId) {
		return pluginMap.get(pluginId);
	}

	public String getCollectHeaderScript(String pluginId) {
		return collectHeaderScriptMap.get(pluginId);
	}

	public String getRuleHeaderScript(String pluginId) {
		return ruleHeaderScriptMap.get(pluginId);
	}

	public Driver getDriver(String pluginId) {
		return driverMap.get(pluginId);
	}

	public CollectTemplate getCollectTemplate(String pluginId) {
		return collectTemplateMap.get(pluginId);
	}

	public CollectTemplate getContrastCollectTemplate(String pluginId) {
		return contrastCollectTemplateMap.get(pluginId);
	}

	public RuleTemplate getRuleTemplate(String pluginId) {
		return ruleTemplateMap.get(pluginId);
	}

	public RuleTemplate getRuleContrastTemplate(String pluginId) {
		return ruleContrastTemplateMap.get(pluginId);
	}

	public List<Driver> getDriverList() {
		List<Driver> driverList = new ArrayList<>();
		for (Driver item : driverMap.values()) {
			driverList.add(item);
		}
		return driverList;
	}

	/**
	 * Returns the id under which the first driver whose id equals driverId was stored, or null
	 * when no driver matches.
	 */
	public String getPluginByDriver(String driverId) {
		String pluginId = null;
		for (Map.Entry<String, Driver> stringDriverEntry : driverMap.entrySet()) {
			if (stringDriverEntry.getValue().getId().equals(driverId)) {
				pluginId = stringDriverEntry.getKey();
				break;
			}
		}
		return pluginId;

	}

	/**
	 * Searches only plugins whose id starts with the fixed prefix, in two passes. The first pass
	 * uses each declared model as a regex that must match the whole deviceModel. Only if nothing
	 * matched does the second pass accept the model anywhere in deviceModel, ignoring case.
	 * Hardware and software use the patterns from getRegStr in both passes, and null is returned
	 * when neither pass matches.
	 */
	public String findPlugin(String deviceModel, String hardware, String software) {
		List<Plugin> filterPlugin = new LinkedList<>();
		for (Plugin plugin : getPluginList()) {
			if (plugin.getId().startsWith("prirarix")) {
				filterPlugin.add(plugin);
			}
		}

		String pluginId = null;
		for (Plugin plugin : filterPlugin) {
			for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
				String modelRegStr = supportedDevice.getModel();
				String hardwareRegStr = getRegStr(supportedDevice.getHardware());
				String softwareRegStr = getRegStr(supportedDevice.getSoftware());

				// matches needs the whole string to fit, so a declared model AB matches AB but not
				// AB-1 here; the second pass would accept AB-1.
				if (deviceModel.matches(supportedDevice.getModel()) &&
						hardware.matches(hardwareRegStr) && software.matches(softwareRegStr)) {
					pluginId = plugin.getId();

					System.out.println("findPlugin: strict match");
					// This break leaves only the device loop, so later plugins are still checked
					// and any match replaces pluginId; the last matching plugin in iteration order
					// is returned.
					break;
				}
			}
		}

		// fall back to a case-insensitive partial match on the model
		if (pluginId == null) {
			for (Plugin plugin : filterPlugin) {
				for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
					String modelRegStr = "(?i).*" + supportedDevice.getModel() + ".*";
					String hardwareRegStr = getRegStr(supportedDevice.getHardware());
					String softwareRegStr = getRegStr(supportedDevice.getSoftware());
					if (deviceModel.matches(modelRegStr) && hardware.matches(hardwareRegStr) &&
							software.matches(softwareRegStr)) {
						pluginId = plugin.getId();

						System.out.println("findPlugin: non strict match");
						break;
					}
				}
			}
		}

		return pluginId;
	}

	/**
	 * Turns a declared hardware or software value into a case-insensitive contains pattern. For
	 * example, ALL in any case gives .*, A1/B2 gives (?i).*(?:A1|B2).*, and A1 gives (?i).*A1.*.
	 * The text is inserted unescaped, so characters such as dots or brackets act as regex syntax.
	 */
	private String getRegStr(String text) {
		String regStr = "";
		if (text.equals("ALL") || text.matches("(?i)all")) {
			regStr = ".*";
		} else {
			if (text.contains("/")) {
				regStr = "(?i).*(?:" + text.replaceAll("/", "|") + ").*";
			} else {
				regStr = "(?i).*" + text + ".*";
			}
		}

		return regStr;
	}

	/**
	 * Gathers every plugin's supported devices into one list; a device declared by two plugins
	 * appears twice.
	 */
	public List<SupportedDevice> getSupportDeviceList() {
		List<SupportedDevice> list = new ArrayList<>();
		for (Map.Entry<String, Plugin> pluginEntry : pluginMap.entrySet()) {
			List<SupportedDevice> supportedDevices = pluginEntry.getValue().getSupportedDevices();
			for (SupportedDevice supportedDevice : supportedDevices) {
				list.add(supportedDevice);
			}
		}
		return list;
	}

	/**
	 * 根据型号获取插件信息
	 */
	public Plugin getPluginByModel(String model) {
		// Compares model with each declared model for exact, case-sensitive equality, which
		// StringUtils.equals also allows for null. Returns the first plugin found in list order,
		// or null if none matches.
		List<Plugin> plugins = getInstance().getPluginList();
		for (Plugin plugin : plugins) {
			for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
				if (StringUtils.equals(model, supportedDevice.getModel())) {
					return plugin;
				}
			}
		}
		return null;
	}
}
