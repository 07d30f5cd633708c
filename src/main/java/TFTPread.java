public final class TFTPread extends TFTPpacket {
	
	// Initialize the packet fields.
	private void initialize(String file, String mode) {
		// For file "a.txt" and mode "octet": 2 opcode bytes + 5 + 1 zero + 5 + 1 zero = 14.
		length = 2 + file.length() + 1 + mode.length() + 1;
		message = new byte[length];
		// Opcode 1 marks a read request.
		put(0, (short)1);
		put(2, file, (byte)0);
		put(2 + file.length() + 1, mode, (byte)0);
	}
	
	protected TFTPread() { } // Constructs a partial object.
	
	// Constructs a packet in which octet mode is assumed.
	public TFTPread(String file) {
		initialize(file, "octet");
	}
	
	// Constructs a packet in which modes others than octet can be specified.
	public TFTPread(String file, String mode) {
		initialize(file, mode);
	}
	
	public String fileName() {
		return get(2, (byte)0);
	}
	
	public String requestType() {
		return get(2 + fileName().length() + 1, (byte)0);
	}
}
