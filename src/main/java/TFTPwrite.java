/**
 * Builds a write-request packet whose bytes are opcode 2, then the file name and the mode, each
 * ended by a zero byte; "octet" is the default mode.
 */
public final class TFTPwrite extends TFTPpacket {
	
	private void initialize(String file, String mode) {
		// For "a.txt" in octet mode the length is 2 + 5 + 1 + 5 + 1 = 14.
		length = 2 + file.length() + 1 + mode.length() + 1;
		message = new byte[length];
		put(0, (short)2);
		put(2, file, (byte)0);
		put(2 + file.length() + 1, mode, (byte)0);
	}
	
	protected TFTPwrite() { }
	
	public TFTPwrite(String file) {
		initialize(file, "octet");
	}
	
	public TFTPwrite(String file, String mode) {
		initialize(file, mode);
	}
	
	public String fileName() {
		return get(2, (byte)0);
	}
	
	public String requestType() {
		// The mode starts just past the file name's terminating zero byte.
		return get(2 + fileName().length() + 1, (byte)0);
	}
}
