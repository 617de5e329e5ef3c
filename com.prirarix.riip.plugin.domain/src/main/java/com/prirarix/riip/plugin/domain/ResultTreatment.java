/*
 * Holds the description, suggestion and score deduction applied when a rule result is a risk or a
 * problem; JAXB writes them in that fixed element order. The fields default to "-" and 0, and JAXB
 * reads and writes them directly. The two setters fire property change events so bound views
 * update.
 */
package com.prirarix.riip.plugin.domain;

import com.prirarix.riip.plugin.domain.misc.AbstractModelObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * 规则检查结果为风险或问题时的处理：描述、建议和扣分
 */
@XmlType(propOrder = {"description", "suggestion", "scoreDeduction"})
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultTreatment extends AbstractModelObject {

    /**
     * 结果描述
     */
    private String description = "-";

    /**
     * 处理建议
     */
    private String suggestion = "-";

    /**
     * 扣分
     */
    private int scoreDeduction = 0;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String oldVal = this.description;
        this.description = description;
        this.firePropertyChange("description", oldVal, description);
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        String oldVal = this.suggestion;
        this.suggestion = suggestion;
        this.firePropertyChange("suggestion", oldVal, suggestion);
    }

    // No setter is declared; the value arrives from XML through field access.
    public int getScoreDeduction() {
        return scoreDeduction;
    }
}
