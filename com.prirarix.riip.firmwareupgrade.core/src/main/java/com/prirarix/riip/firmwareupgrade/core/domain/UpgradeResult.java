/*
 * Records one device upgrade task: its id, creation time, state, device identity and versions,
 * target firmware and bin file, and the log text shown in the UI. toXmlFile and fromXmlFile save
 * and reload it with JAXB field access, configured like ProductSeries, but no post-load linking
 * step is needed. softwareVersionAfterUpgrade and abortReaason start as "-". Every other field
 * stays null until set, and JAXB leaves null fields out of the written XML.
 */
package com.prirarix.riip.firmwareupgrade.core.domain;

import com.prirarix.riip.plugin.domain.xml.MyCharacterEscapeHandler;
import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.File;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 设备升级结果
 */

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UpgradeResult {
    /**
     * 升级任务ID
     */
    private String taskId;

    /**
     * 任务创建时间
     */
    private Date createdDate;

    /**
     * 当前任务的执行状态
     */
    private UpgradeTaskState state;

    /**
     * 升级任务完成后，设备被升级到的版本号
     */
    private String softwareVersionAfterUpgrade = "-";

    /**
     * 任务中断原因
     */
    private String abortReaason = "-";

    /**
     * 设备ID
     */
    private String deviceId;

    /**
     * 设备IP地址
     */
    private String ip;

    /**
     * 设备型号
     */
    private String model;

    /**
     * 设备当前的固件硬件版本
     */
    private String hardwareVersion;

    /**
     * 设备当前的固件软件版本
     */
    private String softwareVersion;

    /**
     * 设备最终升级到的目标固件Id
     */
    private String firmwareId;

    /**
     * 固件文件名
     */
    private String binFileName;

    /**
     * 显示在UI界面的升级过程输出日志
     */
    private String output;

    /**
     * Gives "-" rather than null until a reason is set, including after loading XML that lacks
     * this element, so a null check cannot tell whether the task was aborted.
     */
    public String getAbortReaason() {
        return abortReaason;
    }

    public void setAbortReaason(String abortReaason) {
        this.abortReaason = abortReaason;
    }

    public String getBinFileName() {
        return binFileName;
    }

    public void setBinFileName(String binFileName) {
        this.binFileName = binFileName;
    }

    /**
     * Returns the stored Date object itself, so changing it changes this result; JAXB writes it as
     * an xsd:dateTime value.
     */
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getFirmwareId() {
        return firmwareId;
    }

    public void setFirmwareId(String firmwareId) {
        this.firmwareId = firmwareId;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * Like the abort reason, this reads "-" until the upgrade sets a real version.
     */
    public String getSoftwareVersionAfterUpgrade() {
        return softwareVersionAfterUpgrade;
    }

    public void setSoftwareVersionAfterUpgrade(String softwareVersionAfterUpgrade) {
        this.softwareVersionAfterUpgrade = softwareVersionAfterUpgrade;
    }

    /**
     * Null when never set, which also happens when the loaded XML has no state element.
     */
    public UpgradeTaskState getState() {
        return state;
    }

    public void setState(UpgradeTaskState state) {
        this.state = state;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    /**
     * 将JAVA BEAN 转成xml档
     *
     * @param upgradeResult
     * @param xmlFile
     * @throws JAXBException
     */
    public static void toXmlFile(UpgradeResult upgradeResult, File xmlFile) throws JAXBException {
        try {
            // Builds a new JAXBContext for UpgradeResult on every call.
            JAXBContext jaxbContext = JAXBContext.newInstance(UpgradeResult.class);

            Marshaller marshaller = jaxbContext.createMarshaller();

            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // Uses the same MyCharacterEscapeHandler as ProductSeries.toXmlFile, so both kinds of
            // file share one escaping rule.
            marshaller.setProperty(CharacterEscapeHandler.class.getName(), new MyCharacterEscapeHandler());
            // Writes the formatted XML to xmlFile under the default root element taken from the
            // class name, upgradeResult.
            marshaller.marshal(upgradeResult, xmlFile);
        } catch (JAXBException exp) {
            throw new JAXBException("转换成xml文件失败", exp);
        }
    }


    /**
     * 从xml文档中创建JAVA BEAN
     *
     * @param xmlFile
     * @return
     * @throws JAXBException
     */
    public static UpgradeResult fromXmlFile(File xmlFile) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(UpgradeResult.class);

            Unmarshaller marshaller = jaxbContext.createUnmarshaller();
            // Returns the object as read; fields missing from the file keep their initial values,
            // e.g. abortReaason stays "-".
            UpgradeResult upgradeResult  = (UpgradeResult) marshaller.unmarshal(xmlFile);
            return upgradeResult;
        } catch (JAXBException exp) {
            // Wraps any read failure, such as a missing or malformed file, in one JAXBException
            // with the original as cause.
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }
}
