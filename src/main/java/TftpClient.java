import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TftpClient {
	/**
	 * Reads the file named filename from host. Host is the name of the remote
	 * host in dot notation (the IP address) or as a host name. The file filename is
	 * read from the server and stored in output. The number of blocks actually
	 * received is returned. If an error occurs, an error message is printed on
	 * System.out and the number of blocks received so far is returned.
	 */
	public int get(String host, String filename, OutputStream output) throws TftpException {
		int receivedBlocks = 0;
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			// After 10 seconds without a packet, receive throws SocketTimeoutException, which
			// aborts the transfer below.
			socket.setSoTimeout(10000); // Set timeout to 10 seconds.

			new TFTPread(filename).send(address, socket);
			receivedBlocks = 0;
			// Starting at 512 makes the loop receive at least one block.
			int n = TFTPpacket.maxTftpData;
			// A data block shorter than 512 bytes ends the transfer.
			while (n == TFTPpacket.maxTftpData) {
				TFTPpacket packet = TFTPpacket.receive(socket);
				if (packet instanceof TFTPerror) {
					// Throws an error.
					TFTPerror error = (TFTPerror) packet;
					throw new TftpException(error.message());
				}

				if (!(packet instanceof TFTPdata)) {
					throw new TftpException("Unexpected response from server");
				}

				TFTPdata data = (TFTPdata) packet;

				int blockNumber = data.blockNumber();
				n = data.write(output);

				// The acknowledgement echoes the received block number.
				TFTPack acknowledge = new TFTPack(blockNumber);
				// Reply to the address and port the data came from, not to the port the request
				// was sent to.
				acknowledge.send(data.getAddress(), data.getPort(), socket);
				receivedBlocks++;
			}
		} catch (UnknownHostException e) {
			System.out.println("Unknown host " + host);
		} catch (SocketTimeoutException e) {
			System.out.println("Timeout, transfer aborted");
		} catch (IOException e) {
			System.out.println("IO error, transfer aborted");
		} catch (TftpException e) {
			System.out.println(e.getMessage());
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		// After an error, this is the count of blocks acknowledged before it.
		return receivedBlocks;
	}
}
