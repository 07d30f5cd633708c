/**
 * Class to represent an TFTP acknowledgement message.
 */
public final class TFTPack extends TFTPpacket {
	protected TFTPack() {}
	
	/**
	 * Creates a new instance of an TFTP acknowledgement
	 * given the block number.
	 * @param blockNumber the block number being ack'd
	 */
	public TFTPack(int blockNumber) {
		length = 4;
		message = new byte[length];
		put(0, (short)4);
		put(2, (short)blockNumber);
	}

	/**
	 * Get the block number from this ack msg.
	 */
	public int  blockNumber() 
	{
		return get(2);
	}
}
//end class TFTPack
