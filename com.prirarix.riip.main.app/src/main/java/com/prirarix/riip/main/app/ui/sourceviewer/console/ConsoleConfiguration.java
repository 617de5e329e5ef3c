/*
 * Source viewer configuration that colours console text with the scanner's rules.
 */
package com.prirarix.riip.main.app.ui.sourceviewer.console;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class ConsoleConfiguration extends SourceViewerConfiguration {

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// One damager-repairer serves both roles for the default content type only. Without a
		// partitioner the whole document has that type, so every region is rescanned with the same
		// rules.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new ConsoleCodeScanner());
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}
}
