/*
 * Adds a 100x20 progress bar showing JVM heap use. A Timer refreshes it once a second, handing
 * each update to the UI thread through asyncExec.
 */
package com.prirarix.riip.main.app.ui.misc;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;

public class SystemInfoToolControl {
	@PostConstruct
	public void createGui(Composite parent) {
		final Timer timer = new Timer();
		final Runtime runtime = Runtime.getRuntime();
		final Composite composite = new Composite(parent, 0);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 1;
		composite.setLayout(gridLayout);
		final ProgressBar progressBar = new ProgressBar(composite, 0);
		GridData gridData = new GridData(16384, 16777216, false, false, 1, 1);
		gridData.heightHint = 20;
		gridData.widthHint = 100;
		progressBar.setLayoutData(gridData);

		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						// Once the bar is disposed, ticks still arrive but skip the update.
						if (!progressBar.isDisposed()) {
							long total = runtime.totalMemory() / 1024L / 1024L;
							long max = runtime.maxMemory() / 1024L / 1024L;
							// Only freeMemory is divided here, since total is already in MB: with
							// 256 MB total and 100 MB free, used is 156, shown against a maximum
							// of 256.
							long used = total - runtime.freeMemory() / 1024L / 1024L;
							progressBar.setMaximum((int) total);
							progressBar.setSelection((int) used);
							// The tooltip reports used and total heap in whole megabytes.
							progressBar.setToolTipText(new StringBuilder(String.valueOf(Messages.SystemInfoToolControl_Memory)).append(Messages.SystemInfoToolControl_Used).append(used).append("M, ").append(Messages.SystemInfoToolControl_Available).append(total).append("M").toString());
						}
					}
				});
			}
		}, 0L, 1000L);
	}
}
