/*
 * Builds the build data model from copies of the test firmware and checks the tree of memory
 * regions, sections and symbols it gives, first from the .map or the .elf alone, then from both
 * through BuildData. Each test makes its own project with Fixture.project, which renames each copy
 * after the project, so blink.map in project "mapped" becomes mapped.map. The helpers walk a
 * TreeNode's children by name, and compute adds the providers in the order given before computing
 * once.
 */
package zendelio.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

import zendelio.Fixture;
import zendelio.memsetup.MemoryRegion;

/** The build data model from the test firmware's .map and .elf (sizes as arm-none-eabi-nm -S gives them). */
public class BuildDataTest {

	/**
	 * The first child with exactly this name; orElseThrow makes a missing node fail the test
	 * instead of giving null.
	 */
	static TreeNode child(TreeNode parent, String name) {
		return Arrays.stream(parent.getChildren()).filter(n -> n.getName().equals(name)).findFirst().orElseThrow();
	}

	/**
	 * Names are joined in getChildren order, so assertions on this string check order as well as
	 * membership.
	 */
	static String names(TreeNode parent) {
		return Arrays.stream(parent.getChildren()).map(TreeNode::getName).collect(Collectors.joining(",")); //$NON-NLS-1$
	}

	/**
	 * The file named here is the one BuildData is made for; the providers are added in argument
	 * order, and compute runs only after all of them are added.
	 */
	static BuildData compute(IProject project, String file, IBuildDataProvider... providers) {
		BuildData data = new BuildData(project.getFile(file));
		for (IBuildDataProvider provider : providers) {
			data.addProvider(provider);
		}
		data.compute();
		return data;
	}

	@Test
	public void mapGivesRegionsSectionsAndSymbols() throws Exception {
		// Only blink.map is copied, as mapped.map.
		IProject project = Fixture.project("mapped", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$
		BuildDataProviderMap map = new BuildDataProviderMap();
		assertTrue(map.setFile(project.getFile("mapped.elf"))); //$NON-NLS-1$ the .map beside the .elf
		List<MemoryRegion> regions = map.computeMemConfig().orElseThrow().getRegions();
		// Sizes are in bytes: 65536 is 64 KiB, 131072 is 128 KiB and 1048576 is 1 MiB.
		assertEquals("CCMRAM:0x10000000:65536,RAM:0x20000000:131072,FLASH:0x08000000:1048576", regions.stream() //$NON-NLS-1$
				.map(r -> r.getName() + ":" + r.getAddress().toHexAddressString() + ":" + r.getSize()) //$NON-NLS-1$ //$NON-NLS-2$
				.collect(Collectors.joining(","))); //$NON-NLS-1$
		TreeNode root = map.computeLinkerSymbols(null).orElseThrow();
		MemoryRegionNode flash = (MemoryRegionNode) child(root, "FLASH"); //$NON-NLS-1$
		// .data is listed under FLASH here and under RAM in the elf test below, so one section can
		// appear under two regions.
		assertEquals(".isr_vector,.text,.rodata,.data,.ccmram", names(flash)); //$NON-NLS-1$
		// The terms follow the section order above: 8 (.isr_vector) + 0x50 (.text) + 6 (.rodata) +
		// 8 (.data) + 0x80 (.ccmram) = 230 bytes.
		assertEquals(8 + 0x50 + 6 + 8 + 0x80, flash.getSectionsMemReq());
		// 8 bytes of .data plus 0x100 of .bss (the table symbol) gives 264.
		assertEquals(8 + 0x100, ((MemoryRegionNode) child(root, "RAM")).getSectionsMemReq()); //$NON-NLS-1$
		TreeNode text = child(flash, ".text"); //$NON-NLS-1$
		assertEquals(0x4c, child(text, "Reset_Handler").getSize()); //$NON-NLS-1$
		// 0x4c + 4 = 0x50, the whole .text counted in the FLASH total.
		assertEquals(4, child(text, "add(int, int)").getSize()); //$NON-NLS-1$
		ElfObjectNode counter = (ElfObjectNode) child(child(flash, ".data"), "counter"); //$NON-NLS-1$ //$NON-NLS-2$
		// 0x08000000 + 8 + 0x50 + 6 = 0x0800005e: counter's load image sits right after
		// .isr_vector, .text and .rodata in FLASH.
		assertEquals("0x0800005e", counter.getLMA().toHexAddressString()); //$NON-NLS-1$
		assertEquals("0x20000003", counter.getEndAddress().toHexAddressString()); //$NON-NLS-1$
	}

	@Test
	public void clangMapHeadersGiveTheRegions() throws Exception {
		// This map is passed by its own name, with no .elf beside it.
		IProject project = Fixture.project("clang", "clang.map"); //$NON-NLS-1$ //$NON-NLS-2$
		BuildDataProviderMap map = new BuildDataProviderMap();
		assertTrue(map.setFile(project.getFile("clang.map"))); //$NON-NLS-1$
		TreeNode root = map.computeLinkerSymbols(null).orElseThrow();
		// 0x20000 is 131072 bytes, the same RAM size as in blink.map.
		assertEquals("RAM,FLASH", names(root)); //$NON-NLS-1$
		assertEquals(0x20000, child(root, "RAM").getSize()); //$NON-NLS-1$
		assertEquals(".text", names(child(root, "FLASH"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void mapWithoutKnownHeadersGivesNothing() throws Exception {
		IProject project = Fixture.project("plain", "blink.c"); //$NON-NLS-1$ //$NON-NLS-2$
		// A copy of a C source named plain.map has none of the headers the map parser knows.
		Fixture.copy("blink.c", Fixture.file(project, "plain.c").toPath().resolveSibling("plain.map")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Depth 1 refreshes the project's direct members, so the workspace sees the file written
		// beside it outside the resources API.
		project.refreshLocal(1, null);
		BuildDataProviderMap map = new BuildDataProviderMap();
		assertTrue(map.setFile(project.getFile("plain.map"))); //$NON-NLS-1$
		// The file is accepted, but no regions come out of it.
		assertFalse(map.computeMemConfig().isPresent());
		// Neither none.c nor none.map is in the project.
		assertFalse(new BuildDataProviderMap().setFile(project.getFile("none.c"))); //$NON-NLS-1$
	}

	@Test
	public void elfGivesSymbolsWithLoadAddressesUnderTheRegions() throws Exception {
		IProject project = Fixture.project("elf", "blink.elf"); //$NON-NLS-1$ //$NON-NLS-2$
		// With no map, the regions come from these providers, in the order FLASH,RAM,CCMRAM,
		// unlike the map's CCMRAM,RAM,FLASH.
		BuildData data = compute(project, "elf.elf", new BuildDataProviderElf(), //$NON-NLS-1$
				new BuildDataProviderMcu(Mcu.STM32F407VG));
		TreeNode root = data.getDataModel();
		assertEquals("FLASH,RAM,CCMRAM", names(root)); //$NON-NLS-1$
		MemoryRegionNode ram = (MemoryRegionNode) child(root, "RAM"); //$NON-NLS-1$
		assertEquals(".data,.bss", names(ram)); //$NON-NLS-1$
		assertEquals(8 + 0x100, ram.getSectionsMemReq());
		ElfSectionNode data2 = (ElfSectionNode) child(ram, ".data"); //$NON-NLS-1$
		// The same node object sits under both regions, which is why assertSame is used and not
		// assertEquals.
		assertSame(data2, child(child(root, "FLASH"), ".data")); //$NON-NLS-1$ //$NON-NLS-2$ run in RAM, loaded from FLASH
		ElfObjectNode counter = (ElfObjectNode) child(data2, "counter"); //$NON-NLS-1$
		assertInstanceOf(ElfDataNode.class, counter);
		assertEquals("0x20000000", counter.getAddress().toHexAddressString()); //$NON-NLS-1$
		assertEquals("0x0800005e", counter.getLMA().toHexAddressString()); //$NON-NLS-1$
		assertEquals(0x100, child(child(ram, ".bss"), "table").getSize()); //$NON-NLS-1$ //$NON-NLS-2$
		// .bss has no load image, so its symbols have no load address.
		assertNull(((ElfObjectNode) child(child(ram, ".bss"), "table")).getLMA()); //$NON-NLS-1$ //$NON-NLS-2$
		TreeNode text = child(child(root, "FLASH"), ".text"); //$NON-NLS-1$ //$NON-NLS-2$
		ElfObjectNode reset = (ElfObjectNode) child(text, "Reset_Handler"); //$NON-NLS-1$
		assertInstanceOf(ElfFunctionNode.class, reset);
		// For example, a symbol value of 0x08000009 gives the even address 0x08000008.
		assertEquals("0x08000008", reset.getAddress().toHexAddressString()); //$NON-NLS-1$ Thumb bit cleared
		assertEquals(0x4c, reset.getSize());
		ElfObjectNode add = (ElfObjectNode) child(text, "add(int, int)"); //$NON-NLS-1$
		// The node's name is the demangled form; the raw symbol name is kept apart.
		assertEquals("_Z3addii", add.getMangledName()); //$NON-NLS-1$
	}

	@Test
	public void buildDataChoosesTheElfTreeAndTheMapRegions() throws Exception {
		IProject both = Fixture.project("both", "blink.elf", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		BuildData data = compute(both, "both.map", new BuildDataProviderElf(), new BuildDataProviderMap()); //$NON-NLS-1$
		// The regions follow the map's order while the symbol nodes are the elf's typed ones, as
		// the next assertion checks.
		assertEquals("CCMRAM,RAM,FLASH", names(data.getDataModel())); //$NON-NLS-1$ the map's regions
		assertInstanceOf(ElfFunctionNode.class, child(child(child(data.getDataModel(), "FLASH"), ".text"), "Reset_Handler")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Equality is by the file BuildData was made for, not by the other files the providers
		// read.
		assertTrue(data.isEqual(both.getFile("both.map"))); //$NON-NLS-1$
		assertFalse(data.isEqual(both.getFile("both.elf"))); //$NON-NLS-1$
		// Only the prefix, the file's workspace path and " - ", is checked.
		assertTrue(data.getFullBuildId().startsWith("/both/both.map - ")); //$NON-NLS-1$

		IProject mapOnly = Fixture.project("maponly", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$
		data = compute(mapOnly, "maponly.map", new BuildDataProviderElf(), new BuildDataProviderMap()); //$NON-NLS-1$
		// Without an .elf, the symbols from the map are plain symbol nodes, not function or data
		// nodes.
		assertInstanceOf(ElfSymbolNode.class, child(child(child(data.getDataModel(), "FLASH"), ".text"), "Reset_Handler")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		IProject elfOnly = Fixture.project("elfonly", "blink.elf"); //$NON-NLS-1$ //$NON-NLS-2$
		data = compute(elfOnly, "elfonly.elf", new BuildDataProviderElf(), new BuildDataProviderMap()); //$NON-NLS-1$
		// With no map and no MCU provider, every section falls under one region named *default*,
		// .bss included.
		assertEquals("*default*", names(data.getDataModel())); //$NON-NLS-1$
		assertEquals(".isr_vector,.text,.rodata,.data,.ccmram,.bss", names(data.getDataModel().getChildren()[0])); //$NON-NLS-1$

	}
}
