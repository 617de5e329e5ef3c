/*
 * Maps one task run to XML with JAXB. It records identity, timing, end state and abort reason, and
 * a list of ErrorRule entries. It also holds device details, customer and user fields, and app and
 * plugin versions, plus a flat copy of the same score and item counts that RuleResultSummary
 * carries, under a ruleResult prefix. The static toXmlFile and fromXmlFile move it between objects
 * and files. Unlike RuleResultSummary, it sets no propOrder and no custom escape handler. It also
 * does not treat a missing file specially.
 */
package com.prirarix.riip.core.misc;

import java.io.File;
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

/**
 * FIELD access binds every non-static, non-transient field, wherever it is declared in the class.
 * The accessors below play no part in the XML shape. Without propOrder, element order is left to
 * the JAXB implementation.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskResult {

	private String taskId;
	private String taskPackageId;
	/**
	 * JAXB writes a Date as an xsd:dateTime text value.
	 */
	private Date taskCreatedDate;
	private String taskEndState;
	private String taskAbortReason;
	private String taskType;
	private String taskTypeAdditionalInfo;
	/**
	 * Elapsed time is held as whole seconds in a long. The explicit zero equals the Java default.
	 */
	private long   taskElapsedSeconds  = 0;
	/**
	 * Without an XmlElementWrapper, each ErrorRule is written as a repeated taskErrorList element
	 * directly under the root. The list starts empty, so getTaskErrorList returns a usable list on
	 * a new instance.
	 */
	private List<ErrorRule> taskErrorList = new ArrayList<>(); 


	private String deviceId;
	private String deviceName;
	private String deviceIp;
	private String deviceType;

	private String deviceModel;
	private String deviceRegion;

    private String serialNumber;

	private String softwareVersion;
	private String hardwareVersion;
	
	
	private String customerId;
	private String customerName;

	private String userId;
	private String userName;
	
	private String appVersion;
	private String appPluginId;
	/**
	 * Unlike appVersion, the plugin version is an int, so an absent value reads as 0 rather than
	 * null.
	 */
	private int    appPluginVersion;

	/**
	 * These prefixed fields mirror RuleResultSummary's score and counts one for one, including the
	 * ToBeComfired spelling. The all-items count is declared further down.
	 */
	private int ruleResultScore;

	private int ruleResultOkItemsCount;

	private int ruleResultProblemItemsCount;

	private int ruleResultRiskItemsCount;

	private int ruleResultToBeComfiredItemsCount;


	public int getAppPluginVersion() {
        return appPluginVersion;
    }

    public void setAppPluginVersion(int appPluginVersion) {
        this.appPluginVersion = appPluginVersion;
    }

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

	public List<ErrorRule> getTaskErrorList() {
		return taskErrorList;
	}

	/**
	 * The list reference is stored as given, not copied, so later changes by the caller show up
	 * here. A null list is written with no taskErrorList elements.
	 */
	public void setTaskErrorList(List<ErrorRule> taskErrorList) {
		this.taskErrorList = taskErrorList;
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

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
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

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskPackageId() {
		return taskPackageId;
	}

	public void setTaskPackageId(String taskPackageId) {
		this.taskPackageId = taskPackageId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getRuleResultAllItemsCount() {
		return ruleResultAllItemsCount;
	}

	public void setRuleResultAllItemsCount(int ruleResultAllItemsCount) {
		this.ruleResultAllItemsCount = ruleResultAllItemsCount;
	}

	/**
	 * Declared after its accessors but still bound to XML, because FIELD access takes every field.
	 */
	private int ruleResultAllItemsCount;
	
	
	
	
	
	
	public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Writes the whole object, overwriting xmlFile, as indented XML with the implementation's
     * default escaping. A failure from context creation or marshalling is rethrown with a fixed
     * message and the original as cause.
     */
    public static void toXmlFile(TaskResult taskResult, File xmlFile) throws JAXBException {
		try {
			// A context is built on every call, the same as in RuleResultSummary.
			JAXBContext jaxbContext = JAXBContext.newInstance(TaskResult.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			marshaller.marshal(taskResult, xmlFile);

		} catch (JAXBException exp) {
			throw new JAXBException("转换成xml文件失败", exp);
		}
	}
	
	
	
	
   /**
    * Unlike RuleResultSummary.fromXmlFile there is no existence check. A missing, empty or
    * malformed file fails during unmarshal and reaches the caller as a JAXBException instead of an
    * empty result.
    */
   public static TaskResult fromXmlFile(File xmlFile) throws JAXBException {
       
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(TaskResult.class);
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            
            // The cast relies on the document's root element being the one bound to TaskResult in
            // this context.
            TaskResult taskResult = (TaskResult) marshaller.unmarshal(xmlFile);           
            return taskResult;
            
            
        }
        catch(JAXBException exp){
            // The same message and cause-chaining as the load path in RuleResultSummary, so
            // callers handle both types the same way.
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }




	

}
