/*
 * Holds the localized UI strings for the build properties view; NLS fills each public static
 * String field from the messages bundle when the class loads.
 */
package zendelio.properties;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "zendelio.properties.messages"; //$NON-NLS-1$
	public static String PropertiesComposite_BuildProperties;
	public static String PropertiesComposite_Name;
	public static String PropertiesComposite_Value;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
