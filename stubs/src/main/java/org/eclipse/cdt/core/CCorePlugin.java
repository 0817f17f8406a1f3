/*
 * Stand-in for CDT core's CCorePlugin: the served CDT core (io.joern:eclipse-cdt-core) keeps only
 * the static logging members below and has no getIndexManager(). This class comes before that jar
 * on the class path. The C/C++ index exists only inside the IDE, so the index manager answers
 * every request with a CoreException that says so. The stand-in host makes it the activator of the
 * CDT core bundle.
 */
package org.eclipse.cdt.core;

import java.lang.reflect.Proxy;

import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public class CCorePlugin extends Plugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$

	private static final IIndexManager INDEX_MANAGER = (IIndexManager) Proxy.newProxyInstance(
			CCorePlugin.class.getClassLoader(), new Class<?>[] { IIndexManager.class }, (proxy, method, args) -> {
				throw new CoreException(createStatus("No C/C++ index: it exists only inside the IDE")); //$NON-NLS-1$
			});

	private static CCorePlugin fgCPlugin;

	public CCorePlugin() {
		fgCPlugin = this;
	}

	public static CCorePlugin getDefault() {
		return fgCPlugin;
	}

	/** CDT core's resource bundle is not served: the key stands for its text. */
	public static String getResourceString(String key) {
		return key;
	}

	public static IIndexManager getIndexManager() {
		return INDEX_MANAGER;
	}

	public static Version getCDTFeatureVersion() {
		return null;
	}

	public static IStatus createStatus(String msg) {
		return createStatus(msg, null);
	}

	public static IStatus createStatus(String msg, Throwable e) {
		return new Status(IStatus.ERROR, PLUGIN_ID, msg, e);
	}

	public static void log(String e) {
		log(createStatus(e));
	}

	public static void log(int severity, String msg) {
		log(new Status(severity, PLUGIN_ID, msg));
	}

	public static void logStackTrace(int severity, String msg) {
		log(new Status(severity, PLUGIN_ID, msg, new Exception()));
	}

	public static void log(String message, Throwable e) {
		log(createStatus(message, e));
	}

	public static void log(Throwable e) {
		log(e instanceof CoreException ? ((CoreException) e).getStatus() : createStatus(e.getMessage(), e));
	}

	public static void log(IStatus status) {
		ILog.get().log(status);
	}
}
