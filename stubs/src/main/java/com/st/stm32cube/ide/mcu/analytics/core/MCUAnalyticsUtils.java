/*
 * Plain stand-in for STM32CubeIDE's analytics helpers: a duration is given as the whole number
 * of range units it starts from ("0+", "1+" ...), values are sent as they are.
 */
package com.st.stm32cube.ide.mcu.analytics.core;

import java.util.concurrent.TimeUnit;

public class MCUAnalyticsUtils {

	public enum TimeRangeEnum {
		BuildRuntime
	}

	public static String getDurationRangeValue(long duration, TimeUnit unit, TimeUnit rangeUnit, TimeRangeEnum range) {
		return rangeUnit.convert(duration, unit) + "+"; //$NON-NLS-1$
	}

	public static String format(String value) {
		return value;
	}
}
