/*
 * Stand-in for STM32CubeIDE's StructuredViewerItemClipboardCopier: an action that copies the
 * selected rows to the clipboard, one line a row, the column texts separated by tabs.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class StructuredViewerItemClipboardCopier extends Action {

	private final StructuredViewer viewer;
	private final Clipboard clipboard;

	public StructuredViewerItemClipboardCopier(StructuredViewer viewer, Clipboard clipboard) {
		this.viewer = viewer;
		this.clipboard = clipboard;
	}

	@Override
	public void run() {
		Object control = viewer.getControl();
		int columns = control instanceof Tree ? ((Tree) control).getColumnCount()
				: control instanceof Table ? ((Table) control).getColumnCount() : 1;
		IBaseLabelProvider labels = viewer.getLabelProvider();
		StringBuilder text = new StringBuilder();
		for (Object row : ((IStructuredSelection) viewer.getSelection()).toArray()) {
			for (int col = 0; col < columns; col++) {
				text.append(col > 0 ? "\t" : ""); //$NON-NLS-1$ //$NON-NLS-2$
				text.append(labels instanceof ITableLabelProvider ? ((ITableLabelProvider) labels).getColumnText(row, col)
						: ((ILabelProvider) labels).getText(row));
			}
			text.append(System.lineSeparator());
		}
		if (text.length() > 0) {
			clipboard.setContents(new Object[] { text.toString() }, new Transfer[] { TextTransfer.getInstance() });
		}
	}
}
