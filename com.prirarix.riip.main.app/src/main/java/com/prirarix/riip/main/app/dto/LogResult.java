/*
 * Holds one task's log record (outcome, timing, errors, connection, device, customer, user, app,
 * rule-check counts and lists, system info and a client log path) as a JAXB-bound bean that can
 * round-trip to an XML file. Field access means JAXB reads and writes the private fields directly,
 * so the getters and setters play no part in the XML. toXmlFile writes indented XML, and
 * fromXmlFile reads it back through a StAX reader with DTD and external-entity support turned off.
 * Each call builds its own JAXBContext, and every failure reaches the caller as a JAXBException
 * that carries the original cause.
 */
package com.prirarix.riip.main.app.dto;

import com.prirarix.riip.core.misc.ErrorRule;
import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.main.app.domain.DeviceSubModule;
import com.prirarix.riip.main.app.domain.SystemInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * With no name given, JAXB derives the root element name from the class name with its first letter
 * lowercased, so the file's root is logResult.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class LogResult {

	/**
	 * By JAXB default a Date is written as an xsd:dateTime value, and any null reference field is
	 * left out of the output entirely.
	 */
	private Date taskCreatedDate;
	private String taskEndState;
	private String taskAbortReason;
	private String taskType;
	private String taskTypeAdditionalInfo;
	/**
	 * Primitive fields such as this one are always written, so an unset value appears as 0 rather
	 * than being omitted.
	 */
	private long taskElapsedSeconds = 0;
	/**
	 * Starts as an empty list so a new instance never yields null here. Without a wrapper
	 * annotation, each entry is written as its own repeated taskErrorList element.
	 */
	private List<ErrorRule> taskErrorList = new ArrayList<ErrorRule>();
	private String connectType;
	private int connectPort;
	private String deviceId;
	private String deviceName;
	private String deviceIp;
	private String deviceType;
	private String deviceModel;
	private String deviceRegion;
	private String deviceSerialNumber;
	private String deviceSoftwareVersion;
	private String deviceHardwareVersion;
	/**
	 * Nothing in this class ties this flag to the contents of deviceSubModuleList; the two are set
	 * independently.
	 */
	private boolean deviceHasSubModule = false;
	private List<DeviceSubModule> deviceSubModuleList = new ArrayList<DeviceSubModule>();
	private String customerName;
	private String customerContactPerson;
	private String customerContactPhone;
	private String userId;
	private String userName;
	private String appVersion;
	private String appPluginId;
	private int appPluginVersion;
	/**
	 * These count fields are stored as given; nothing here checks that they add up to
	 * ruleResultAllItemsCount or that they match the sizes of the rule lists below.
	 */
	private int ruleResultScore;
	private int ruleResultOkItemsCount;
	private int ruleResultProblemItemsCount;
	private int ruleResultRiskItemsCount;
	private int ruleResultToBeComfiredItemsCount;
	private int ruleResultAllItemsCount;
	/**
	 * Each list holds RuleResult entries, and each entry marshals as a repeated element named
	 * after the field; an empty list produces no elements at all.
	 */
	private List<RuleResult> ruleProblemList = new ArrayList<RuleResult>();
	private List<RuleResult> ruleRiskList = new ArrayList<RuleResult>();
	private List<RuleResult> ruleToBeComfiredList = new ArrayList<RuleResult>();
	/**
	 * SystemInfo is reached from this field, so JAXB binds it through the LogResult context and it
	 * must itself be mappable.
	 */
	private SystemInfo systemInfo;
	private String clientLogPath;

	public Date getTaskCreatedDate() {
		return taskCreatedDate;
	}

	public void setTaskCreatedDate(Date taskCreatedDate) {
		this.taskCreatedDate = taskCreatedDate;
	}

	public String getTaskEndState() {
		return taskEndState;
	}

	public void setTaskEndState(String taskEndState) {
		this.taskEndState = taskEndState;
	}

	public String getTaskAbortReason() {
		return taskAbortReason;
	}

	public void setTaskAbortReason(String taskAbortReason) {
		this.taskAbortReason = taskAbortReason;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getTaskTypeAdditionalInfo() {
		return taskTypeAdditionalInfo;
	}

	public void setTaskTypeAdditionalInfo(String taskTypeAdditionalInfo) {
		this.taskTypeAdditionalInfo = taskTypeAdditionalInfo;
	}

	public long getTaskElapsedSeconds() {
		return taskElapsedSeconds;
	}

	public void setTaskElapsedSeconds(long taskElapsedSeconds) {
		this.taskElapsedSeconds = taskElapsedSeconds;
	}

	/**
	 * Returns the live list rather than a copy, so a caller who adds to it changes what toXmlFile
	 * will write.
	 */
	public List<ErrorRule> getTaskErrorList() {
		return taskErrorList;
	}

	/**
	 * Stores the reference as passed; passing null drops the element from the XML and makes later
	 * getter calls return null.
	 */
	public void setTaskErrorList(List<ErrorRule> taskErrorList) {
		this.taskErrorList = taskErrorList;
	}

	public String getConnectType() {
		return connectType;
	}

	public void setConnectType(String connectType) {
		this.connectType = connectType;
	}

	public int getConnectPort() {
		return connectPort;
	}

	public void setConnectPort(int connectPort) {
		this.connectPort = connectPort;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceRegion() {
		return deviceRegion;
	}

	public void setDeviceRegion(String deviceRegion) {
		this.deviceRegion = deviceRegion;
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getDeviceSoftwareVersion() {
		return deviceSoftwareVersion;
	}

	public void setDeviceSoftwareVersion(String deviceSoftwareVersion) {
		this.deviceSoftwareVersion = deviceSoftwareVersion;
	}

	public String getDeviceHardwareVersion() {
		return deviceHardwareVersion;
	}

	public void setDeviceHardwareVersion(String deviceHardwareVersion) {
		this.deviceHardwareVersion = deviceHardwareVersion;
	}

	public boolean isDeviceHasSubModule() {
		return deviceHasSubModule;
	}

	public void setDeviceHasSubModule(boolean deviceHasSubModule) {
		this.deviceHasSubModule = deviceHasSubModule;
	}

	public List<DeviceSubModule> getDeviceSubModuleList() {
		return deviceSubModuleList;
	}

	public void setDeviceSubModuleList(List<DeviceSubModule> deviceSubModuleList) {
		this.deviceSubModuleList = deviceSubModuleList;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerContactPerson() {
		return customerContactPerson;
	}

	public void setCustomerContactPerson(String customerContactPerson) {
		this.customerContactPerson = customerContactPerson;
	}

	public String getCustomerContactPhone() {
		return customerContactPhone;
	}

	public void setCustomerContactPhone(String customerContactPhone) {
		this.customerContactPhone = customerContactPhone;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAppPluginId() {
		return appPluginId;
	}

	public void setAppPluginId(String appPluginId) {
		this.appPluginId = appPluginId;
	}

	public int getAppPluginVersion() {
		return appPluginVersion;
	}

	public void setAppPluginVersion(int appPluginVersion) {
		this.appPluginVersion = appPluginVersion;
	}

	public int getRuleResultScore() {
		return ruleResultScore;
	}

	public void setRuleResultScore(int ruleResultScore) {
		this.ruleResultScore = ruleResultScore;
	}

	public int getRuleResultOkItemsCount() {
		return ruleResultOkItemsCount;
	}

	public void setRuleResultOkItemsCount(int ruleResultOkItemsCount) {
		this.ruleResultOkItemsCount = ruleResultOkItemsCount;
	}

	public int getRuleResultProblemItemsCount() {
		return ruleResultProblemItemsCount;
	}

	public void setRuleResultProblemItemsCount(int ruleResultProblemItemsCount) {
		this.ruleResultProblemItemsCount = ruleResultProblemItemsCount;
	}

	public int getRuleResultRiskItemsCount() {
		return ruleResultRiskItemsCount;
	}

	public void setRuleResultRiskItemsCount(int ruleResultRiskItemsCount) {
		this.ruleResultRiskItemsCount = ruleResultRiskItemsCount;
	}

	public int getRuleResultToBeComfiredItemsCount() {
		return ruleResultToBeComfiredItemsCount;
	}

	public void setRuleResultToBeComfiredItemsCount(int ruleResultToBeComfiredItemsCount) {
		this.ruleResultToBeComfiredItemsCount = ruleResultToBeComfiredItemsCount;
	}

	public int getRuleResultAllItemsCount() {
		return ruleResultAllItemsCount;
	}

	public void setRuleResultAllItemsCount(int ruleResultAllItemsCount) {
		this.ruleResultAllItemsCount = ruleResultAllItemsCount;
	}

	public List<RuleResult> getRuleProblemList() {
		return ruleProblemList;
	}

	public void setRuleProblemList(List<RuleResult> ruleProblemList) {
		this.ruleProblemList = ruleProblemList;
	}

	public List<RuleResult> getRuleRiskList() {
		return ruleRiskList;
	}

	public void setRuleRiskList(List<RuleResult> ruleRiskList) {
		this.ruleRiskList = ruleRiskList;
	}

	public List<RuleResult> getRuleToBeComfiredList() {
		return ruleToBeComfiredList;
	}

	public void setRuleToBeComfiredList(List<RuleResult> ruleToBeComfiredList) {
		this.ruleToBeComfiredList = ruleToBeComfiredList;
	}

	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(SystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	public String getClientLogPath() {
		return clientLogPath;
	}

	public void setClientLogPath(String clientLogPath) {
		this.clientLogPath = clientLogPath;
	}

	/**
	 * Writes logResult to xmlFile, creating the file or overwriting an existing one. A JAXB
	 * failure, including one from an I/O error while writing, is rethrown as a new JAXBException
	 * with its own message and the original as cause.
	 */
	public static void toXmlFile(LogResult logResult, File xmlFile) throws JAXBException {
		try {
			// A new context is built on every call; creating one is relatively costly, so calling
			// this in a loop pays that cost each time.
			JAXBContext jaxbContext = JAXBContext.newInstance(LogResult.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			// Formatted output adds line breaks and indentation, which makes the file larger but
			// easier to read and diff.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(logResult, xmlFile);
		} catch (JAXBException exp) {
			throw new JAXBException("转换成xml文件失败", exp);
		}
	}

	/**
	 * Opens the file in try-with-resources so the stream is closed whether parsing returns or
	 * throws. A missing file raises FileNotFoundException, an IOException, and so it also surfaces
	 * as a JAXBException.
	 */
	public static LogResult fromXmlFile(File xmlFile) throws JAXBException {
		try (InputStream inputStream = new FileInputStream(xmlFile)) {
			JAXBContext jaxbContext = JAXBContext.newInstance(LogResult.class);
			Unmarshaller marshaller = jaxbContext.createUnmarshaller();
			// Parse without DTDs or external entities
			XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
			// These properties have to be set before createXMLStreamReader runs, because a factory
			// applies its settings only to readers it creates afterwards.
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(inputStream);
			// The context knows only LogResult, so a file whose root element is not logResult
			// fails here with an unmarshalling exception rather than at the cast.
			LogResult logResult = (LogResult) marshaller.unmarshal(xmlStreamReader);
			return logResult;
		} catch (JAXBException exp) {
			// Both catch blocks rethrow with the same message, so callers can tell parse, binding
			// and I/O failures apart only by inspecting getCause.
			throw new JAXBException("从xml文件加载失败", exp);
		} catch (IOException | XMLStreamException exp) {
			throw new JAXBException("从xml文件加载失败", exp);
		}
	}

}
