/*
 * Maps a scoring summary to XML with JAXB: a score, per-category item counts, a total, and the
 * list of individual RuleResult entries. The two static helpers carry it between objects and
 * files. toXmlFile writes indented XML through a custom character escape handler. fromXmlFile
 * reads it back and returns a blank summary when the file does not exist. Both helpers build a
 * fresh JAXBContext on each call and rethrow any JAXBException with their own message and the
 * original as cause.
 */
package com.prirarix.riip.core.misc;

import com.prirarix.riip.plugin.domain.xml.MyCharacterEscapeHandler;
import com.sun.xml.bind.marshaller.CharacterEscapeHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access the private fields themselves are bound, so getters and setters do not shape
 * the XML. propOrder must name every bound field exactly as spelled, including
 * toBeComfiredItemsCount; adding a field without listing it here makes JAXBContext creation fail.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "score", "okItemsCount", "problemItemsCount", "riskItemsCount", "toBeComfiredItemsCount",
        "allItemsCount", "resultItems" })
public class RuleResultSummary {
    private int okItemsCount;
    private int problemItemsCount;
    private int riskItemsCount;
    private int toBeComfiredItemsCount;
    private int allItemsCount;
    private int score;

    // The wrapper gives one resultItems element holding a resultItem child per entry. The list
    // starts empty, so a newly constructed summary never returns null here until a caller sets
    // null.
    @XmlElementWrapper(name = "resultItems")
    @XmlElement(name = "resultItem")
    private List<RuleResult>    resultItems = new ArrayList<RuleResult>();

    public List<RuleResult> getResultItems() {
        return resultItems;
    }

    public void setResultItems(List<RuleResult> resultItems) {
        this.resultItems = resultItems;
    }

    public int getOkItemsCount() {
        return okItemsCount;
    }

    public void setOkItemsCount(int okItemsCount) {
        this.okItemsCount = okItemsCount;
    }

    public int getProblemItemsCount() {
        return problemItemsCount;
    }

    public void setProblemItemsCount(int problemItemsCount) {
        this.problemItemsCount = problemItemsCount;
    }

    public int getRiskItemsCount() {
        return riskItemsCount;
    }

    public void setRiskItemsCount(int riskItemsCount) {
        this.riskItemsCount = riskItemsCount;
    }

    public int getToBeComfiredItemsCount() {
        return toBeComfiredItemsCount;
    }

    public void setToBeComfiredItemsCount(int toBeComfiredItemsCount) {
        this.toBeComfiredItemsCount = toBeComfiredItemsCount;
    }

    public int getAllItemsCount() {
        return allItemsCount;
    }

    public void setAllItemsCount(int allItemsCount) {
        this.allItemsCount = allItemsCount;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public static void toXmlFile(RuleResultSummary ruleResultSummary, File xmlFile) throws JAXBException {
        try {
            // A new context per call keeps the method stateless but repeats the reflection cost on
            // every write.
            JAXBContext jaxbContext = JAXBContext.newInstance(RuleResultSummary.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // The property key is the class name of the reference implementation's
            // CharacterEscapeHandler, so this works only with that JAXB implementation;
            // MyCharacterEscapeHandler then decides how text content is escaped.
            marshaller.setProperty(CharacterEscapeHandler.class.getName(), new MyCharacterEscapeHandler());
            marshaller.marshal(ruleResultSummary, xmlFile);
        }
        catch (JAXBException exp) {
            // Rewrapping keeps the declared exception type while adding a fixed message, with the
            // underlying failure kept as the cause.
            throw new JAXBException("转换成xml文件失败", exp);
        }
    }

    public static RuleResultSummary fromXmlFile(File xmlFile) throws JAXBException {

        // A missing file yields a summary with all counts at zero and an empty list rather than an
        // error. An existing but empty or malformed file still fails below.
        if (!xmlFile.exists()) {
            return new RuleResultSummary();
        }

        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(RuleResultSummary.class);
            Unmarshaller marshaller = jaxbContext.createUnmarshaller();

            RuleResultSummary ruleResultSummary = (RuleResultSummary) marshaller.unmarshal(xmlFile);
            return ruleResultSummary;
        }
        catch (JAXBException exp) {
            // Same rewrapping as toXmlFile, so both directions report failures the same way.
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }

}
