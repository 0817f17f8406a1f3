/* Stand-in for STM32CubeIDE's FileUtils: a file's MD5 sum in hexadecimal, or null. */
package com.st.stm32cube.common.utils.files;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class FileUtils {

	public static String getFileMd5(String file) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(Path.of(file)))); //$NON-NLS-1$
		} catch (Exception e) {
			return null;
		}
	}
}
