/*
 * Orders memory details rows by the column chosen last, toggling between ascending and descending
 * when the same column is chosen again. compare casts both elements to TreeNode, compares the
 * chosen column's value and negates the result for descending order.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import zendelio.datamodel.ElfObjectNode;
import zendelio.datamodel.TreeNode;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

/**
 * JFace viewer comparator for Memory Details table
 */

public class MemDetailsTableComparator extends ViewerComparator {

  /**
   * Before any setColumn call, rows sort by VMA ascending, so choosing VMA first switches straight
   * to descending.
   */
  private int column = MemDetailsLabelProvider.COLUMN_ADDRESS_VMA;
  private boolean directionDescending = false;

  public int getDirection() {
    return this.directionDescending ? SWT.DOWN : SWT.UP;
  }

  /**
   * Example: starting from VMA, choosing Size sets descending order; choosing Size again flips it
   * to ascending.
   */
  public void setColumn(int column) {
    if (column == this.column) {
      /* Same column as last sort. 
       * Reverse the sort direction
       */
      this.directionDescending = !this.directionDescending;
    }
    else {
      /* New column; do a descending sort
       */
      this.column = column;
      this.directionDescending = true;
    }
  }

  @Override
  public int compare(Viewer viewer, Object e1, Object e2) {
    TreeNode p1 = (TreeNode) e1;
    TreeNode p2 = (TreeNode) e2;
    int rc = 0;
    switch (this.column) {
      case MemDetailsLabelProvider.COLUMN_NAME:
        rc = p1.getName().compareTo(p2.getName());
        break;
        
      case MemDetailsLabelProvider.COLUMN_ADDRESS_VMA:
        rc = compare(p1.getAddress(), p2.getAddress());
        break;
        
      case MemDetailsLabelProvider.COLUMN_ADDRESS_LMA:
        // Rows without an LMA, either because they are not ElfObjectNode or because the address is
        // null, tie at 0.
        if((p1 instanceof ElfObjectNode) && (p2 instanceof ElfObjectNode)) {
          rc = compare(((ElfObjectNode)p1).getLMA(), ((ElfObjectNode)p2).getLMA());
        }
        break;

      case MemDetailsLabelProvider.COLUMN_SIZE:
        rc = Long.compare(p1.getSize(), p2.getSize());
        break;
        
      case MemDetailsLabelProvider.COLUMN_USAGE:
        /* no such column yet */
      default:
        rc = 0;
    }
    /* If descending order, flip the direction
     */
    if (this.directionDescending) {
      rc = -rc;
    }
    return rc;
  }
  
  private int compare(final IAddress addr1, final IAddress addr2) {
    if(addr1 != null && addr2 != null) {
      return addr1.compareTo(addr2);
    } else {
      return 0;
    }
  }

}
