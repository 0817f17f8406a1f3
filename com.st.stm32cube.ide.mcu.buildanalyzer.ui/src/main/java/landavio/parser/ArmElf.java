/*
 * Extends the CDT ELF reader with ARM-specific queries: load (physical) addresses for sections and
 * addresses, symbol lists filtered by type, and decoding of the .ARM.attributes section into
 * readable strings. A section's load address comes from the program header whose file-backed
 * virtual range contains the section, shifted by that header's VMA-to-LMA offset. Program headers
 * and the attribute map are read lazily on first use and kept in fields. Attribute parsing seeks
 * the underlying file and reads ULEB128 numbers and NUL-terminated strings in sequence.
 */
package landavio.parser;

import zendelio.datamodel.ElfSectionNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.cdt.utils.elf.Elf;

public class ArmElf extends Elf {

	private final static String EMPTY_STRING = ""; //$NON-NLS-1$

	/**
	 * Maps attribute tag to a display string; null until getArmAttributes first runs.
	 */
	HashMap<Integer, String> armAttributes = null;

	PHdr[] programHeaders;

	public static final int Tag_CPU_raw_name = 4;
	public static final int Tag_CPU_name = 5;
	public static final int Tag_CPU_arch = 6;
	public static final int Tag_CPU_arch_profile = 7;
	public static final int Tag_ARM_ISA_use = 8;
	public static final int Tag_THUMB_ISA_use = 9;
	public static final int Tag_FP_arch = 10;

	public static final int TAG_CPU_ARCH_PRE_V4 = 0;
	public static final int TAG_CPU_ARCH_V4 = 1;
	public static final int TAG_CPU_ARCH_V4T = 2;
	public static final int TAG_CPU_ARCH_V5T = 3;
	public static final int TAG_CPU_ARCH_V5TE = 4;
	public static final int TAG_CPU_ARCH_V5TEJ = 5;
	public static final int TAG_CPU_ARCH_V6 = 6;
	public static final int TAG_CPU_ARCH_V6KZ = 7;
	public static final int TAG_CPU_ARCH_V6T2 = 8;
	public static final int TAG_CPU_ARCH_V6K = 9;
	public static final int TAG_CPU_ARCH_V7 = 10;
	public static final int TAG_CPU_ARCH_V6_M = 11;
	public static final int TAG_CPU_ARCH_V6S_M = 12;
	public static final int TAG_CPU_ARCH_V7E_M = 13;

	/**
	 * Indexed by the raw Tag_FP_arch value, so a value of 3 gives "VFPv3".
	 */
	public final static String[] Tag_FP_arch_values = { "No", "VFPv1", "VFPv2", "VFPv3", "VFPv3-D16", "VFPv4", "VFPv4-D16" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	public ArmElf(String file) throws IOException {
		super(file);
	}

	public IAddress getLMAForSymbol(Symbol symbol) {
		return null;
	}

	/**
	 * Adds the address's offset within the section to the section's LMA. For example, a section at
	 * 0x20000000 with LMA 0x08004000 maps origin 0x20000010 to 0x08004010; a section without an
	 * LMA gives null.
	 */
	public IAddress getLMAForSymbol(IAddress origin, ElfSectionNode secNode) {

		if (secNode.getLMA() != null) {
			final long virtOffset = origin.getValue().longValue() - secNode.getAddress().getValue().longValue();
			final long physVal = secNode.getLMA().getValue().longValue() + virtOffset;
			return new Addr32(physVal);
		}

		return null;
	}

	public IAddress getLMAForSection(Section section) {

		// NOBITS sections take no file space, so they get no load address and fall through to
		// null.
		if (section.sh_type != Section.SHT_NOBITS) { // the '.bss' has no physical address
			PHdr pHeader = getPheader(section.sh_addr);

			if (pHeader != null) {
				final long vmaSec = section.sh_addr.getValue().longValue();
				final long vmaHdr = pHeader.p_vaddr.getValue().longValue();
				final long lmaHdr = pHeader.p_paddr.getValue().longValue();

				// For example, a header with VMA 0x20000000 and LMA 0x08004000 places a section at
				// VMA 0x20000100 at LMA 0x08004100.
				if (vmaHdr != lmaHdr) {

					// compute the offset of the section from the
					// beginning of the program header then incorporate
					// that difference into the header's LMA value

					final long secOffset = vmaSec - vmaHdr;
					final long lmaSec = lmaHdr + secOffset;

					return new Addr32(lmaSec);

				} else if ((section.sh_flags & Section.SHF_ALLOC) != 0) {

					// no difference between VMA and LMA and the section is allocated, so the LMA
					// equals the VMA; just return it.

					return section.sh_addr;
				}
			}
		}

		return null;
	}

	/**
	 * Matches the half-open range [p_vaddr, p_vaddr + p_filesz), so addresses only in the
	 * memory-sized tail are not found; the first matching header wins.
	 */
	public PHdr getPheader(IAddress virt) {

		if (programHeaders == null) {
			try {
				programHeaders = getPHdrs();
			} catch (IOException e) {
				// No Program Headers found.
				return null;
			}
		}

		long virtAddress = virt.getValue().longValue();

		for (PHdr phdr : programHeaders) {
			long hVirt = phdr.p_vaddr.getValue().longValue();
			long hVirtEnd = hVirt + phdr.p_filesz;

			// is the virtual address contained within this pheader?
			if ((virtAddress >= hVirt) && (virtAddress < hVirtEnd)) {
				// yes, so return it
				return phdr;
			}
		}

		return null;
	}

	/**
	 * Symbols with an index strictly between SHN_LOPROC and SHN_HIPROC are kept only with a
	 * non-blank name; others need a non-negative index whose section is not SHT_NULL.
	 */
	private List<Symbol> getSymbols(int symbolType) {
		List<Symbol> v = new ArrayList<Symbol>();
		Symbol[] symbols = getSymtabSymbols();
		for (Symbol symbol : symbols) {
			if (symbol.st_type() != symbolType)
				continue;
			int idx = symbol.st_shndx;
			if (idx < Symbol.SHN_HIPROC && idx > Symbol.SHN_LOPROC) {
				String name = symbol.toString();
				if (name != null && name.trim().length() > 0)
					v.add(symbol);
			} else if (idx >= 0 && sections[idx].sh_type != Section.SHT_NULL) {
				v.add(symbol);
			}

		}
		return v;
	}

	public List<Symbol> getFunctions() {
		return getSymbols(Symbol.STT_FUNC);
	}

	public List<Symbol> getObjects() {
		return getSymbols(Symbol.STT_OBJECT);
	}

	/**
	 * Each byte adds its low 7 bits, least significant first, and a set high bit means more bytes
	 * follow. For example, 0xE5 0x8E 0x26 gives 101 + 14·128 + 38·16384 = 624485.
	 */
	private long readULEB128() throws Exception {
		long result = 0;
		int shift = 0;
		byte next;
		while (true) {
			next = efile.readByte();
			result |= ((next & 0x7f) << shift);
			if ((next & 0x80) == 0)
				break;
			shift += 7;
		}
		return result;
	}

	/**
	 * Consumes the NUL terminator without adding it, and widens each byte to a char.
	 */
	private String readString() throws Exception {
		String strVal = EMPTY_STRING;
		byte chr;
		while ((chr = efile.readByte()) != 0) {
			strVal += (char) chr;
		}
		return strVal;
	}

	/**
	 * Reads the format version, section length, vendor name, then one subsection tag and length,
	 * and decodes attribute pairs until the counter reaches that length. Any exception returns
	 * null.
	 */
	public HashMap<Integer, String> getArmAttributes() {

		if (armAttributes == null) {

			armAttributes = new HashMap<>();

			try {

				Section arm_attributes_sec = getSectionByName(".ARM.attributes"); //$NON-NLS-1$
				long offset = arm_attributes_sec.sh_offset;
				efile.seek(offset);

				// Format-version byte.
				efile.readByte(); // 'A'

				efile.readIntE(); // section-length, ignore

				// section name, not important too.
				readString();

				efile.readByte(); // tag
				long subsecLength = efile.readIntE(); // subsection-length

				// for each record length
				int i = 0;

				String strVal = EMPTY_STRING;
				long value = 0;

				// The counter counts one byte per tag and per numeric value, and string lengths
				// without their terminators.
				while (i < subsecLength) {
					long attr_tag = readULEB128();

					i++;

					switch ((int) attr_tag) {

					case Tag_CPU_raw_name:
						strVal = readString();
						i += strVal.length();
						armAttributes.put(Tag_CPU_raw_name, strVal);
						break;

					case Tag_CPU_name:
						strVal = readString();
						i += strVal.length();
						armAttributes.put(Tag_CPU_name, strVal);
						break;

					case Tag_CPU_arch:
						value = readULEB128();
						i += 1;
						armAttributes.put(Tag_CPU_arch, get_human_Tag_CPU_arch(value));
						break;

					case Tag_CPU_arch_profile:
						value = readULEB128();
						i += 1;
						armAttributes.put(Tag_CPU_arch_profile, String.valueOf(value));
						break;

					case Tag_ARM_ISA_use:
						value = readULEB128();
						i += 1;
						armAttributes.put(Tag_ARM_ISA_use, String.valueOf(value));
						break;

					case Tag_THUMB_ISA_use:
						value = readULEB128();
						i += 1;
						armAttributes.put(Tag_THUMB_ISA_use, get_human_Tag_THUMB_ISA_use(value));
						break;

					case Tag_FP_arch:
						value = readULEB128();
						i += 1;
						armAttributes.put(Tag_FP_arch, get_human_Tag_FP_arch(value));
						break;

					default:
						// not handled tags.
						i = (int) subsecLength;
						continue;
					}
				}

			} catch (Exception ignore) {
				return null;
			}
		}

		return armAttributes;
	}

	public static String get_human_Tag_FP_arch(long value) {
		if (value >= 0 && value < Tag_FP_arch_values.length)
			return Tag_FP_arch_values[(int) value];
		else
			return EMPTY_STRING;
	}

	/**
	 * The value is not examined; every input gives "Thumb-2".
	 */
	public static String get_human_Tag_THUMB_ISA_use(long value) {
		return "Thumb-2";
	}

	/**
	 * Only V7 and V7E-M are named; any other value gives an empty string.
	 */
	public static String get_human_Tag_CPU_arch(long value) {
		switch ((int) value) {
		case TAG_CPU_ARCH_V7:
			return "ARM V7";
		case TAG_CPU_ARCH_V7E_M:
			return "ARM V7E_M";
		}
		return EMPTY_STRING;
	}

}
