/*
 * Command handler that opens a PluginPickerDialog subclass on the injected shell, with no
 * button-bar buttons and a fixed initial size.
 */
package com.prirarix.riip.main.app.ui.handlers.inspection;

import com.prirarix.riip.main.app.ui.windows.plugin.PluginPickerDialog;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 查看机型支持情况
 * 
 */
@Deprecated
public class OpenQuerySupportDeviceModelHandler {

    @Inject
    private Shell shell;

    @Execute
    public void execute() {
        QueryPickerDialog picker = new QueryPickerDialog(shell);
        picker.open();
    }

    /**
     * Inner subclass that changes only the button bar and the starting size of the picker.
     */
    class QueryPickerDialog extends PluginPickerDialog {

        public QueryPickerDialog(Shell parentShell) {
            super(parentShell);
        }

        /**
         * Left empty and without a super call, so none of the buttons the parent's version would
         * add are created.
         */
        @Override
        protected void createButtonsForButtonBar(Composite parent) {

        }

        @Override
        protected Point getInitialSize() {
            // Fixed at 800 by 600 pixels instead of any size the parent would compute.
            return new Point(800, 600);
        }
    }
}
