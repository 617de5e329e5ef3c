/*
 * Collects the DetectionResultItem entries of a detection result template for JAXB. They are
 * written as detectionResultItem elements inside a detectionResultItemList wrapper under a
 * detectionResultTemplate root.
 */
package com.prirarix.riip.app.medical.domain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 检测结果模板
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DetectionResultTemplate {
    /**
     * 检测结果列表
     */
    @XmlElementWrapper(name = "detectionResultItemList")
    @XmlElement(name = "detectionResultItem")
    private List<DetectionResultItem> detectionResultItemList = new ArrayList<DetectionResultItem>();

    /**************************** Getter&Setter **********************************/
    public List<DetectionResultItem> getDetectionResultItemList() {
        // Returns the live list, so items added through it are part of the next marshal.
        return detectionResultItemList;
    }

    public void setDetectionResultItemList(List<DetectionResultItem> detectionResultItemList) {
        // Keeps the caller's list itself rather than copying it.
        this.detectionResultItemList = detectionResultItemList;
    }
}
