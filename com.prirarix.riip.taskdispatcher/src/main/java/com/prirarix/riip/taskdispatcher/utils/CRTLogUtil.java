/*
 * Parses a raw session log, split by a separator announced on a "splitter:" line, into an ordered
 * map from command text to its output lines. That map can be saved as an XML file of command
 * elements with CDATA bodies and read back into a map by readAsMap. Text from the "riip append
 * patrol result" marker onward is dropped before parsing. getPluginId reads a separate
 * "_pluginId_:" value from a log file.
 */
package com.prirarix.riip.taskdispatcher.utils;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultCDATA;

public class CRTLogUtil {
	
	public static void convert2XmlFile(String rawLogText,File xmlFile) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String,String> commandResultMap = getCommandResultMapFromRawLog(rawLogText);
		Document document = DocumentHelper.createDocument();
		Element root= DocumentHelper.createElement("commands");
		document.setRootElement(root);
		commandResultMap.entrySet().forEach(p->{
			Element item=DocumentHelper.createElement("command");
			root.add(item);
			item.addAttribute("text", p.getKey());
			// Control characters other than tab, LF and CR are removed so the CDATA body contains
			// only characters XML allows.
			CDATA cdata= new DefaultCDATA("\r\n"+p.getValue().replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", ""));
			item.add(cdata);
		});
		
		OutputFormat format = new OutputFormat("\t", true);
		format.setEncoding("utf-8");
		// The writer is closed only after a successful write, so an exception from write leaves
		// the stream open.
		XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(xmlFile), format);
		xmlWriter.write(document);
		xmlWriter.close();
	}

	public static Map<String,String> getCommandResultMapFromRawLog(String rawLogText) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String,String> map = new LinkedHashMap();
		/**
		 * 排除追加的巡检结果
		 */
		rawLogText = trimAppendInfo(rawLogText);

		String splitter = null;
		String expression = "splitter:(.*)";
		Pattern pattern = Pattern.compile(expression, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(rawLogText);
		// Without a "splitter:" line, a parse exception is thrown rather than an empty map being
		// returned.
		if (matcher.find()) {
			splitter = matcher.group(1).trim();
			map.put("splitter", splitter);
			// The welcome message is everything before the first occurrence of the separator,
			// wherever it appears.
			int index = rawLogText.indexOf(splitter);
			String welcomeMessage = rawLogText.substring(0, index);
			map.put("welcome message", welcomeMessage);
			
			String commadnValue = null;
			// The separator is quoted so regex characters in it are matched literally.
			String[] strings = rawLogText.split(Pattern.quote(splitter));
			for (String commandRawResult : strings) {
				String[] rawLines = commandRawResult.split("\\r\\n|\\n|\\r");
				if (rawLines.length == 0) {
					continue;
				}
				if (StringUtils.isBlank(rawLines[0])) {
					continue;
				}
				
				// The first line of each segment is the command and the remaining non-empty lines
				// are its output, each ending in CRLF; for example, " show ver\nv1\n\nv2" gives
				// "show ver" mapped to "v1\r\nv2\r\n".
				String commandText = rawLines[0].trim();
				StringBuilder sbValue = new StringBuilder();                                    
				for (int i = 1, size = rawLines.length; i < size; i++) {
					if (!rawLines[i].equals("")) {
						sbValue.append(rawLines[i]+"\r\n");
					}
					
				}
				commadnValue = sbValue.toString();
				// A segment whose first line is exactly "splitter:" is not stored.
				if(!"splitter:".equals(rawLines[0]))
				{
					map.put(commandText, commadnValue);				
				}
			}
		}else{
			throw new Exception("log中找不到splitter");
		}
		return map;
	}
	
	private static String trimAppendInfo(String rawLogText) {
		int index = rawLogText.indexOf("riip append patrol result");
		if (index == -1) {
			return rawLogText;
		}
		return rawLogText.substring(0, index);
	}
	
	public static Map<String,String> readAsMap(File xmlFile) throws Exception {
		SAXReader reader = new SAXReader();
		// reject DOCTYPE declarations so external entities are never resolved
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = reader.read(xmlFile);
		Element root = doc.getRootElement();
		@SuppressWarnings("unchecked")
		Map<String,String> map = new LinkedHashMap<>();
		
		@SuppressWarnings("unchecked")
		Iterator<Element> iter = root.elementIterator("command");
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			// A command element without a text attribute causes a NullPointerException.
			String commandText=element.attribute("text").getValue();
			// The value is the CDATA text, including the leading line break that convert2XmlFile
			// writes.
			String commadnValue=element.getStringValue();
			map.put(commandText, commadnValue);
		}
		
		
		return  map;
	}

	public static String getPluginId(File logFile) throws Exception {
		String logText = Files.toString(logFile, Charsets.UTF_8);
		String expression = "_pluginId_:(.*)";
		// The value runs to the end of the first matching line and is trimmed.
		Pattern pattern = Pattern.compile(expression, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(logText);
		if (matcher.find()) {
			return matcher.group(1).trim();
		}else{
			throw new Exception("log中找不到pluginId");
		}
	}
}
