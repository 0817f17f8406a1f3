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

    GridDataFactory.fillDefaults().hint(300, 300).grab(true, false).span(1, 1).applyTo(this);
    tableViewer = new TableViewer(this, SWT.FULL_SELECTION);
    table = tableViewer.getTable();
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    TableViewerColumn tableViewerColumn_1 = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn tblclmnNewColumn_1 = tableViewerColumn_1.getColumn();
    tblclmnNewColumn_1.setWidth(100);
    tblclmnNewColumn_1.setText(Messages.MemUsageComposite_Region);

    TableViewerColumn tableViewerColumn_3 = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn tblclmnNewColumn_3 = tableViewerColumn_3.getColumn();
    tblclmnNewColumn_3.setWidth(100);
    tblclmnNewColumn_3.setText(Messages.MemUsageComposite_StartAddress);
    
    TableViewerColumn tableViewerColumn_end = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn tblclmnNewColumn_end = tableViewerColumn_end.getColumn();
    tblclmnNewColumn_end.setWidth(100);
    tblclmnNewColumn_end.setText(Messages.MemUsageComposite_EndAddress);

    TableViewerColumn tableViewerColumn_2 = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn tblclmnNewColumn_2 = tableViewerColumn_2.getColumn();
    tblclmnNewColumn_2.setWidth(100);
    tblclmnNewColumn_2.setText(Messages.MemUsageComposite_Size);

    TableViewerColumn tableViewerColumn_4 = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn tblclmnNewColumn_4 = tableViewerColumn_4.getColumn();
    tblclmnNewColumn_4.setWidth(100);
    tblclmnNewColumn_4.setText(Messages.MemUsageComposite_Free);

    TableViewerColumn usedVColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn usedColumn = usedVColumn.getColumn();
    usedColumn.setWidth(100);
    usedColumn.setText(Messages.MemUsageComposite_Used);
    
    TableViewerColumn tableViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    TableColumn tblclmnNewColumn = tableViewerColumn.getColumn();
    tblclmnNewColumn.setWidth(100);
    tblclmnNewColumn.setText(Messages.MemUsageComposite_Usage);
    tableViewer.setLabelProvider(new MemUsageLabelProvider(fByteFormatter));
    tableViewerColumn.setLabelProvider(new MemUsageLabelProvider(fByteFormatter));
    tableViewer.setContentProvider(new MemUsageContentProvider());
  }

  /**
   * Sets the input of the table
   */
  public void setInput(TreeNode dmRoot) {
    tableViewer.setInput(dmRoot);
  }

  /**
   * Refreshes the table
   */
  public void refresh() {
    tableViewer.refresh();
  }

}
