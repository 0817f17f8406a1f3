/*
 * Builds a white, framed, two-column table that lists build properties as name and value rows. The
 * constructor gives each column its own label provider and gives the viewer a content provider,
 * which turns the input into row elements. setInput then hands a BuildData object to the viewer,
 * which asks the content provider for rows and each column's label provider for cell text.
 * setInput should only be called after construction, once the viewer and both providers exist.
 */
package zendelio.properties;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;

import zendelio.datamodel.BuildData;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class PropertiesComposite extends Composite {

	private Table table;
	private TableViewer tableViewer;

	/**
	 * Create the composite.
	 */
	public PropertiesComposite(Composite parent, int style) {
		super(parent, style);
		
		// Zero margins and spacing let the group fill the composite edge to edge.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		
		

		Group grp = new Group(this, SWT.NONE);
		grp.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grp.setText(Messages.PropertiesComposite_BuildProperties);
		grp.setLayout(new GridLayout(1,false));
		
		// FULL_SELECTION highlights the whole row, across both columns, when it is selected.
		tableViewer = new TableViewer(grp, SWT.FULL_SELECTION);
		table = tableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The GridData above sets the real size once the layout runs, so these bounds only hold
		// until then.
		table.setBounds(0, 0, 85, 85);
		
		TableViewerColumn nameViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnName = nameViewerColumn.getColumn();
		tblclmnName.setWidth(150);
		tblclmnName.setText(Messages.PropertiesComposite_Name);
		// Each column gets its own provider instance, and the index tells it which property field
		// to show.
		nameViewerColumn.setLabelProvider(new PropertiesTableLabelProvider(PropertiesTableLabelProvider.COLUMN_NAME));
		
		TableViewerColumn valueViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn tblclmnValue = valueViewerColumn.getColumn();
		tblclmnValue.setWidth(300);
		tblclmnValue.setText(Messages.PropertiesComposite_Value);
		valueViewerColumn.setLabelProvider(new PropertiesTableLabelProvider(PropertiesTableLabelProvider.COLUMN_VALUE));
		
		// The content provider is set before any input, so setInput can use it straight away.
		tableViewer.setContentProvider(new PropertiesTableContentProvider());



		
	}
	
	
	/**
	 * Calling this again replaces the rows shown for the previous input.
	 */
	public void setInput(BuildData elfData) {
		tableViewer.setInput(elfData);
		
	}

}
