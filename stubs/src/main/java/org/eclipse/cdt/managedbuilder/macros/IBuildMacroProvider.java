/* Stand-in for CDT managed build's IBuildMacroProvider: the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacroProvider {

	int CONTEXT_CONFIGURATION = 2;

	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException;
}
