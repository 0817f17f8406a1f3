package com.st.stm32cube.ide.mcu.buildanalyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import host.Workbench;
import zendelio.Fixture;

/** Build analytics, registered at start-up by the host, after Project > Build. */
public class BuildAnalyticsTest {

	/**
	 * Captures what the build prints to System.out. The finally block restores the stream even if
	 * the build throws.
	 */
	private static String build(Workbench wb) {
		PrintStream out = System.out;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sent, true));
		try {
			wb.build();
		} finally {
			System.setOut(out);
		}
		return sent.toString();
	}

	@Test
	public void sendsTheMemoryUsageOfRebuiltBinaries() throws Exception {
		IProject project = Fixture.project("analytics", "blink.elf"); //$NON-NLS-1$ //$NON-NLS-2$
		Workbench wb = new Workbench(Fixture.DISPLAY, project);
		File elf = Fixture.file(project, "analytics.elf"); //$NON-NLS-1$
		// Moving the timestamp back by 60000 ms, one minute, changes it, so the next build sees a
		// new binary.
		elf.setLastModified(elf.lastModified() - 60000); // rebuilt
		String sent = build(wb);
		assertTrue(sent.contains("[analytics] data analytics {"), sent); //$NON-NLS-1$
		assertTrue(sent.contains("CubeIDE_build_memoryUsage=[FLASH:20;RAM:20;CCMRAM:20]"), sent); //$NON-NLS-1$
		assertTrue(sent.contains("CubeIDE_build_config=Debug"), sent); //$NON-NLS-1$
		assertTrue(sent.contains("CubeIDE_build_artifactType=Executable"), sent); //$NON-NLS-1$
		assertTrue(sent.contains("CubeIDE_targetSerie=STM32F4"), sent); //$NON-NLS-1$

		// A second build with no timestamp change sends nothing.
		assertEquals("", build(wb)); //$NON-NLS-1$ no changed binary
		wb.getShell().close();

		// the last region of the MCU unused: left out of the record
		project = Fixture.project("noccm", "noccm.elf"); //$NON-NLS-1$ //$NON-NLS-2$
		wb = new Workbench(Fixture.DISPLAY, project);
		elf = Fixture.file(project, "noccm.elf"); //$NON-NLS-1$
		elf.setLastModified(elf.lastModified() - 60000);
		sent = build(wb);
		assertTrue(sent.contains("CubeIDE_build_memoryUsage=[FLASH:20;RAM:20]"), sent); //$NON-NLS-1$
		wb.getShell().close();
	}
}
