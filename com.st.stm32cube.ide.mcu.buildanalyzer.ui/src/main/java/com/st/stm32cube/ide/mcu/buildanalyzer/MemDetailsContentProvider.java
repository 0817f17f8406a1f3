/*
 * Gives the memory details tree its structure by handing each request to TreeNode's own children,
 * parent and hasChildren. Input that is not a TreeNode yields an empty array, null or false, so a
 * null input shows an empty tree.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import zendelio.datamodel.TreeNode;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class MemDetailsContentProvider implements IStructuredContentProvider, ITreeContentProvider {

	public MemDetailsContentProvider() {
		// empty constructor
	}

	@Override
	public void dispose() {
		// Nothing to dispose.
	}

	public void initialize() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Nothing to do here.
	}

	@Override
	public Object[] getElements(Object treeNode) {
		// The root input is never shown itself; its children become the top-level rows.
		return this.getChildren(treeNode);
	}

	@Override
	public Object[] getChildren(Object treeNode) {
		if (treeNode instanceof TreeNode) {
			return ((TreeNode)treeNode).getChildren();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object treeNode) {
		if (treeNode instanceof TreeNode) {
			return ((TreeNode)treeNode).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object treeNode) {
		if (treeNode instanceof TreeNode) {
			return ((TreeNode)treeNode).hasChildren();
		}
		return false;
	}

}
