/*
 * Translatable strings of the view; loading the class fills each public static field from the
 * bundle entry whose key matches the field's name.
 */
package zendelio;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "zendelio.messages"; //$NON-NLS-1$
	public static String ElfAnalyzerView_IGNORE_SELECTION_CHANGED;
	public static String ElfAnalyzerView_MemoryDetails;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
