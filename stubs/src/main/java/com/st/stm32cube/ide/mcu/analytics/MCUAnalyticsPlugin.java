/* Plain stand-in for STM32CubeIDE's analytics plug-in: its identifier. */
package com.st.stm32cube.ide.mcu.analytics;

public class MCUAnalyticsPlugin {

	public static String getUniqueIdentifier() {
		return "com.st.stm32cube.ide.mcu.analytics"; //$NON-NLS-1$
	}
}
