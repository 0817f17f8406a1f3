/* Stand-in for STM32CubeIDE's ProjectUtilities: answers from the project's natures. */
package com.st.stm32cube.common.projectcreation.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ProjectUtilities {

	public static ProjectLanguageEnum getProjectLanguage(IProject project) {
		return hasProjectNature(project, "org.eclipse.cdt.core.ccnature") ? ProjectLanguageEnum.CPP //$NON-NLS-1$
				: ProjectLanguageEnum.C;
	}

	public static boolean hasProjectNature(IProject project, String natureId) {
		try {
			return project.isOpen() && project.hasNature(natureId);
		} catch (CoreException e) {
			return false;
		}
	}
}
