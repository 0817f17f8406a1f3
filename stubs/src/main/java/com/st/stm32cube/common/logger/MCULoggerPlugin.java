/* Stand-in for STM32CubeIDE's logger: logs to the platform log. */
package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MCULoggerPlugin {

	public static void logException(String pluginId, Throwable e) {
		ILog.get().log(new Status(IStatus.ERROR, pluginId, String.valueOf(e.getMessage()), e));
	}
}
