/*
 * Plain stand-in for STM32CubeIDE's UiHelper: the stand-in host has no editors, so no editor is
 * opened; standard output says which file would open. openEditorOnAddressInElf finds the address's
 * source file and line with the GNU ARM toolchain's arm-none-eabi-addr2line, and answers false where
 * it names none (??) or can't be run.
 */
package com.st.stm32cube.ide.common.ui.exposed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

public class UiHelper {

	/** file:line, then maybe " (discriminator N)" */
	private static final Pattern LOCATION = Pattern.compile("(.+):(\\d+)( .*)?"); //$NON-NLS-1$

	public static boolean openEditorOnAddressInElf(IProject project, String elfPath, long address) {
		try {
			Process process = new ProcessBuilder("arm-none-eabi-addr2line", "-e", elfPath, //$NON-NLS-1$ //$NON-NLS-2$
					"0x" + Long.toHexString(address)).redirectError(ProcessBuilder.Redirect.DISCARD).start(); //$NON-NLS-1$
			String location;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				location = reader.readLine();
			}
			Matcher matcher = LOCATION.matcher(String.valueOf(location));
			if (process.waitFor() != 0 || !matcher.matches() || matcher.group(1).startsWith("??") //$NON-NLS-1$
					|| "0".equals(matcher.group(2))) { //$NON-NLS-1$
				return false;
			}
			System.out.println("No editor in the stand-in host for " + matcher.group(1) + " at line " //$NON-NLS-1$ //$NON-NLS-2$
					+ matcher.group(2));
			return true;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static void openEditor(String fileName, int offset, int length) {
		System.out.println("No editor in the stand-in host for " + fileName + " at " + offset); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
