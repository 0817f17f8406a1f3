/* Stand-in for CDT managed build's IConfiguration: the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {

	String getBaseId();
}
