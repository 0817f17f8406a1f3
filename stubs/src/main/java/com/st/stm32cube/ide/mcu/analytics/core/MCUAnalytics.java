/*
 * Plain stand-in for STM32CubeIDE's analytics service: nothing is sent anywhere; each event and
 * each data map is printed on standard output.
 */
package com.st.stm32cube.ide.mcu.analytics.core;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;

public class MCUAnalytics {

	public static void registerEvent(IProject project, String event) {
		System.out.println("[analytics] event " + event); //$NON-NLS-1$
	}

	public static void sendAnalyticsData(IProject project, Map<String, String> data) {
		System.out.println("[analytics] data " + project.getName() + " " + new TreeMap<>(data)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
