import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents an TFTP data message.
 */
public final class TFTPdata extends TFTPpacket {
	protected TFTPdata() {}
	
	/**
	 * Creates a new instance of TFTPdata, getting the data block
	 * from the given source.
	 * @param blockNumber block number
	 * @param source stream to read data block from
	 */
	public TFTPdata(int blockNumber, InputStream source) throws IOException {
		message = new byte[TFTPpacket.maxTftpPakLen];
		put(0, (short)3);
		put(2, (short)blockNumber);
		// At the end of the file read returns -1, which gives an empty last block.
		length = Math.max(source.read(message, 4, TFTPpacket.maxTftpData), 0)
			+ 4;
	}

	/**
	 * Returns the data block number.
	 */
	public int  blockNumber() { return get(2); }

	/**
	 * Copies the data block into the given bytes.
	 * @param bytes the array to fill
	 */
	public void data(byte[] bytes) {
		for (int n = 0; (n < length - 4); n++) {
			bytes[n] = message[n + 4];
		}
	}

	/**
	 * Write the data block to the given stream.
	 * @param sink the stream to write to
	 */
	public int	write(OutputStream sink) throws IOException {
		sink.write(message, 4, length - 4);
		return length - 4;
	}

}
