/*
 * View part showing a locally stored history page in an embedded browser, preferring a copy for
 * the default locale's language.
 */
package com.prirarix.riip.main.app.ui.parts.help;

import java.io.File;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class RiipHistoryPart {
    private Browser browser;

    @Inject
    public RiipHistoryPart() {
    }

    @PostConstruct
    public void postConstruct(Composite parent) {
        // 窗口界面背景色
        parent.setBackground(SWTResourceManager.getColor(25));

        browser = new Browser(parent, SWT.NONE);
        browser.setBounds(71, 83, 64, 64);
        File file = null;
        String language = Locale.getDefault().getLanguage();
        // The language code is appended with no separator, so a locale language of "de" looks for
        // riip_historyde.html; if that is absent, the unsuffixed file is shown.
        file = new File(System.getProperty("user.dir") + "/workspace/help/" + "riip_history" + language +".html");
        if (!file.exists()) {
            file = new File(System.getProperty("user.dir") + "/workspace/help/" + "riip_history.html");
        }
        browser.setUrl(file.getAbsolutePath());
    }
}
