/*
 * Plain stand-in for STM32CubeIDE's build setup: every configuration targets the product
 * database's one MCU, on no board; the stand-in host keeps no build options, so optimization,
 * dialect, linker script and core are unknown (null) and parallel build is off.
 */
package com.st.stm32cube.ide.mcu.build.setup;

import com.st.stm32cube.ide.mcu.productdb.core.Board;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public class BuildSetupUtilities {

	public enum BuildType {
		Executable, StaticLibrary
	}

	public static Board getBoard(IConfiguration config) {
		return null;
	}

	public static Mcu getMcu(IConfiguration config) {
		return Mcu.STM32F407VG;
	}

	public static Core getCore(IConfiguration config) {
		return null;
	}

	public static String getOptimization(IConfiguration config) {
		return null;
	}

	public static String getDialect(IConfiguration config) {
		return null;
	}

	public static String getLinkScript(IConfiguration config) {
		return null;
	}

	public static boolean isParallelBuildEnabled(IConfiguration config) {
		return false;
	}
}
