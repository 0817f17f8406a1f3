/* Stand-in for STM32CubeIDE's toolchain description: the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.toolchain;

public interface IToolChainInfo {

	String getMcuConfigExeDebugId();

	String getMcuConfigExeReleaseId();

	String getMcuConfigLibDebugId();

	String getMcuConfigLibReleaseId();

	boolean isLocal();

	String getTypeName();

	String getVersion();
}
