/*
 * Fills the part's parent with an embedded browser that shows a local HTML page from the toolkit
 * folder.
 */
package com.prirarix.riip.main.toolkit.part;

import java.io.File;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class ToolKitPart {
    @Inject
    public ToolKitPart() {
        super();
    }

    @PostConstruct
    public void postConstruct(Composite parent) {
        parent.setBackground(SWTResourceManager.getColor(25));
        parent.setLayout(new FillLayout(SWT.HORIZONTAL));
        Browser browser = new Browser(parent, SWT.NONE);
        browser.setBounds(71, 83, 64, 64);
        // The path is built from the process working directory, not from the workspace directory
        // the handler uses.
        File file = new File(System.getProperty("user.dir") + "/workspace/toolkit/STIP--服务工具整合平台.html");
        browser.setUrl(file.getAbsolutePath());
    }

}
