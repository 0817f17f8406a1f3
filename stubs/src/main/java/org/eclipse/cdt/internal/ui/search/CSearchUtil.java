/*
 * Stand-in for CDT UI's CSearchUtil (not served by any registry): the one member this plug-in calls.
 * An operator name is searched for without the blanks after its keyword ("operator ==" gives
 * "operator==").
 */
package org.eclipse.cdt.internal.ui.search;

public class CSearchUtil {

	private static final String OPERATOR = "operator"; //$NON-NLS-1$

	public static String adjustSearchStringForOperators(String searchStr) {
		if (searchStr.startsWith(OPERATOR) && searchStr.length() > OPERATOR.length()
				&& !Character.isJavaIdentifierPart(searchStr.charAt(OPERATOR.length()))) {
			return OPERATOR + searchStr.substring(OPERATOR.length()).trim();
		}
		return searchStr;
	}
}
