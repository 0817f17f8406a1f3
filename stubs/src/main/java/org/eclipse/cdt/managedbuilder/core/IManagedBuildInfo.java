/* Stand-in for CDT managed build's IManagedBuildInfo: the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	IConfiguration getDefaultConfiguration();

	IManagedProject getManagedProject();
}
