/*
 * Shows one inspection rule result in a JFace dialog made of read-only text fields. The injected
 * RuleResult and TaskResultWithUploadState must be set before the dialog opens. createDialogArea
 * reads the device type at once, and the bindings read both objects. Widgets are placed with
 * absolute bounds in createDialogArea. createButtonsForButtonBar runs after the dialog area is
 * built, and it binds each field to a property so the values are copied into the widgets.
 */
package com.prirarix.riip.main.app.ui.windows.inspection;

import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.TaskResultWithUploadState;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class RuleResultDialog extends Dialog {

    /**
     * Holds the context made by initDataBindings. It is set only when the button bar is built, so
     * it is still null while createDialogArea runs.
     */
    private DataBindingContext m_bindingContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(RuleResultDialog.class);

    /**
     * Source of the rule id, type, level, deduction, description and suggestion. It is injected
     * into a field, so it is set after the constructor returns and cannot be used there.
     */
    @Inject
    private RuleResult ruleResult;

    /**
     * Supplies the model field and the device type shown in the tip label.
     */
    @Inject
    private TaskResultWithUploadState taskResult;
    
    /**
     * Text fields filled by initDataBindings. Each one is created read-only with a white
     * background, so it looks like a form field but cannot be typed into.
     */
    private Text txtLevel;
    private Text txtType;
    private Text txtSuggestion;
    private Text txtDeductionScore;
    private Text txtDescription;
    private Text textModel;
    private Text textRuleId;

    /**
     * Create the dialog.
     * 
     * @param parentShell the active shell
     */
    @Inject
    public RuleResultDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        // The parent is the active shell taken from the Eclipse context, so the dialog opens over
        // whatever window is active when it is created.
        super(parentShell);
    }

    /**
     * Empty hook; widget creation and binding happen only when the dialog is opened, not at
     * injection.
     */
    @PostConstruct
    public void postConstruct() {

    }

    /**
     * Create contents of the dialog.
     * 
     * @param parent the parent composite
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // With a null layout every control is placed by setBounds in pixels. The right edges reach
        // 766, which fits inside the 803-wide initial size. Widening a field therefore also needs
        // getInitialSize changed.
        container.setLayout(null);


        // Row at y 73 holds level on the left and type on the right. The other rows use the same
        // left edge 101 and right column start 478.
        Label lblNewLabel = new Label(container, SWT.NONE);
        lblNewLabel.setBounds(34, 76, 60, 20);
        lblNewLabel.setText(Messages.RuleResultDialog_0);

        txtLevel = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        txtLevel.setBounds(101, 73, 287, 26);
        txtLevel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

        Label lblNewLabel_1 = new Label(container, SWT.NONE);
        lblNewLabel_1.setBounds(436, 76, 36, 20);
        lblNewLabel_1.setText(CommonMessages.Type);

        txtType = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        txtType.setBounds(478, 73, 288, 26);
        txtType.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

        Label lblNewLabel_2 = new Label(container, SWT.NONE);
        lblNewLabel_2.setBounds(34, 112, 60, 20);
        lblNewLabel_2.setText(Messages.RuleResultDialog_2);

        txtDeductionScore = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        txtDeductionScore.setBounds(101, 109, 287, 26);
        txtDeductionScore.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

        Label lblNewLabel_3 = new Label(container, SWT.NONE);
        lblNewLabel_3.setBounds(10, 198, 84, 20);
        lblNewLabel_3.setText(CommonMessages.Description);

        // Description and suggestion are wrapping multi-line boxes, each 126 high, at y 145 and
        // 281. The suggestion starts 10 pixels below the description's bottom edge (145 + 126 =
        // 271).
        txtDescription = new Text(container, SWT.BORDER | SWT.WRAP | SWT.READ_ONLY|SWT.MULTI);
        txtDescription.setBounds(101, 145, 665, 126);
        txtDescription.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        txtDescription.setEditable(false);

        Label lblNewLabel_4 = new Label(container, SWT.NONE);
        lblNewLabel_4.setBounds(34, 334, 60, 20);
        lblNewLabel_4.setText(Messages.RuleResultDialog_4);

        txtSuggestion = new Text(container, SWT.BORDER | SWT.WRAP | SWT.READ_ONLY|SWT.MULTI);
        txtSuggestion.setBounds(101, 281, 665, 126);
        txtSuggestion.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

        Label lblTip = new Label(container, SWT.NONE);
        lblTip.setBounds(171, 459, 595, 20);
        // The device type is read from taskResult here, during dialog area creation, so taskResult
        // must already be injected. A null device type shows as the text "null" through string
        // concatenation.
        lblTip.setText("***如果对巡检结果有疑问，请拨打 400-000-0000 联系【"+taskResult.getDeviceType()+"】工程师调整规则");
        
        // The top row at y 32 holds the model and rule id fields. It is created last but still
        // drawn above the others, because only the bounds decide position.
        Label label = new Label(container, SWT.NONE);
        label.setText(Messages.RuleResultDialog_label_text);
        label.setBounds(34, 35, 60, 20);
        
        textModel = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        textModel.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        textModel.setBounds(101, 32, 287, 26);
        
        textRuleId = new Text(container, SWT.BORDER | SWT.READ_ONLY);
        textRuleId.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        textRuleId.setBounds(478, 32, 288, 26);
        
        Label label_1 = new Label(container, SWT.NONE);
        label_1.setText(Messages.RuleResultDialog_label_1_text);
        label_1.setBounds(412, 35, 60, 20);

        return container;
    }

    /**
     * Create contents of the button bar.
     * 
     * @param parent the button bar composite
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // No buttons are added, so the dialog has no OK or Cancel button. JFace calls this after
        // createDialogArea, so every text field already exists when the bindings are made.
        m_bindingContext = initDataBindings();
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        // Fixed pixel size matched to the absolute bounds above; the lowest control, the tip
        // label, ends at y 479.
        return new Point(803, 550);
    } 
    /**
     * Binds each text widget's text, observed on Modify, to a property of ruleResult or
     * taskResult. Null update strategies give default strategies both ways, and binding copies the
     * model value into the widget at once. Nested paths such as "ruleType.text" read
     * getRuleType().getText(). POJO observables send no change events, so later changes to the
     * objects do not reach the widgets.
     */
    protected DataBindingContext initDataBindings() {
        DataBindingContext bindingContext = new DataBindingContext();
        IObservableValue observeTextTxtTypeObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtType);
        IObservableValue ruleTypetextRuleResultObserveValue = PojoProperties.value("ruleType.text").observe(ruleResult);
        bindingContext.bindValue(observeTextTxtTypeObserveWidget, ruleTypetextRuleResultObserveValue, null, null);
        IObservableValue observeTextTxtLevelObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtLevel);
        IObservableValue ruleResultTypetextRuleResultObserveValue =
                PojoProperties.value("ruleResultType.text").observe(ruleResult);
        bindingContext.bindValue(observeTextTxtLevelObserveWidget, ruleResultTypetextRuleResultObserveValue, null, null);
        IObservableValue observeTextTxtDeductionScoreObserveWidget =
                WidgetProperties.text(SWT.Modify).observe(txtDeductionScore);
        IObservableValue scoreDeductionRuleResultObserveValue =
                PojoProperties.value("scoreDeduction").observe(ruleResult);
        bindingContext.bindValue(observeTextTxtDeductionScoreObserveWidget, scoreDeductionRuleResultObserveValue, null, null);
        IObservableValue observeTextTxtDescriptionObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtDescription);
        IObservableValue descriptionRuleResultObserveValue = PojoProperties.value("description").observe(ruleResult);
        bindingContext.bindValue(observeTextTxtDescriptionObserveWidget, descriptionRuleResultObserveValue, null, null);
        IObservableValue observeTextTxtSuggestionObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtSuggestion);
        IObservableValue suggestionRuleResultObserveValue = PojoProperties.value("suggestion").observe(ruleResult);
        bindingContext.bindValue(observeTextTxtSuggestionObserveWidget, suggestionRuleResultObserveValue, null, null);
        IObservableValue observeTextModelObserveWidget = WidgetProperties.text(SWT.Modify).observe(textModel);
        // The model field binds to taskResult; every other binding here observes ruleResult.
        IObservableValue modelObserveValue = PojoProperties.value("deviceModel").observe(taskResult);
        bindingContext.bindValue(observeTextModelObserveWidget, modelObserveValue, null, null);
        IObservableValue observeTextRuleIdObserveWidget = WidgetProperties.text(SWT.Modify).observe(textRuleId);
        IObservableValue ruleIdObserveValue = PojoProperties.value("ruleId").observe(ruleResult);
        bindingContext.bindValue(observeTextRuleIdObserveWidget, ruleIdObserveValue, null, null);
        return bindingContext;
    }
}
