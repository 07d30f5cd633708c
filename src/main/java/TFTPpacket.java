import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Base class of the TFTP messages: the bytes of one packet, and where a received packet came from.
 */
public class TFTPpacket {
	public static final int tftpPort = 69;
	public static final int maxTftpData = 512;
	// 2 opcode bytes, 2 block number bytes and a full data block.
	public static final int maxTftpPakLen = maxTftpData + 4;

	protected byte[] message;
	protected int length;
	private InetAddress address;
	private int port;

	/**
	 * Stores a 16-bit value, big-endian, at the given offset.
	 */
	protected void put(int offset, short value) {
		message[offset] = (byte) (value >>> 8);
		message[offset + 1] = (byte) value;
	}

	/**
	 * Reads the unsigned 16-bit value at the given offset.
	 */
	protected int get(int offset) {
		return ((message[offset] & 0xff) << 8) | (message[offset + 1] & 0xff);
	}

	/**
	 * Stores the string, one byte a character, followed by the end byte.
	 */
	protected void put(int offset, String value, byte end) {
		for (int n = 0; n < value.length(); n++) {
			message[offset + n] = (byte) value.charAt(n);
		}
		message[offset + value.length()] = end;
	}

	/**
	 * Reads the string at the given offset up to the end byte or the end of the packet.
	 */
	protected String get(int offset, byte end) {
		StringBuilder value = new StringBuilder();
		for (int n = offset; n < length && message[n] != end; n++) {
			value.append((char) (message[n] & 0xff));
		}
		return value.toString();
	}

	public void send(InetAddress ip, DatagramSocket sock) throws IOException {
		send(ip, tftpPort, sock);
	}

	public void send(InetAddress ip, int port, DatagramSocket sock) throws IOException {
		sock.send(new DatagramPacket(message, length, ip, port));
	}

	public InetAddress getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Reads one datagram. A packet of no known opcode comes back as a plain TFTPpacket.
	 */
	public static TFTPpacket receive(DatagramSocket sock) throws IOException {
		byte[] buffer = new byte[maxTftpPakLen];
		DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
		sock.receive(datagram);

		TFTPpacket packet;
		// Every known opcode is below 256, so its first byte is 0.
		switch (datagram.getLength() < 2 || buffer[0] != 0 ? 0 : buffer[1]) {
		case 1:
			packet = new TFTPread();
			break;
		case 2:
			packet = new TFTPwrite();
			break;
		case 3:
			packet = new TFTPdata();
			break;
		case 4:
			packet = new TFTPack();
			break;
		case 5:
			packet = new TFTPerror();
			break;
		default:
			packet = new TFTPpacket();
		}
		packet.message = buffer;
		packet.length = datagram.getLength();
		packet.address = datagram.getAddress();
		packet.port = datagram.getPort();
		return packet;
	}
}
