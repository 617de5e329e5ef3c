/*
 * Supplies a source viewer configuration that colours text from three string lists: replaced,
 * inserted and deleted text. Each call to getPresentationReconciler builds a new ConfigScanner
 * from the lists and registers it as both damager and repairer.
 */
package com.prirarix.riip.main.batchconfig.ui.compareConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public class ConfigCompareConfiguration extends SourceViewerConfiguration {

    /**
     * These empty lists are replaced by the constructor's arguments. The fields keep the caller's
     * list objects rather than copies, and the lists are read only when getPresentationReconciler
     * builds a scanner.
     */
    List<String> repaceList = new ArrayList<String>();

    List<String> insertList = new ArrayList<String>();

    List<String> deleteList = new ArrayList<String>();

    public ConfigCompareConfiguration(List<String> repaceList, List<String> insertList, List<String> deleteList) {

        this.repaceList = repaceList;
        this.insertList = insertList;
        this.deleteList = deleteList;
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        PresentationReconciler reconciler = new PresentationReconciler();
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new ConfigScanner(repaceList, insertList, deleteList));
        // 这里只是定义语法加亮的Partition_Type，采用默认的即可
        reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
        // Only the default content type is registered, so text in any other partition type gets no
        // colouring from this scanner.
        reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
        return reconciler;
    }

}
