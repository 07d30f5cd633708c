/*
 * Serves one TFTP read request on its own thread. The constructor opens a new UDP socket, resolves
 * the requested name to a canonical file and refuses anything outside the working folder or not a
 * readable file. On any failure it sends a TFTP error with code 1 and closes the socket; otherwise
 * it starts the thread. run sends the file block by block, each block waiting for its
 * acknowledgement, and draws a progress bar.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Class to handle a server data transfer
 *
 */
class TFTPTransfer extends Thread {
	protected DatagramSocket	sock;
	protected InetAddress		host;
	protected int				port;
	protected FileInputStream	source;
	protected long				fileSize;

	public TFTPTransfer(TFTPread request) throws TftpException {
		try {
			// A fresh socket gives each transfer its own local port, which the client then answers
			// to.
			sock = new DatagramSocket();
			sock.setSoTimeout(TFTPServer.socketTimeoutInMs);
			host = request.getAddress();
			port = request.getPort();
			// Canonical form resolves ".." and links before the folder check, so "../x" cannot
			// slip out.
			File f = new File(request.fileName()).getCanonicalFile();
			// Only files inside the folder the server runs in are served.
			if (!f.toPath().startsWith(new File(".").getCanonicalFile().toPath())
					|| !f.exists() || !f.isFile() || !f.canRead()) {
				throw new TftpException("access violation");
			}
			source  = new FileInputStream(f);
			fileSize = f.length();
			start();
		}
		catch (Exception e) {
			TFTPerror err = new TFTPerror(1, e.getMessage());
			try {
				err.send(host, port, sock);
			} catch (Exception e2) {
			}
			if (sock != null) {
				sock.close();
			}
			System.out.println("TFTP client start failed:  " + e.getMessage());
		}
	}

	@Override
	public void run() {
		// Starting at the full packet length makes the loop run at least once; a shorter block
		// ends it, so a file of exact multiples of the block size ends with an empty block.
		int lastLen = TFTPpacket.maxTftpPakLen;
		long blockCount = fileSize/TFTPpacket.maxTftpData;
		int dotCount = 40;
		
		try {
			int block = 1;
			while (lastLen == TFTPpacket.maxTftpPakLen) {
				TFTPdata data = new TFTPdata(block, source);
				lastLen = data.getLength();
				data.send(host, port, sock);
				// A reply that is not an ACK, such as an error packet, stops the transfer.
				TFTPpacket ack = TFTPpacket.receive(sock);
				if (!(ack instanceof TFTPack)) {
					break;
				}
				// Resend the block until it is acknowledged. The block number on the wire has 16 bits.
				while (((TFTPack) ack).blockNumber() != (block & 0xffff)) {
					data.send(host, port, sock);
					ack = TFTPpacket.receive(sock);
					if (!(ack instanceof TFTPack)) {
						break;
					}
				}
				if (!(ack instanceof TFTPack)) {
					break;
				}
				// Draws an empty bar of dotCount spaces, then backspaces so the stars fill it from
				// the left.
				if (block == 1) {
					System.out.print("[");
					for (int i=0; i<dotCount; ++i) {
						System.out.print(" ");
					}
					System.out.print("]\b");
					for (int i=0; i<dotCount; ++i) {
						System.out.print("\b");
					}
				}
				if (block == (blockCount-1)) {					
					System.out.println("");
				}
				// One star every blockCount/dotCount blocks: 400 blocks give a star every 10
				// blocks, 40 in all. Files under dotCount full blocks draw none, which also avoids
				// dividing by zero.
				if (blockCount >= dotCount && block % (blockCount/dotCount) == 0) {
					System.out.print("*");
				}
				block++;
			}
		} catch (Exception e) {
			// A receive timeout lands here too, and the client is told with an error packet.
			TFTPerror err = new TFTPerror(1, e.getMessage());
			try {
				err.send(host, port, sock);
			} catch (Exception e2) {
			}
			System.out.println("TFTP client failed:  " + e.getMessage());
		}
		try {
			source.close();
		} catch (IOException e) {
		}
		sock.close();
		System.out.println("TFTP transfer finished");
	}
}

//end class TFTPTransfer
