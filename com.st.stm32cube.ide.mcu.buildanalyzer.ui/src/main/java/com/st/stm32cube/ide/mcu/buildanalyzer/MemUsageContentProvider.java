/*
 * Turns the data model root given to a table viewer into the table's rows: the root's direct
 * children that are memory region nodes, in child order. Any other input, including null or a root
 * without region children, yields an empty array.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import zendelio.datamodel.MemoryRegionNode;
import zendelio.datamodel.TreeNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Memory usage table content provider: the memory regions of the data model root
 */
public class MemUsageContentProvider implements IStructuredContentProvider {

  @Override
  public Object[] getElements(Object treeNode) {
    List<TreeNode> regions = new ArrayList<TreeNode>();
    if (treeNode instanceof TreeNode) {
      for (TreeNode child : ((TreeNode) treeNode).getChildren()) {
        if (child instanceof MemoryRegionNode) {
          regions.add(child);
        }
      }
    }
    return regions.toArray();
  }

}
