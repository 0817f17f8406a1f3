/*
 * Stand-in for STM32CubeIDE's CxxFilt: demangles C++ names through GNU binutils' c++filt, one
 * process kept open for the whole session, a name written and its demangled form read per call.
 */
package com.st.stm32cube.ide.mcu.externaltools.oss.exposed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class CxxFilt implements AutoCloseable {

	private Process process;
	private PrintWriter toFilter;
	private BufferedReader fromFilter;

	public CxxFilt(String toolPath) {
		try {
			process = new ProcessBuilder(toolPath).start();
			toFilter = new PrintWriter(process.getOutputStream(), true);
			fromFilter = new BufferedReader(new InputStreamReader(process.getInputStream()));
		} catch (IOException e) {
			process = null;
		}
	}

	public String demangle(String symbol) throws IOException {
		if (process == null || !process.isAlive()) {
			throw new IOException("c++filt is not running"); //$NON-NLS-1$
		}
		toFilter.println(symbol);
		String demangled = fromFilter.readLine();
		if (demangled == null) {
			throw new IOException("c++filt gave no answer"); //$NON-NLS-1$
		}
		return demangled;
	}

	@Override
	public void close() {
		if (process != null) {
			process.destroy();
		}
	}
}
