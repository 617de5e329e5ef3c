/*
 * A Text widget that selects all of its text on Ctrl+A; the empty checkSubclass override lets SWT
 * accept this subclass.
 */
package com.prirarix.rcp.common.text;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 自定义文本框类，可监听文本框中的快捷方式
 */
public class CustomText extends Text {

	public CustomText(Composite parent, int style) {
		super(parent, style);
		checkSubclass();
		addListenSelectAll(); 
	}
	
	private void addListenSelectAll() {
		// ctrl+a全选监听事件
		this.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Only the exact Ctrl modifier matches, so Ctrl+Shift+A is ignored; doit=false
				// stops further handling of the key.
				if (e.stateMask == SWT.CTRL && e.keyCode == (int) 'a') {
					CustomText.this.selectAll();
					e.doit = false;
				}
			}
		});
	}

	// Allows subclassing of the SWT Text widget
	@Override
	protected void checkSubclass() {
	}
}
