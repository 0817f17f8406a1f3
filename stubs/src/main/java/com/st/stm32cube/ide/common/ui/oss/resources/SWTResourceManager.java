/*
 * Stand-in for STM32CubeIDE's SWTResourceManager: real SWT colors, fonts and images, cached.
 * getImage(bundle, name) loads icons/<name> from that bundle; getOssImage(name) loads a blank
 * placeholder shipped beside this class.
 */
package com.st.stm32cube.ide.common.ui.oss.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;

public class SWTResourceManager {

	private static final Map<String, Resource> RESOURCES = new HashMap<>();

	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Font getFont(Bundle bundle, String name, int height, int style) {
		return (Font) RESOURCES.computeIfAbsent(bundle.getSymbolicName() + '|' + name + '|' + height + '|' + style,
				key -> new Font(Display.getCurrent(), name, height, style));
	}

	public static Image getImage(Bundle bundle, String name) {
		return load(bundle.getSymbolicName() + "|icons/" + name, bundle.getEntry("icons/" + name)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static Image getOssImage(String name) {
		return load("oss|" + name, SWTResourceManager.class.getResource(name)); //$NON-NLS-1$
	}

	private static Image load(String key, URL url) {
		return (Image) RESOURCES.computeIfAbsent(key, k -> {
			try (InputStream in = url.openStream()) {
				return new Image(Display.getCurrent(), in);
			} catch (IOException | NullPointerException e) {
				return null;
			}
		});
	}

	public static void dispose(Bundle bundle) {
		RESOURCES.entrySet().removeIf(entry -> {
			if (entry.getKey().startsWith(bundle.getSymbolicName() + '|')) {
				entry.getValue().dispose();
				return true;
			}
			return false;
		});
	}
}
