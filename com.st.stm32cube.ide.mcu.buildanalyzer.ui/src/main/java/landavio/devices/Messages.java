/*
 * Holds display strings for the device dialog and a device-selection composite. Eclipse NLS loads
 * them from the properties bundle named in BUNDLE_NAME when the class initializes, filling each
 * public static field from the key with the same name.
 */
package landavio.devices;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Bundle base name; renaming a field also requires renaming its key in that properties file.
	 */
	private static final String BUNDLE_NAME = "landavio.devices.messages"; //$NON-NLS-1$
	public static String DeviceSelectionComposite_NoDevice;
	public static String DeviceSelectionComposite_OpenDeviceConfiguration;
	public static String DeviceSelectionDialog_Address;
	public static String DeviceSelectionDialog_Device;
	public static String DeviceSelectionDialog_DeviceConfiguration;
	public static String DeviceSelectionDialog_NewDeviceName;
	public static String DeviceSelectionDialog_NewRegionAddress;
	public static String DeviceSelectionDialog_NewRegionName;
	public static String DeviceSelectionDialog_NewRegionSize;
	public static String DeviceSelectionDialog_NewVendorName;
	public static String DeviceSelectionDialog_Region;
	public static String DeviceSelectionDialog_RemoveDevice;
	public static String DeviceSelectionDialog_RemoveMemoryRegion;
	public static String DeviceSelectionDialog_Search;
	public static String DeviceSelectionDialog_Size;
	public static String DeviceSelectionDialog_Vendor;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static fields.
	 */
	private Messages() {
	}
}
