/**
 * Represents an TFTP error message.
 */
public final class TFTPerror extends TFTPpacket {
	protected TFTPerror() {}
	
	public TFTPerror(int prob, String string) {
		length = 4 + string.length() + 1;
		message = new byte[length];
		put(0, (short)5);
		put(2, (short)prob);
		put(4, string, (byte)0);
	}

	/**
	 * Returns the error code (may be non-standard)
	 */
	public int  number()  {return get(2);}

	/**
	 * Returns the associated message (if present)
	 */
	public String message() {return get(4, (byte)0);}

}
