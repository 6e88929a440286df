/*
 * A tile record with a kind code, a normalized name and a byte of bit flags set by parse from
 * Signatures matches; icon and label are looked up by kind in NameLookup.table.
 */
package unnamed;

public final class Tile {

	public static final Tile DEFAULT = new Tile();
	
	/** use byte as bit flag */
	private byte flags;
	
	private byte kind;
	
	private String name;
    
	public int left;
	public int top;
	public int depth;
	
	public Tile() {
		flags = 0;
		kind = 0;
		name = "";
	}
	
	public final void reset() {
		flags = 0;
	}
	
	public final int getKind() {
		// Masking returns the stored signed byte as 0 to 255, so kinds above 127 survive the round
		// trip.
		return (kind & 0xff);
	}
	
	public final void set(final int kind, final String name) {
		this.kind = (byte) kind;
		this.name = StringUtils.normalize(name);
	}
	
	public final Icon getIcon() {
		return NameLookup.table.getEntry(getKind());
	}
	
	public final String getLabel() {
		return NameLookup.table.getName(getKind());
	}
	
	public final String describe() {
		if (0 == kind) {
			// Kind 0 has no description.
			return null;
		}
		return getLabel() + " " + name;
	}
	
	public final void parse(final byte[] data, final int length) {
		flags = 0;
		if (Signatures.BIT_4.matches(data)) {
			flags |= 4;
		}
		if (Signatures.BIT_8.matches(data)) {
			flags |= 8;
		}
		if (Signatures.BIT_1.matches(data)) {
			flags |= 1;
		}
		if (Signatures.BIT_2.matches(data)) {
			flags |= 2;
		}
		// Bit 0x10 needs both bit 1, set just above, and a length over 8.
		if (length > 8 && hasFlag(1)) {
			flags |= 0x10;
		}
	}
	
	/** return true if any one of flag is set */
	public final boolean hasFlag(int flags) {
		// True if any bit of the mask is set; for example, a mask of 6 is true when only flag 4 is
		// present.
		return (0 != (flags & this.flags));
	}
	
}
