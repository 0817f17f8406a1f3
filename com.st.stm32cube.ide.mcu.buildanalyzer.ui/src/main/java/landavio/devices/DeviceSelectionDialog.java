/*
 * Shows an editable two-pane dialog over the device list from DeviceDB. The upper pane is a
 * filtered table of vendor and device rows, and the lower pane lists the memory regions (name,
 * address, size) of the selected device. The last device in the list, and the last region of the
 * selected device, are treated as blank placeholder rows for the user to fill in. Completing a
 * placeholder appends a fresh blank row after it. The field selectedDevice ties the two panes
 * together: selection, filtering and removal each reset it and pass it to the region viewer as
 * input. OK saves through DeviceDB.save, and getSelected returns the chosen device with its
 * trailing placeholder region stripped.
 */
package landavio.devices;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;

import zendelio.Activator;
import zendelio.memsetup.MemoryRegion;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.eclipse.cdt.utils.Addr32;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.swt.widgets.Text;

public class DeviceSelectionDialog extends Dialog{

	private Table deviceTable;
	private Table regionTable;
	private TableViewer regionTableViewer;
	private TableViewer deviceTableViewer;

	/**
	 * Loaded from DeviceDB in createDialogArea. This same list object is the device viewer's
	 * input, so entries added or removed here appear in the table after a refresh.
	 */
	private ArrayList<DeviceData> devices;
	/**
	 * Device whose regions fill the lower table. It is null when the filter leaves no selection.
	 * isDummyRegion reads its region list, so it must be set before that check runs.
	 */
	private DeviceData selectedDevice;

	/**
	 * Both actions are created lazily by the context-menu listeners and then reused each time a
	 * menu opens.
	 */
	private RemoveRegionAction removeRegionAction;
	private RemoveDeviceAction removeDeviceAction;


	/**
	 * An IAction to remove a MemoryRegion
	 * 
	 */
	private class RemoveRegionAction extends Action {
		public RemoveRegionAction() {
			setText(Messages.DeviceSelectionDialog_RemoveMemoryRegion);
		}

		@Override
		public void run() {
			// Placeholder rows are protected: neither the trailing device nor the trailing region
			// can be removed, so the blank entry row stays at the end.
			if(selectedDevice != null && !isDummyDevice(selectedDevice)) {
				IStructuredSelection ssel = (IStructuredSelection)regionTableViewer.getSelection();
				Object memRegion = ssel.getFirstElement();
				if(memRegion instanceof MemoryRegion && !isDummyRegion((MemoryRegion)memRegion)) {
					// This removes the region from the device's own list, editing the model
					// directly; refresh then re-reads that list through RegTableContentProvider.
					selectedDevice.getMemories().remove(memRegion);
					regionTableViewer.refresh();
				}
			}
		}
	}

	private class RemoveDeviceAction extends Action {
		public RemoveDeviceAction() {
			setText(Messages.DeviceSelectionDialog_RemoveDevice);
		}

		@Override
		public void run() {
			if(selectedDevice instanceof DeviceData && !isDummyDevice(selectedDevice)) {
				devices.remove(selectedDevice);
				deviceTableViewer.refresh();
				// In SWT, Table.select does not fire selection events, so the widgetSelected
				// listener does not run here. selectedDevice and the region input are therefore
				// reset by hand from the viewer's new selection.
				deviceTable.select(0);
				selectedDevice = (DeviceData)deviceTableViewer.getStructuredSelection().getFirstElement();
				regionTableViewer.setInput(selectedDevice);
			}
		}

	}

	/**
	 * Cell editing for one region-table column; the column index chosen at construction decides
	 * which MemoryRegion property is read and written. Each column gets its own TextCellEditor.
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
			// Every region, the placeholder included, is editable. Devices, by contrast, are
			// editable only in their placeholder row.
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			// Unset values are shown as empty text in the editor: a null address or a size of -1
			// becomes "".
			if(element instanceof MemoryRegion) {
				MemoryRegion region = (MemoryRegion)element;
				if(this.column == COL_REGION_NAME)
					return region.getName();
				else if(COL_REGION_ADDRESS == this.column)
					return region.getAddress() != null ? region.getAddress().toHexAddressString() : "";
				else if(COL_REGION_SIZE == this.column)
					return region.getSize() != -1 ? String.valueOf(region.getSize()) : "";
			}

			return null;
		}

		@Override
		protected void setValue(Object element, Object value) {
			if(element instanceof MemoryRegion && value instanceof String) {
				MemoryRegion region = (MemoryRegion)element;

				String valueStr = (String)value;
				if(this.column == COL_REGION_NAME) {
					if(!valueStr.isEmpty())
						region.setName(valueStr);
				}
				else if(COL_REGION_ADDRESS == this.column) {
					// Only text starting with "0x" is tried, for example "0x20000000". Any other
					// text, or text that Addr32 cannot parse, leaves the old address unchanged.
					if(valueStr.startsWith("0x")) {
						try {
							region.setAddress(new Addr32(valueStr));
						} catch (NumberFormatException ex) {}
					}
				}
				else if(COL_REGION_SIZE == this.column) {
					// The size is parsed as a decimal long: "4096" sets 4096, while "0x1000"
					// throws and is ignored, so the previous size is kept.
					try {
						region.setSize(Long.parseLong(valueStr));
					} catch (NumberFormatException ex) {}
				}

				// Once the placeholder has a name, an address and a size other than -1, it counts
				// as a real region. A new blank placeholder is appended after it, so from then on
				// isDummyRegion points at that new last entry.
				if(isDummyRegion(region) && !region.getName().isEmpty() && 
						region.getAddress() != null && region.getSize() != -1) {
					selectedDevice.addRegion(new MemoryRegion("", null, -1));
					regionTableViewer.refresh();
				}

				// update redraws only the edited row's labels. The structural refresh above is
				// needed only when a row was appended.
				viewer.update(element, null);
			}
		}
	}

	/**
	 * Cell editing for the vendor and name columns of the device table. Existing devices are
	 * read-only; only the trailing placeholder device can be edited.
	 */
	private class DeviceEditSupport extends EditingSupport {

		private TableViewer viewer;
		private CellEditor editor;
		private int column;

		private static final int COL_DEVICE_VENDOR = 0;
		private static final int COL_DEVICE_NAME = 1;

		public DeviceEditSupport(TableViewer viewer, int col) {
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
			if((element instanceof DeviceData) && (isDummyDevice((DeviceData)element))) {
				return true;
			}

			return false;
		}

		@Override
		protected Object getValue(Object element) {
			if(element instanceof DeviceData) {
				DeviceData devData = (DeviceData)element;
				if(this.column == COL_DEVICE_VENDOR)
					return devData.getVendor();
				else if(COL_DEVICE_NAME == this.column)
					return devData.getName();
			}

			return null;
		}

		@Override
		protected void setValue(Object element, Object value) {
			if(element instanceof DeviceData && value instanceof String) {
				DeviceData devData = (DeviceData)element;

				String valueStr = (String)value;
				if(this.column == COL_DEVICE_VENDOR) {
					// An empty vendor is ignored, whereas the name may be set to empty text.
					if(!valueStr.isEmpty())
						devData.setVendor(valueStr);
				}
				else if(COL_DEVICE_NAME == this.column) {
					devData.setName(valueStr);			
				}

				// When the placeholder has both a vendor and a name it becomes a real device.
				// addDummyDevice then appends a new placeholder, which comes with its own blank
				// region, and the refresh displays it.
				if(isDummyDevice(devData) && !devData.getName().isEmpty() && !devData.getVendor().isEmpty()) {
					addDummyDevice();
					deviceTableViewer.refresh();
				}

				viewer.update(element, null);
			}
		}
	}

	/**
	 * Label provider for one device-table column. The placeholder row is drawn in italics and
	 * shows prompt text while its field is empty.
	 */
	private class DevTableLabelProvider extends ColumnLabelProvider {

		private int column;

		private static final int COL_DEVICE_VENDOR = 0;
		private static final int COL_DEVICE_NAME = 1;

		public DevTableLabelProvider(int column) {
			this.column = column;
		}

		@Override
		public Font getFont(Object element) {
			if(element instanceof DeviceData) {
				DeviceData devData = (DeviceData)element;
				if(isDummyDevice(devData)) {
					FontData systemF;
					try {
						// Builds an italic variant of the first system font. Any failure falls
						// back to null, which leaves the viewer's default font in place.
						systemF = Display.getDefault().getSystemFont().getFontData()[0];
						return SWTResourceManager.getFont(Activator.getDefault().getBundle(), systemF.getName(), systemF.getHeight(), SWT.ITALIC);
					} catch (Exception e) {}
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
			if(element instanceof DeviceData) {
				DeviceData devData = (DeviceData)element;
				if(this.column == COL_DEVICE_VENDOR)
					if(isDummyDevice(devData) && devData.getVendor().isEmpty())
						return Messages.DeviceSelectionDialog_NewVendorName;
					else
						return devData.getVendor();
				else if(COL_DEVICE_NAME == this.column)
					if(isDummyDevice(devData) && devData.getName().isEmpty())
						return Messages.DeviceSelectionDialog_NewDeviceName;
					else
						return devData.getName();
			}

			// Fallback text for elements that are not DeviceData, or for a column index that
			// matches neither constant.
			return element.toString();
		}
	}

	private class DevTableContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is the devices ArrayList set in initDialog; any other input yields null
			// instead of elements.
			if (inputElement instanceof ArrayList) {
				return ((ArrayList<?>)inputElement).toArray();
			}

			return null;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * Region-table counterpart of DevTableLabelProvider. The placeholder region is italic and
	 * shows prompt text for each unset field: an empty name, a null address or a size of -1.
	 */
	private class RegTableLabelProvider extends ColumnLabelProvider {

		private int column;

		private static final int COL_REGION_NAME = 0;
		private static final int COL_REGION_ADDRESS = 1;
		private static final int COL_REGION_SIZE = 2;

		public RegTableLabelProvider(int columnIndex) {
			this.column = columnIndex;
		}

		@Override
		public Font getFont(Object element) {
			if(element instanceof MemoryRegion) {
				MemoryRegion region = (MemoryRegion)element;
				if(isDummyRegion(region)) {
					FontData systemF;
					try {
						systemF = Display.getDefault().getSystemFont().getFontData()[0];
						return SWTResourceManager.getFont(Activator.getDefault().getBundle(), systemF.getName(), systemF.getHeight(), SWT.ITALIC);
					} catch (Exception e) {}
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
			if(element instanceof MemoryRegion) {
				MemoryRegion regData = (MemoryRegion)element;
				if(this.column == COL_REGION_NAME)
					if(isDummyRegion(regData) && regData.getName().equals(""))
						return Messages.DeviceSelectionDialog_NewRegionName;
					else
						return regData.getName();
				else if(COL_REGION_ADDRESS == this.column)
					if(isDummyRegion(regData) && regData.getAddress() == null)
						return Messages.DeviceSelectionDialog_NewRegionAddress;
					else
						return regData.getAddress() != null ? regData.getAddress().toHexAddressString() : "";
				else if(COL_REGION_SIZE == this.column)
					if(isDummyRegion(regData) && regData.getSize() == -1)
						return Messages.DeviceSelectionDialog_NewRegionSize;
					else
						return regData.getSize() != -1 ? String.valueOf(regData.getSize()) : "";
			}

			return element.toString();
		}
	}

	private class RegTableContentProvider implements IStructuredContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is the selected DeviceData. A null input, which the filter sets when no
			// row stays selected, produces no rows.
			if(inputElement instanceof DeviceData) {
				DeviceData devData = (DeviceData)inputElement;
				return devData.getMemories().toArray();
			}

			return null;
		}

		@Override
		public void dispose() {
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Filters the device table by a case-insensitive substring match on either the vendor or the
	 * name.
	 */
	private class DeviceTableFilter extends ViewerFilter 
	{
		private String searchString;

		public void setSearchText(String s) {
			// The text is lower-cased and quoted, so regex characters match literally: "stm"
			// becomes ".*\Qstm\E.*", which matches "stm32f4" after lower-casing. Empty text still
			// yields a non-empty pattern that matches any single-line value.
			this.searchString = ".*" + Pattern.quote(s.toLowerCase()) + ".*";
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// Default behaviour. Shows every element if search string is not set 
			if (searchString == null || searchString.length() == 0) {
				return true;
			}            
			// This cast relies on the viewer holding only DeviceData, which is what
			// DevTableContentProvider supplies.
			DeviceData p = (DeviceData) element;
			/**
			 * Search for vendor
			 */
			String  vendor = p.getVendor();
			if (vendor != null && vendor.toLowerCase().matches(searchString) ) {
				return true;
			}

			/**
			 * Search for device name
			 */
			String name = p.getName();
			if (name != null && name.toLowerCase().matches(searchString) ) {
				return true;
			}
			return false;
		}
	}

	private static final String DIALOG_TITLE = Messages.DeviceSelectionDialog_DeviceConfiguration;
	private Text filterTxt;
	private DeviceTableFilter filter;

	public DeviceSelectionDialog(Shell parentShell) {
		super(parentShell);

		// Application-modal, resizable window with a title bar and a close box.
		this.setShellStyle(SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.RESIZE | SWT.TITLE);
	}

	public int open(DeviceData devData) {
		return super.open();
	} 

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(DIALOG_TITLE);
		// Devices must be loaded here, before initDialog sets them as viewer input at the end of
		// this method.
		getDevices();

		Composite container = (Composite) super.createDialogArea(parent);		
		GridLayout gridLayout = (GridLayout) container.getLayout(); 
		gridLayout.marginWidth = 0; 
		gridLayout.marginHeight = 0;

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		composite.setLayout(new GridLayout(1, false));

		Composite composite_1 = new Composite(composite, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginHeight = 0;
		composite_1.setLayout(gl_composite_1);

		filterTxt = new Text(composite_1, SWT.BORDER | SWT.SEARCH);
		filterTxt.setMessage(Messages.DeviceSelectionDialog_Search);
		GridData gd_filterTxt = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_filterTxt.widthHint = 200;
		filterTxt.setLayoutData(gd_filterTxt);
		// On each key release the filter pattern is rebuilt and the table refreshed. Filtering can
		// drop the selected row, so selectedDevice and the region input are re-derived from
		// whatever selection remains.
		filterTxt.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent ke) 
			{
				filter.setSearchText(filterTxt.getText());
				deviceTableViewer.refresh();

				ISelection sel = deviceTableViewer.getSelection();
				if(sel instanceof IStructuredSelection) {
					IStructuredSelection ssel = (IStructuredSelection)sel;
					if(ssel != null) {
						if(ssel.isEmpty()) {
							regionTableViewer.setInput(null);
							selectedDevice = null;
						}
						else{
							DeviceData devData = (DeviceData)ssel.getFirstElement();
							selectedDevice = devData;
							regionTableViewer.setInput(devData);
						}
					}
				}
			}
		});

		SashForm sashForm = new SashForm(composite, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		deviceTableViewer  = new TableViewer(sashForm, SWT.BORDER | SWT.FULL_SELECTION);
		deviceTable = deviceTableViewer.getTable();
		deviceTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The item's data is the DeviceData that the viewer bound to that row.
				selectedDevice = (DeviceData)e.item.getData();
				regionTableViewer.setInput(selectedDevice);
				regionTableViewer.refresh();
			}
		});
		deviceTable.setLinesVisible(true);
		deviceTable.setHeaderVisible(true);

		TableViewerColumn vendorViewerColumn = new TableViewerColumn(deviceTableViewer, SWT.NONE);
		TableColumn tblclmnVendor = vendorViewerColumn.getColumn();
		tblclmnVendor.setWidth(200);
		tblclmnVendor.setText(Messages.DeviceSelectionDialog_Vendor);
		vendorViewerColumn.setLabelProvider(new DevTableLabelProvider(DevTableLabelProvider.COL_DEVICE_VENDOR));
		vendorViewerColumn.setEditingSupport(new DeviceEditSupport(deviceTableViewer, DevTableLabelProvider.COL_DEVICE_VENDOR));

		TableViewerColumn deviceViewerColumn = new TableViewerColumn(deviceTableViewer, SWT.NONE);
		TableColumn tblclmnDevice = deviceViewerColumn.getColumn();
		tblclmnDevice.setWidth(200);
		tblclmnDevice.setText(Messages.DeviceSelectionDialog_Device);
		deviceViewerColumn.setLabelProvider(new DevTableLabelProvider(DevTableLabelProvider.COL_DEVICE_NAME));
		deviceViewerColumn.setEditingSupport(new DeviceEditSupport(deviceTableViewer, DevTableLabelProvider.COL_DEVICE_NAME));


		regionTableViewer = new TableViewer(sashForm, SWT.BORDER | SWT.FULL_SELECTION);
		regionTable = regionTableViewer.getTable();
		regionTable.setLinesVisible(true);
		regionTable.setHeaderVisible(true);

		TableViewerColumn regionViewerColumn = new TableViewerColumn(regionTableViewer, SWT.NONE);
		TableColumn tblclmnRegion = regionViewerColumn.getColumn();
		tblclmnRegion.setWidth(150);
		tblclmnRegion.setText(Messages.DeviceSelectionDialog_Region);
		regionViewerColumn.setEditingSupport(new RegionEditSupport(regionTableViewer, RegionEditSupport.COL_REGION_NAME));
		regionViewerColumn.setLabelProvider(new RegTableLabelProvider(RegTableLabelProvider.COL_REGION_NAME));

		TableViewerColumn addressViewerColumn = new TableViewerColumn(regionTableViewer, SWT.NONE);
		TableColumn tblclmnAddress = addressViewerColumn.getColumn();
		tblclmnAddress.setWidth(150);
		tblclmnAddress.setText(Messages.DeviceSelectionDialog_Address);
		addressViewerColumn.setEditingSupport(new RegionEditSupport(regionTableViewer, RegionEditSupport.COL_REGION_ADDRESS));
		addressViewerColumn.setLabelProvider(new RegTableLabelProvider(RegTableLabelProvider.COL_REGION_ADDRESS));

		TableViewerColumn sizeViewerColumn = new TableViewerColumn(regionTableViewer, SWT.NONE);
		TableColumn tblclmnSize = sizeViewerColumn.getColumn();
		tblclmnSize.setWidth(150);
		tblclmnSize.setText(Messages.DeviceSelectionDialog_Size);
		sizeViewerColumn.setEditingSupport(new RegionEditSupport(regionTableViewer, RegionEditSupport.COL_REGION_SIZE));
		sizeViewerColumn.setLabelProvider(new RegTableLabelProvider(RegTableLabelProvider.COL_REGION_SIZE));

		// Content providers are set before initDialog calls setInput, because JFace viewers reject
		// input while no content provider is set.
		regionTableViewer.setContentProvider(new RegTableContentProvider());
		deviceTableViewer.setContentProvider(new DevTableContentProvider());

		MenuManager regionTableMenuMgr = new MenuManager();
		// With remove-all-when-shown, the listener empties and rebuilds the menu each time it
		// opens. The Remove entry therefore appears only when the current selection allows
		// removal.
		regionTableMenuMgr.setRemoveAllWhenShown(true);
		regionTableMenuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				if(selectedDevice instanceof DeviceData  ) {
					IStructuredSelection ssel = (IStructuredSelection)regionTableViewer.getSelection();
					Object memRegion = ssel.getFirstElement();
					if(memRegion instanceof MemoryRegion && !isDummyRegion((MemoryRegion)memRegion)) {
						if(removeRegionAction == null)
							removeRegionAction = new RemoveRegionAction();
						manager.add(removeRegionAction);	
					}
				}
			}
		});  

		MenuManager devTableMenuMgr = new MenuManager();
		devTableMenuMgr.setRemoveAllWhenShown(true);
		devTableMenuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				if(selectedDevice instanceof DeviceData  && !isDummyDevice(selectedDevice)) {
					if(removeDeviceAction == null)
						removeDeviceAction = new RemoveDeviceAction();
					manager.add(removeDeviceAction);
				}
			}
		}); 

		regionTableViewer.getControl().setMenu(regionTableMenuMgr.createContextMenu(regionTableViewer.getControl()));
		deviceTableViewer.getControl().setMenu(devTableMenuMgr.createContextMenu(deviceTableViewer.getControl()));

		// The filter starts with no search string, so every device shows until the user types.
		filter = new DeviceTableFilter();
		deviceTableViewer.addFilter(filter);
		// Splits the space evenly between the device and region tables.
		sashForm.setWeights(new int[] {50, 50});

		initDialog();

		return container;
	}

	private void initDialog() {
		// Selects the first device and shows its regions. This assumes the list is non-empty,
		// because get(0) on an empty list throws.
		deviceTableViewer.setInput(devices);
		deviceTable.select(0);
		selectedDevice = devices.get(0);
		regionTableViewer.setInput(devices.get(0));
	}

	/**
	 * The placeholder device has an empty vendor and name and starts with one blank region: empty
	 * name, null address and size -1.
	 */
	private void addDummyDevice() {
		if(devices != null) {
			DeviceData dummyDev = new DeviceData("", "");
			addDummyRegion(dummyDev);
			devices.add(dummyDev);
		}
	}

	private void addDummyRegion(DeviceData dummy) {
		if(dummy != null) {
			dummy.addRegion(new MemoryRegion("", null, -1));
		}
	}

	/**
	 * The placeholder test is purely positional: it checks for the last element of devices. Once a
	 * new placeholder is appended, the device that was previously last stops counting as one.
	 */
	private boolean isDummyDevice(DeviceData dev) {
		if(devices.indexOf(dev) == devices.size()-1)
			return true;
		else
			return false;
	}

	/**
	 * Same positional rule for regions, checked against the currently selected device, so
	 * selectedDevice must be non-null here.
	 */
	private boolean isDummyRegion(MemoryRegion region) {
		if(selectedDevice.getMemories().indexOf(region) == selectedDevice.getMemories().size()-1)
			return true;
		else
			return false;
	}

	private ArrayList<DeviceData> getDevices() {
		devices = DeviceDB.getDevices();
		return devices;
	}

	/**
	 * Removes the last region, the placeholder, from the selected device before returning it, so
	 * the caller receives only completed regions. It returns null when nothing is selected.
	 */
	public DeviceData getSelected() {
		if(selectedDevice != null) {
			int size = selectedDevice.getMemories().size();
			if(size > 0)
				selectedDevice.getMemories().remove(size-1);
		}
		return selectedDevice;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// The device list is persisted before the dialog closes. Cancel goes through the inherited
		// handler and does not call this.
		DeviceDB.save();
		super.okPressed();
	}
}
