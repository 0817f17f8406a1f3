/*
 * Plain stand-in for STM32CubeIDE's UiHelper: the stand-in host has no editors, so no editor is
 * opened and openEditorOnAddressInElf answers false.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import org.eclipse.core.resources.IProject;

public class UiHelper {

	public static boolean openEditorOnAddressInElf(IProject project, String elfPath, long address) {
		return false;
	}

	public static void openEditor(String fileName, int offset, int length) {
		System.out.println("No editor in the stand-in host for " + fileName + " at " + offset); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
