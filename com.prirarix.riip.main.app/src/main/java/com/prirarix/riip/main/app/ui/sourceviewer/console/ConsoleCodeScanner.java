/*
 * Token scanner for the console viewer that paints text from a # up to the line end in bold red
 * and passes whitespace through.
 */
package com.prirarix.riip.main.app.ui.sourceviewer.console;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class ConsoleCodeScanner extends RuleBasedScanner{

	/**
	 * Display.getCurrent() is null off the UI thread, so the scanner must be built on it.
	 */
	private TextAttribute stringTextAttribute = new TextAttribute(new Color(Display.getCurrent(), 237, 21, 21), null, SWT.BOLD);

	public ConsoleCodeScanner() {
		setupRules();
	}

	private void setupRules() {
		List<IRule> rules = new ArrayList<IRule>();
		rules.add(new SingleLineRule("#", "\n", new Token(stringTextAttribute), '\\'));
		// Rules are tried in list order; characters no rule claims get the scanner's default
		// token.
		rules.add(new WhitespaceRule(new IWhitespaceDetector() {
			@Override
			public boolean isWhitespace(char c) {
				return Character.isWhitespace(c);
			}
		}));
		super.setRules(rules.toArray(new IRule[0]));
	}


}
