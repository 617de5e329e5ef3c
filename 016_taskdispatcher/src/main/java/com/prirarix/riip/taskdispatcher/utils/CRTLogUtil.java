/*
 * Turns a raw command-session log into an ordered map from command to output, stores that map as
 * an XML file and reads it back. getCommandResultMapFromRawLog cuts the log at the appended-result
 * marker, learns the splitter from a "splitter:" line and splits the text into one block per
 * command. convert2XmlFile writes each map entry as a command element with a text attribute and a
 * CDATA body. readAsMap returns those entries in document order, and getPluginId separately reads
 * a plugin id from a log file.
 */
package com.prirarix.riip.taskdispatcher.utils;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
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

/**
 * @Description CRT的xml的构造格式：
 * public class LogNode{
 * -
 * 	private List<LogNode> children;// xpath: "/",使用element.elements()方法
 * 	private String text;// 使用attribute.getText()方法
 * 	private boolean isRoot;// 可以判断element.attribute("text"==null即为root元素
 * 	private Map<String,String> attrs;//使用attribute.getName()，attribute.getValue()
 * 	private String value; // xpath: "/cdata()",使用element.getStringValue()方法
 * }
 */
public class CRTLogUtil {
	public static void convert2XmlFile(String rawLogText, File xmlFile) throws Exception {
		Map<String, String> commandResultMap = getCommandResultMapFromRawLog(rawLogText);
		Document document = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("commands");
		document.setRootElement(root);
		// 构造level2的元素list
		commandResultMap.entrySet().forEach(p -> {
			Element item = DocumentHelper.createElement("command");
			root.add(item);
			item.addAttribute("text", p.getKey());
			// The character class drops control characters below 0x20 except tab, LF and CR; the
			// leading CRLF starts the output on its own line inside the CDATA.
			CDATA cdata = new DefaultCDATA("\r\n" + p.getValue().replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", ""));//去除控制字符，保留制表符和回车换行
			item.add(cdata);
		});

		// 生成xml
		OutputFormat format = new OutputFormat("\t", true);

		format.setEncoding("utf-8");

		XMLWriter xmlWriter = new XMLWriter(new FileOutputStream(xmlFile), format);
		xmlWriter.write(document);
		xmlWriter.close();
	}


	/**
	 *
	 * 从一般的log文件中，获取key-value的Java Map对象（cmd的有序运行结果）
	 *
	 */
	public static Map<String, String> getCommandResultMapFromRawLog(String rawLogText) throws Exception {

		// Keeps insertion order: splitter first, then welcome message, then commands as logged; a
		// repeated command keeps its first position but takes the later output.
		Map<String, String> map = new LinkedHashMap<String, String>();
		String rawLog2 = trimAppendInfo(rawLogText);
		String splitter = null;

		// 获取splitter值
		String expression = "splitter:(.*)";
		Pattern pattern = Pattern.compile(expression, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(rawLog2);
		if (matcher.find()) {
			// The dot stops at a line end, so the splitter is the rest of the first "splitter:"
			// line, trimmed.
			splitter = matcher.group(1).trim();
			map.put("splitter", splitter);
		} else {
			throw new Exception("log中找不到splitter");
		}

		// 获取欢迎语息，即第一次splitter前的信息
		int index = rawLog2.indexOf(splitter);
		// index is never -1, as the splitter was read from this same text; its first occurrence
		// can lie in the declaration line itself, so the welcome message may end with "splitter:".
		String welcomeMessage = rawLog2.substring(0, index);
		map.put("welcome message", welcomeMessage);

		// Quoting makes regex metacharacters in the splitter match literally.
		String[] parts = rawLog2.split(Pattern.quote(splitter));
		for (String part : parts) {
			String[] lines = part.split("\\r\\n|\\n|\\r");
			if (lines.length == 0) {
				continue;
			}
			if (StringUtils.isBlank(lines[0])) {
				continue;
			}
			// Skips a part whose first line is exactly "splitter:", as when the log opens with the
			// declaration line.
			if ("splitter:".equals(lines[0])) {
				continue;
			}
			String key = lines[0].trim();
			StringBuilder sbValue = new StringBuilder();
			// 最后一行不计入结果
			for (int i = 1; i < lines.length-1; i++) {
				if(lines[i].equals("")){
					continue;
				}
				sbValue.append(lines[i] + "\r\n");
			}
			map.put(key, sbValue.toString());
		}

		return map;

	}
	
	private static String trimAppendInfo(String rawLogText){
		// Everything from the marker onward is cut off so it never becomes command output.
		int index = rawLogText.indexOf("riip append patrol result");
		if(index==-1){
			return rawLogText;
		}
		return rawLogText.substring(0, index);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, String> readAsMap(File xmlFile) throws Exception {
		SAXReader reader = new SAXReader();
		// Rejecting any DOCTYPE stops the parser from loading DTDs or entities.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = reader.read(xmlFile);

		// 得到根节点元素对象（即root元素），root元素中没有text属性
		Element root = doc.getRootElement();

		HashMap<String, String> map = new LinkedHashMap<String, String>();
		Iterator<Element> iter = root.elementIterator("command");// each <command>
		while (iter.hasNext()) {
			Element element = iter.next();
			// Every command element must carry a text attribute, as convert2XmlFile writes.
			String commandText = element.attribute("text").getValue();
			String commadnValue = element.getStringValue();
			map.put(commandText, commadnValue);
		}

		return map;
	}

	public static String getPluginId(File logFile) throws Exception {
		String logText = Files.toString(logFile, Charsets.UTF_8);

		// Returns the trimmed rest of the first "_pluginId_:" line, or throws if none exists.
		String expression = "_pluginId_:(.*)";
		Pattern pattern = Pattern.compile(expression, Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(logText);
		if (matcher.find()) {
			return matcher.group(1).trim();
		} else {
			throw new Exception("log中找不到pluginId");
		}

	}
}
