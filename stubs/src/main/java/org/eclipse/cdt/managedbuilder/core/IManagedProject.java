/* Stand-in for CDT managed build's IManagedProject: the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {

	IConfiguration[] getConfigurations();
}
