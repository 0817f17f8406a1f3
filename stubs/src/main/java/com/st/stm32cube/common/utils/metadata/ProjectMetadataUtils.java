/* Stand-in for STM32CubeIDE's project metadata: kept in the project's preferences. */
package com.st.stm32cube.common.utils.metadata;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

public class ProjectMetadataUtils {

	private static final String NODE = "com.st.stm32cube.common.metadata"; //$NON-NLS-1$

	public static String getProjectMetaData(IProject project, boolean shared, String key) {
		return new ProjectScope(project).getNode(NODE).get(key, null);
	}

	public static void setProjectMetaData(IProject project, boolean shared, String key, String value) {
		IEclipsePreferences node = new ProjectScope(project).getNode(NODE);
		node.put(key, value);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
