/*
 * A single inspection rule as JAXB maps it to and from XML. Its elements follow the order given in
 * propOrder. Fields are accessed directly, so unmarshalling fills them without setters, and an
 * element missing from the XML leaves its field default in place. Only name has a setter, and it
 * fires a property change. The list and treatment getters return the fields themselves, so callers
 * change the rule in place.
 */
package com.prirarix.riip.plugin.domain;

import com.prirarix.riip.plugin.domain.enums.RuleState;
import com.prirarix.riip.plugin.domain.enums.RuleType;
import com.prirarix.riip.plugin.domain.i18n.I18nObject;
import com.prirarix.riip.plugin.domain.misc.AbstractModelObject;
import com.prirarix.riip.plugin.domain.testcase.TestCase;
import com.prirarix.riip.plugin.domain.xml.CdataAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlType(propOrder = {"id", "name", "ruleType", "state", "script", "riskResultTreatment", "problemResultTreatment",
        "testCases", "i18nObjects"})
@XmlAccessorType(XmlAccessType.FIELD)
public class Rule extends AbstractModelObject {

    /**
     * 规则标识，插件内唯一
     */
    private String id = "-";

    /**
     * 规则名称
     */
    private String name = "-";

    /**
     * 规则类型
     */
    private RuleType ruleType = RuleType.RUNNING_STATUS;

    /**
     * 规则状态，只有正式的规则才会被打包进插件
     */
    private RuleState state = RuleState.FORMAL;

    /**
     * 规则脚本，定义 run() 函数，返回 RuleResultType 的 value
     */
    @XmlJavaTypeAdapter(CdataAdapter.class)
    private String script = "-";

    /**
     * 检查结果为风险时的处理
     */
    private ResultTreatment riskResultTreatment = new ResultTreatment();

    /**
     * 检查结果为问题时的处理
     */
    private ResultTreatment problemResultTreatment = new ResultTreatment();

    /**
     * 规则的测试用例，打包插件时清空
     */
    @XmlElementWrapper(name = "testCases")
    @XmlElement(name = "testCase")
    private List<TestCase> testCases = new ArrayList<>();

    /**
     * 规则对象的国际化表征
     */
    @XmlElementWrapper(name = "i18nObjects")
    @XmlElement(name = "i18nObject")
    private List<I18nObject> i18nObjects = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldVal = this.name;
        this.name = name;
        // Fired after the field is assigned, so a listener that reads the bean sees the new name.
        this.firePropertyChange("name", oldVal, name);
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public RuleState getState() {
        return state;
    }

    public String getScript() {
        return script;
    }

    // Starts as a new ResultTreatment, so a rule without this element in its XML still returns an
    // object with "-" texts and a deduction of 0.
    public ResultTreatment getRiskResultTreatment() {
        return riskResultTreatment;
    }

    public ResultTreatment getProblemResultTreatment() {
        return problemResultTreatment;
    }

    public List<TestCase> getTestCases() {
        return testCases;
    }

    public List<I18nObject> getI18nObjects() {
        return i18nObjects;
    }

    // Builds a new JAXBContext on each call. Any JAXB failure is rethrown with a fixed message and
    // the original exception as its cause.
    public static Rule fromXmlFile(File xmlFile) throws JAXBException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(Rule.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            Rule rule = (Rule) unmarshaller.unmarshal(xmlFile);
            return rule;
        } catch (JAXBException exp) {
            throw new JAXBException("从xml文件加载失败", exp);
        }
    }
}
