/*
 * Holds localized UI strings for the memory setup dialogs; the static block fills each public
 * static field from the messages bundle by field name when the class loads.
 */
package zendelio.memsetup;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	private static final String BUNDLE_NAME = "zendelio.memsetup.messages"; //$NON-NLS-1$

	public static String AssignLdFileDialog_Browse;
	public static String AssignLdFileDialog_LinkerScript;

	public static String MemSetupDialog_Address;
	public static String MemSetupDialog_DeviceConfiguration;
	public static String MemSetupDialog_NewRegionAddress;
	public static String MemSetupDialog_NewRegionName;
	public static String MemSetupDialog_NewRegionSize;
	public static String MemSetupDialog_Region;
	public static String MemSetupDialog_RemoveMemoryRegion;
	public static String MemSetupDialog_Size;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated; it only holds static fields.
	 */
	private Messages() {
	}
}
