/*
 * Builds a single-table panel that lists memory regions, one per row, in seven columns: region,
 * start, end, size, free, used and usage. The order in which columns are created fixes their
 * indices, which must line up with the COLUMN_ constants in MemUsageLabelProvider. The constructor
 * wires the label and content providers. Callers then pass a data model root to setInput and call
 * refresh when that model changes.
 */
package com.st.stm32cube.ide.mcu.buildanalyzer;

import zendelio.ElfAnalyzerView;
import zendelio.datamodel.TreeNode;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class MemUsageComposite extends Composite {
  ElfAnalyzerView view;
  private Table table;
  private TableViewer tableViewer;
  private final ElfAnalyzerView.ByteFormatter fByteFormatter;
  

  /**
   * Create the composite.
   * 
   * @param parent
   * @param style
   * @param elfView
   * @param byteFormatter
   */
  public MemUsageComposite(Composite parent, int style, final ElfAnalyzerView elfView, final ElfAnalyzerView.ByteFormatter byteFormatter) {
    super(parent, style);
    this.view = elfView; /* link to the parent view object */
    this.fByteFormatter = byteFormatter; 
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginWidth = 0;
    gridLayout.verticalSpacing = 0;
    gridLayout.marginHeight = 0;
    gridLayout.horizontalSpacing = 0;
    setLayout(gridLayout);

    // Layout data is set on the composite itself, so its parent is expected to use a GridLayout;
    // the composite asks for 300 by 300 pixels and grabs only extra horizontal space.
    GridDataFactory.fillDefaults().hint(300, 300).grab(true, false).span(1, 1).applyTo(this);
    // FULL_SELECTION highlights whole rows rather than only the first cell.
    tableViewer = new TableViewer(this, SWT.FULL_SELECTION);
    table = tableViewer.getTable();
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    TableViewerColumn regionVColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn regionColumn = regionVColumn.getColumn();
    regionColumn.setWidth(100);
    regionColumn.setText(Messages.MemUsageComposite_Region);

    TableViewerColumn startVColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn startColumn = startVColumn.getColumn();
    startColumn.setWidth(100);
    startColumn.setText(Messages.MemUsageComposite_StartAddress);
    
    TableViewerColumn endVColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn endColumn = endVColumn.getColumn();
    endColumn.setWidth(100);
    endColumn.setText(Messages.MemUsageComposite_EndAddress);

    TableViewerColumn sizeVColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn sizeColumn = sizeVColumn.getColumn();
    sizeColumn.setWidth(100);
    sizeColumn.setText(Messages.MemUsageComposite_Size);

    TableViewerColumn freeVColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn freeColumn = freeVColumn.getColumn();
    freeColumn.setWidth(100);
    freeColumn.setText(Messages.MemUsageComposite_Free);

    TableViewerColumn usedVColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn usedColumn = usedVColumn.getColumn();
    usedColumn.setWidth(100);
    usedColumn.setText(Messages.MemUsageComposite_Used);
    
    TableViewerColumn usageVColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn usageColumn = usageVColumn.getColumn();
    usageColumn.setWidth(100);
    usageColumn.setText(Messages.MemUsageComposite_Usage);
    // The viewer-wide instance supplies text by column index. The separate instance set on the
    // usage column replaces it for that column only, where paint draws the colored bar and the
    // percentage.
    tableViewer.setLabelProvider(new MemUsageLabelProvider(fByteFormatter));
    usageVColumn.setLabelProvider(new MemUsageLabelProvider(fByteFormatter));
    // JFace requires a content provider before setInput, and the constructor sets it, so setInput
    // can be called any time after construction.
    tableViewer.setContentProvider(new MemUsageContentProvider());
  }

  /**
   * Sets the input of the table
   */
  public void setInput(TreeNode dmRoot) {
    // The root goes to the content provider, which decides which rows appear; any previous input
    // is replaced.
    tableViewer.setInput(dmRoot);
  }

  /**
   * Refreshes the table
   */
  public void refresh() {
    // Re-reads rows and labels from the current input without replacing it, for use after the
    // model changes in place.
    tableViewer.refresh();
  }

}
