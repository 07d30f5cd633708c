/**
 * Represents an TFTP error message.
 */
public final class TFTPerror extends TFTPpacket {
	protected TFTPerror() {}
	
	public TFTPerror(int errorCode, String errorMessage) {
		length = 4 + errorMessage.length() + 1;
		message = new byte[length];
		put(0, (short)5);
		put(2, (short)errorCode);
		put(4, errorMessage, (byte)0);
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
