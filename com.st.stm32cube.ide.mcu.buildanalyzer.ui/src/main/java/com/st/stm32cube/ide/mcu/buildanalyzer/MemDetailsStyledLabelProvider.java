package com.st.stm32cube.ide.mcu.buildanalyzer;

import zendelio.datamodel.MemoryNode;
import zendelio.datamodel.MemoryRegionNode;

import java.text.DecimalFormat;

import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Widget;

/**
 * Content StyledCellLabelProvider for the "Usage" memory details column
 */
class MemDetailsStyledLabelProvider extends StyledCellLabelProvider {

  /**
   * Paints the usage column by a filled rectangle covering the table cell
   */
  @Override
  protected void paint(Event event, Object element) {
    // Let the default cell content draw first, so the usage bar and text are painted over it.
    super.paint(event, element);
    float f = -1.0F;
    if (element instanceof MemoryRegionNode) {
      MemoryRegionNode memRegNode = (MemoryRegionNode)element;
      // A zero size returns before the division, so an empty region paints no bar and no text
      // rather than an infinite or NaN percentage.
      if (memRegNode.getSize() == 0) {
        return;
      }
      /* Usage of the memory (region) is the amount of requested and storage address specified memory regions together.
       * The available space inside a given memory region is called "size".
       */
      f = (float) memRegNode.getSectionsMemReq() / memRegNode.getSize() * 100.0F; /* amount of memory required as a percentage of memory available = MemoryRegionNode.getSize()   */
      paintUsage(event, f);
    }
    else if (element instanceof MemoryNode) {
      MemoryNode memNode = (MemoryNode)element;
      if (memNode.getSize() == 0) {
        return;
      }
      f = (float) memNode.getMemUsage() / memNode.getSize() * 100.0F; /* amount of memory required as a percentage of memory available = MemoryNode.getSize() */
      paintUsage(event, f);
    }
  }

  /**
   * Paints the "Usage" column in Build Analyzer window memory details table
   *
   * @param event - event to paint
   * @param f - percentage of usage to paint
   */
  private void paintUsage(Event event, float f) {
    Widget widget = event.widget;
    String inuse = null;
    
    /* Create an appropriate background color, depending on memory usage */
    final Color colorbg;
    // Bands: below 75 is green, 75 up to but not including 90 is yellow, 90 and above is red. For
    // example, 74.99 is green and 90.0 is red.
    if (f < 75){
      colorbg = Display.getDefault().getSystemColor(SWT.COLOR_GREEN);
      
    }
    else if (f >= 75 && f < 90){
        colorbg = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
    }
    else{
      colorbg = Display.getDefault().getSystemColor(SWT.COLOR_RED);
    }
    
    /* rule for text to be displayed in usage cells 
     * memory usage is a percentage which should have two significant digits after the comma, not more */
    DecimalFormat dFormat = new DecimalFormat("#.##"); //$NON-NLS-1$
    // Two fraction digits are always shown, so 50 becomes "50.00%" and 33.333 becomes "33.33%".
    // The decimal separator follows the default locale.
    dFormat.setMinimumFractionDigits(2);
    inuse = String.format("%s%%", dFormat.format(f)); //$NON-NLS-1$
    
    if (inuse != null && f != -1) {  
      /* after this line we should have what text will be written in the cell, and what will be its background size and position */
      GC gc = event.gc;

      /* calculate the percentage in pixels */
      int width = 0;

      if (widget != null && widget instanceof Table) {
        // The bar width is the share of the column width, rounded to the nearest pixel. For
        // example, 100 px at 33.33% gives 33.83, which becomes 33 px.
        width = (int)(((Table)widget).getColumn(event.index).getWidth() * f / 100 + 0.5F); /* interval 0.5F ~ 1b */
      }
      else {
        // If the event does not come from a Table, the width of the GC clipping area is used
        // instead.
        final Rectangle rect = gc.getClipping(); 
        width = (int)(rect.width * f / 100 + 0.5F); /* interval 0.5F ~ 1b */
      }

      int x = event.x;
      int y = event.y;
      int height = event.height;

      /* paint usage percentage rectangle in proper color */
      Color oldBackground = gc.getBackground();
      gc.setBackground(colorbg);
      gc.fillRectangle(x, y, width, height);
      // Restore the background colour so later painting with the same GC is not tinted.
      gc.setBackground(oldBackground);

      int hdiff = gc.getFontMetrics().getHeight();
      double wdiff = gc.getFontMetrics().getAverageCharacterWidth();
      // Centre the text vertically. For example, a 20 px row with a 15 px font gives (5 / 2 + 0.5)
      // = 3 px. If the font is taller than the row, the offset is not positive and the text stays
      // at the row top.
      hdiff = (int)((height - hdiff) / 2.0F + 0.5F);
      if (hdiff > 0) {
        y += hdiff; /* ~ + (Row Height - Text Height)/2; */
      }
      
      /* write the usage value in processed usage column (be default last one) of the currently processed row (to be certain that some place left on the left) */
      gc.drawText(inuse, (int)(x + wdiff), y, true); 
    }
  }
}
