/* Stand-in for STM32CubeIDE's ThreadHelper: runs work on the SWT UI thread or in a background job. */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class ThreadHelper {

	public static void runInUiThreadAsync(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}

	public static void runInUiThreadSync(Runnable runnable) {
		Display.getDefault().syncExec(runnable);
	}

	public static void runInBackground(Runnable runnable) {
		Job.create("Build Analyzer", monitor -> { //$NON-NLS-1$
			runnable.run();
			return Status.OK_STATUS;
		}).schedule();
	}
}
