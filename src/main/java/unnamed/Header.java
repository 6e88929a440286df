/*
 * Holds one reusable 6-byte buffer and returns that same array, after a Block.put call, on every
 * getData.
 */
package unnamed;

public final class Header extends Block {

	private byte[] buffer;
	
	public Header() {
		buffer = new byte[6];
	}
	
	public final byte[] getData() {
		Block.put(buffer, 5, 0);
		return buffer;
	}
	
}
