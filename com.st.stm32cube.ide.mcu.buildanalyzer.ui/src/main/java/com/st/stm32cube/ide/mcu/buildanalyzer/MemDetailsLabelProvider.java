/*
 * Supplies the text and icon for each cell of a memory details table, chosen by column index, for
 * TreeNode elements from the ELF data model. Text comes from the node's name, addresses and size;
 * the size goes through the injected byte formatter. Icons appear only in the name column and
 * depend on the node's runtime type. Cells with no value, and any element that is not a TreeNode,
 * get an empty string.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;

import zendelio.Activator;
import zendelio.ElfAnalyzerView;
import zendelio.datamodel.ElfDataNode;
import zendelio.datamodel.ElfFunctionNode;
import zendelio.datamodel.ElfObjectNode;
import zendelio.datamodel.ElfSectionNode;
import zendelio.datamodel.ElfSymbolNode;
import zendelio.datamodel.MemoryNode;
import zendelio.datamodel.MemoryRegionNode;
import zendelio.datamodel.TreeNode;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Memory details table label provider
 *
 */
public class MemDetailsLabelProvider implements ITableLabelProvider {

  /**
   * Declaration of all the columns the table has 
   */
  public static final int COLUMN_NAME = 0;
  /**
   * Column indices are table positions, so they must match the order in which the viewer's columns
   * are created; MemDetailsTableComparator sorts by the same constants.
   */
  public static final int COLUMN_ADDRESS_VMA = 1;
  public static final int COLUMN_ADDRESS_LMA = 2;
  public static final int COLUMN_SIZE = 3;
  public static final int COLUMN_USAGE = 4;  /* unused so far */

  /**
   * The class is responsible for conversion of byte values, it converts raw bytes to larger quantity of memory by choosing an appropriate unit 
   * (between bytes, kB, MB, etc.) by itself
   */
  private final ElfAnalyzerView.ByteFormatter fByteFormatter;

  /**
   * The formatter is kept for the provider's lifetime and is used only by the size column.
   */
  public MemDetailsLabelProvider(ElfAnalyzerView.ByteFormatter byteFormatter) {
    this.fByteFormatter = byteFormatter;
  }

  @Override
  public void addListener(ILabelProviderListener arg0) {
  }

  @Override
  public void dispose() {

    // Nothing to do
  }

  /**
   * Returning false tells the viewer that no property change needs a relabel, and the listener
   * methods store nothing, so labels change only when the viewer itself refreshes.
   */
  @Override
  public boolean isLabelProperty(Object arg0, String arg1) {
    return false;
  }

  @Override
  public void removeListener(ILabelProviderListener arg0) {
  }

  @Override
  public Image getColumnImage(Object element, int columnIndex) {
    // Checks run in order and the first matching type wins, so if one listed node type extends
    // another, the earlier branch picks its icon; region and memory nodes share one icon.
    if (columnIndex == COLUMN_NAME) {
      if (element instanceof ElfFunctionNode) {
        return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "function.gif");
      }
      else if (element instanceof ElfDataNode) {
        return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "object.gif");
      }
      else if (element instanceof ElfSectionNode) {
        return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "section_mode.gif");
      }
      else if (element instanceof ElfSymbolNode) {
        return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "view_icon.gif");
      }
      else if (element instanceof MemoryRegionNode) {
        return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "memory_mode.gif");
      }
      else if (element instanceof MemoryNode) {
        return SWTResourceManager.getImage(Activator.getDefault().getBundle(), "memory_mode.gif");
      }
    }
    return null;
  }

  @Override
  public String getColumnText(Object element, int columnIndex) {
    
    /* all datamodel tree elements can show at least the name and the size column */
    if (element instanceof TreeNode) {
      TreeNode node = (TreeNode) element;
      
      switch (columnIndex) {
        case COLUMN_NAME:
        {
          return node.getName();
        }
        case COLUMN_ADDRESS_VMA:
        {
          return node.getAddress().toHexAddressString();
        }
        case COLUMN_ADDRESS_LMA :
        {
          // The load address is shown only for ElfObjectNode rows whose LMA is non-null; every
          // other case breaks out to the empty string at the end.
          if (element instanceof ElfObjectNode) {
            ElfObjectNode object = (ElfObjectNode) element;
            IAddress lma = object.getLMA();
            if (lma != null) {
              return lma.toHexAddressString();
            }
          }
          break;
        }
        case COLUMN_SIZE:
        {
          final long sizeB = node.getSize();
          return fByteFormatter.format(sizeB);
        }
        // No text is produced for the usage column; control leaves the switch and returns the
        // empty string.
        case COLUMN_USAGE:
        {
          /* not implemented yet */
        }
      } 
    }
    return ""; //$NON-NLS-1$
  }

}
