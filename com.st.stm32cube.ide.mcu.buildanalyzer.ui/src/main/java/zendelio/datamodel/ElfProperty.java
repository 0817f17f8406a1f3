package zendelio.datamodel;

/**
 * A name/value property of a build, read from its .elf file.
 */
public class ElfProperty {

	private final String fName;
	private final String fValue;

	/**
	 * Both values are stored as given, without null checks.
	 */
	public ElfProperty(final String name, final String value) {
		fName = name;
		fValue = value;
	}

	public String getName() {
		return fName;
	}

	public String getValue() {
		return fValue;
	}
}
