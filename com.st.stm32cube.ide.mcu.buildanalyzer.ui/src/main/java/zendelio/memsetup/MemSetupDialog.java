/*
 * Lets the user edit the list of memory regions (name, start address, size) stored for one project
 * and build ID, in a modal table dialog, and saves it back through PrefsHelper when OK is pressed.
 * open records the project and build ID before the dialog area is built, so initDialog can load
 * the configuration and append a blank last row. isDummyRegion treats that last row as the entry
 * row for a new region. Cell edits change the region objects in the shared list directly. Sizes
 * are held in bytes but shown and typed in KiB.
 */
package zendelio.memsetup;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;

import zendelio.Activator;
import zendelio.PrefsHelper;

import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class MemSetupDialog extends Dialog {
	/**
	 * Key for loading and saving the configuration, set by open(IProject, String) before the
	 * dialog area exists.
	 */
	private IProject project;
	private String buildId;
	private TableViewer regionTableViewer;
	/**
	 * Created on the first context menu that qualifies, then reused.
	 */
	private RemoveRegionAction removeRegionAction;
	private Table regionTable;

	/**
	 * Context-menu action that removes the first selected region from the list held as viewer
	 * input; the last (entry) row is never removed.
	 */
	private class RemoveRegionAction extends Action {
		public RemoveRegionAction() {
			setText(Messages.MemSetupDialog_RemoveMemoryRegion);
		}
		@Override
		public void run() {
			IStructuredSelection ssel = (IStructuredSelection)regionTableViewer.getSelection();
			Object memRegion = ssel.getFirstElement();
			if (memRegion instanceof MemoryRegion) {
				if (!isDummyRegion((MemoryRegion) memRegion))
				{
					((MemoryConfiguration)regionTableViewer.getInput()).getRegions().remove(memRegion);
					regionTableViewer.refresh();
				}
			}
		}
	}
	/**
	 * One instance per column; the column index picks which region field is read and written, and
	 * each instance owns its own text cell editor.
	 */
	private class RegionEditSupport extends EditingSupport {
		private TableViewer viewer;
		private CellEditor editor;
		private int column;
		private static final int COL_REGION_NAME = 0;
		private static final int COL_REGION_ADDRESS = 1;
	    private static final int COL_REGION_SIZE = 2;

		public RegionEditSupport(TableViewer viewer, int col) {
			super(viewer);
			this.viewer = viewer;
			this.editor = new TextCellEditor(viewer.getTable());
			this.column = col;
		}
		@Override
		protected CellEditor getCellEditor(Object element) {
			return editor;
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			if (element instanceof MemoryRegion) {
				MemoryRegion region = (MemoryRegion)element;
				if (column == COL_REGION_NAME) {
					return region.getName();
				} else if (COL_REGION_ADDRESS == column) {
					// A region with no address edits as an empty string.
					return region.getAddress() != null ? region.getAddress().toHexAddressString() : ""; //$NON-NLS-1$
				} else if (COL_REGION_SIZE == column) {
					// Size is shown in whole KiB by integer division, e.g. 1536 bytes gives "1";
					// an unset size (-1) gives an empty string.
					return "" + (region.getSize() != -1 ? (region.getSize() / 1024) : ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return null;
		}

		@Override
		protected void setValue(Object element, Object value) {
			// Bad input is dropped silently and the old value is kept.
			if (element instanceof MemoryRegion && value instanceof String) {
				MemoryRegion region = (MemoryRegion)element;
				String valueStr = (String)value;
				if (column == COL_REGION_NAME) {
					// An empty name is ignored, so a region cannot be renamed to empty.
					if (!valueStr.isEmpty()) {
						region.setName(valueStr);
					}
				} else if (COL_REGION_ADDRESS == column) {
					// Only text starting with lowercase "0x" is parsed as an address; anything
					// else leaves the address as it was.
					if (valueStr.startsWith("0x")) { //$NON-NLS-1$
						try {
							region.setAddress(new Addr32(valueStr));
						} catch (NumberFormatException e) {
							//on wrong input don't do anything
						}
					}
				} else if (COL_REGION_SIZE == column) {
					try {
						// Input is KiB, e.g. "64" is stored as 65536 bytes.
						region.setSize(Long.parseLong(valueStr) * 1024 );
					} catch (NumberFormatException e) {
						//on wrong input don't do anything
					}
				}


				// Once the dummy region has a name, an address and a size, it becomes a real
				// region and a new dummy region is appended
				if (isDummyRegion(region) && !region.getName().isEmpty() && region.getAddress() != null && region.getSize() != -1) {
					((MemoryConfiguration)regionTableViewer.getInput()).addRegion(new MemoryRegion("", null, -1 ));  //$NON-NLS-1$
					regionTableViewer.refresh();
				}
				// Redraws the edited row so its label, font and placeholder text match the new
				// state.
				viewer.update(element, null);
			}
		}
    }

	/**
	 * Supplies text and font for one column; its column constants match RegionEditSupport's.
	 */
	private class RegTableLabelProvider extends ColumnLabelProvider {
		private int column;
		private static final int COL_REGION_NAME = 0;
		private static final int COL_REGION_ADDRESS = 1;
	    private static final int COL_REGION_SIZE = 2;

		public RegTableLabelProvider(int columnIndex) {
			column = columnIndex;
		}

		@Override
		public Font getFont(Object element) {
			if (element instanceof MemoryRegion) {
				MemoryRegion region = (MemoryRegion)element;
				// Only the last row is drawn in italics; null means the table's default font, also
				// used if the font lookup throws.
				if (isDummyRegion(region)) {
					try {
						FontData systemF = Display.getDefault().getSystemFont().getFontData()[0];
						return SWTResourceManager.getFont(Activator.getDefault().getBundle(), systemF.getName(),
								systemF.getHeight(), SWT.ITALIC);
					} catch (Exception e) {
						return null;
					}
				}
			}
			return null;
		}
		@Override
		public Image getImage(Object element) {
			return null;
		}
		@Override
		public String getText(Object element) {
			if (element instanceof MemoryRegion) {
				MemoryRegion regData = (MemoryRegion) element;
				if (column == COL_REGION_NAME) {
					// Placeholder texts show only on the last row and only while that field is
					// unset.
					if (isDummyRegion(regData) && regData.getName().equals("")) { //$NON-NLS-1$
						return Messages.MemSetupDialog_NewRegionName;
					} else {
						return regData.getName();
					}
				} else if (COL_REGION_ADDRESS == column) {
					if (isDummyRegion(regData) && regData.getAddress() == null) {
						return Messages.MemSetupDialog_NewRegionAddress;
					}
					return regData.getAddress() != null ? regData.getAddress().toHexAddressString() : "";
				} else if (COL_REGION_SIZE == column) {
					if (isDummyRegion(regData) && regData.getSize() == -1) {
						return Messages.MemSetupDialog_NewRegionSize;
					}
					// Same whole-KiB display as in editing, so a size that is not a multiple of
					// 1024 is shown rounded down.
					return "" + (regData.getSize() != -1 ? (regData.getSize() / 1024) : ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// Elements other than MemoryRegion fall back to their toString.
			return element.toString();
		}
	}
	/**
	 * Shows the configuration's region list in list order, so the blank entry row stays at the
	 * bottom.
	 */
	private class RegTableContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof MemoryConfiguration) {
				MemoryConfiguration devData = (MemoryConfiguration)inputElement;
				return devData.getRegions().toArray();
			}
			return null;
		}
		@Override
		public void dispose() {}
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		    //nothing to do
		}
	}

	private static final String DIALOG_TITLE = Messages.MemSetupDialog_DeviceConfiguration;
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public MemSetupDialog(Shell parentShell) {
		super(parentShell);
		// Modal and resizable, with a close button but no minimize or maximize.
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	/**
	 * Stores the keys before super.open(), which builds the dialog area where initDialog reads
	 * them.
	 */
	public int open(IProject project, String buildId) {
		this.project = project;
		this.buildId = buildId;
		return super.open();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(DIALOG_TITLE);
		Composite container = (Composite) super.createDialogArea(parent);
		// The cast relies on Dialog's default area using a GridLayout; zero margins let the table
		// reach the edges.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;

		regionTableViewer = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION);
		regionTable = regionTableViewer.getTable();
		regionTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		regionTable.setLinesVisible(true);
		regionTable.setHeaderVisible(true);
		TableViewerColumn regionViewerColumn = new TableViewerColumn(regionTableViewer, SWT.NONE);
		TableColumn tblclmnRegion = regionViewerColumn.getColumn();
		tblclmnRegion.setWidth(150);
		tblclmnRegion.setText(Messages.MemSetupDialog_Region);
		regionViewerColumn.setEditingSupport(new RegionEditSupport(regionTableViewer, RegionEditSupport.COL_REGION_NAME));
		regionViewerColumn.setLabelProvider(new RegTableLabelProvider(RegTableLabelProvider.COL_REGION_NAME));

		TableViewerColumn addressViewerColumn = new TableViewerColumn(regionTableViewer, SWT.NONE);
		TableColumn tblclmnAddress = addressViewerColumn.getColumn();
		tblclmnAddress.setWidth(150);
		tblclmnAddress.setText(Messages.MemSetupDialog_Address);
		addressViewerColumn.setEditingSupport(new RegionEditSupport(regionTableViewer, RegionEditSupport.COL_REGION_ADDRESS));
		addressViewerColumn.setLabelProvider(new RegTableLabelProvider(RegTableLabelProvider.COL_REGION_ADDRESS));

		TableViewerColumn sizeViewerColumn = new TableViewerColumn(regionTableViewer, SWT.NONE);
		TableColumn tblclmnSize = sizeViewerColumn.getColumn();
		tblclmnSize.setWidth(150);
		tblclmnSize.setText(Messages.MemSetupDialog_Size);
		sizeViewerColumn.setEditingSupport(new RegionEditSupport(regionTableViewer, RegionEditSupport.COL_REGION_SIZE));
		sizeViewerColumn.setLabelProvider(new RegTableLabelProvider(RegTableLabelProvider.COL_REGION_SIZE));

		regionTableViewer.setContentProvider(new RegTableContentProvider());
		MenuManager regionTableMenuMgr = new MenuManager();
		// The menu is emptied each time it opens and rebuilt by the listener, so the remove item
		// shows only when the selection qualifies.
		regionTableMenuMgr.setRemoveAllWhenShown(true);
		regionTableMenuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// Add the remove action only if a MemoryRegion entry is selected and it is not the dummy region
				IStructuredSelection ssel = (IStructuredSelection)regionTableViewer.getSelection();
				Object memRegion = ssel.getFirstElement();
				if (memRegion instanceof MemoryRegion && !isDummyRegion((MemoryRegion)memRegion)) {
					if (removeRegionAction == null) {
						removeRegionAction = new RemoveRegionAction();
					}
					manager.add(removeRegionAction);
				}
			}
		});
		regionTableViewer.getControl().setMenu(regionTableMenuMgr.createContextMenu(regionTableViewer.getControl()));
		// Runs last, because setInput needs the content provider and columns set above.
		initDialog();
		return container;
	}

	/**
	 * Loads the saved regions, or starts empty if none are found, then appends the blank entry row
	 * so the table always has at least one row.
	 */
	private void initDialog() {
		MemoryConfiguration memCfg = PrefsHelper.loadMemoryConfiguration(project, buildId);
		if (memCfg == null) {
			memCfg = new MemoryConfiguration();
		}
		memCfg.addRegion(new MemoryRegion("", null, -1)); //$NON-NLS-1$
		regionTableViewer.setInput(memCfg);
	}

	/**
	 * Decides by position: true when indexOf finds the region at the last index of the list held
	 * as viewer input.
	 */
	private boolean isDummyRegion(MemoryRegion region) {
		MemoryConfiguration memCfg = (MemoryConfiguration)regionTableViewer.getInput();
		if (memCfg.getRegions().indexOf(region) == memCfg.getRegions().size() -1) {
			return true;
		}
		return false;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
				false);
	}

	 /**
	  * Saves the list held as viewer input as it stands, including the trailing blank row; Cancel
	  * skips this save.
	  */
	 @Override
	protected void okPressed() {
		MemoryConfiguration memCfg = (MemoryConfiguration)regionTableViewer.getInput();
		PrefsHelper.saveMemoryConfiguration(project, buildId, memCfg);
		super.okPressed();
	}
}
