/*
 * Starts TFTPServer in a temporary folder and fetches files from it on port 69, through TftpClient
 * and through hand-built TFTPread and TFTPack packets, checking content, block counts, error
 * replies and that each transfer's port is released.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * tftpServer, started in a folder of files, serves them to the project's own TftpClient.
 */
class TftpServerTest {
	/**
	 * Static, so the folder the server runs in outlives each test.
	 */
	@TempDir
	static File folder;
	static Process server;

	@BeforeAll
	static void startServer() throws Exception {
		File output = new File(folder, "server.log");
		server = Programs.startMain(folder, output, "TFTPServer");
		Programs.await(output, "tftpServer ready. Port: 69");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	private static byte[] fetch(String name, int blocks) throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// TftpClient.get is expected to return the number of data blocks received.
		assertEquals(blocks, new TftpClient().get("localhost", name, received));
		return received.toByteArray();
	}

	/**
	 * The timeout runs the test in its own thread, so a stalled transfer ends it.
	 */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void servesFilesWhole() throws Exception {
		// 65536 full blocks take the 16-bit block number past its end.
		for (int size : new int[] { 1300, 1024, 65536 * 512 }) {
			// 1300 bytes take 3 blocks (512, 512, 276), 1024 take 3 with an empty last one, and
			// 65536 * 512 take 65537.
			byte[] content = new byte[size];
			new Random(size).nextBytes(content);
			Files.write(new File(folder, size + ".bin").toPath(), content);
			// A size that is a multiple of 512 ends with an empty block.
			assertArrayEquals(content, fetch(size + ".bin", size / 512 + 1));
		}
	}

	@Test
	void refusesMissingFileAndOutlivesStrayPacket() throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// Opcode 9 matches none of the opcodes 1 to 5 that TFTPpacket.receive knows, and the
			// server must keep serving after it.
			socket.send(new DatagramPacket(new byte[] { 0, 9 }, 2, InetAddress.getByName("localhost"), 69));
		}
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The client's error text is looked for in standard output, so output is captured here and
		// restored in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			fetch("missing.bin", 0);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("access violation"), printed.toString());
	}

	@Test
	void freesTransferPortWhenDone() throws Exception {
		Files.write(new File(folder, "small.bin").toPath(), new byte[10]);
		for (String name : new String[] { "small.bin", "missing.bin" }) {
			try (DatagramSocket socket = new DatagramSocket()) {
				socket.setSoTimeout(10000);
				// The reply comes from the transfer's own port, not 69, and the ack goes there;
				// the 10 bytes fit in block 1.
				new TFTPread(name).send(InetAddress.getByName("localhost"), socket);
				TFTPpacket reply = TFTPpacket.receive(socket);
				new TFTPack(1).send(reply.getAddress(), reply.getPort(), socket);
				Thread.sleep(1000);
				// The transfer's own port is free again once the transfer has ended.
				new DatagramSocket(reply.getPort()).close();
			}
		}
	}
}
