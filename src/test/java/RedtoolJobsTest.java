import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each redtool job, run as its own process against the board stand-in in stubs/.
 */
class RedtoolJobsTest {
	// Data from 0x01006b40 to 0x01006b57, entry point 0x01006b40.
	private static final String srec = "S0060000617070B8\n"
			+ "S31501006B40000102030405060708090A0B0C0D0E0FC6\n"
			+ "S30D01006B5010111213141516179A\n"
			+ "S70501006B404E\n";
	/**
	 * Static, so the files and the board process last for every test of the class.
	 */
	@TempDir
	static File folder;
	static File boardOutput;
	static Process board;
	/**
	 * Length of board.log already handed out by boardSaw.
	 */
	static int boardSeen;

	@BeforeAll
	static void startBoard() throws Exception {
		Files.write(new File(folder, "app.srec").toPath(), srec.getBytes());
		byte[] fpga = new byte[3000];
		// A fixed seed gives the same 3000 bytes on each run, sent as five full 512-byte blocks
		// and one of 440.
		new Random(1).nextBytes(fpga);
		Files.write(new File(folder, "fpga.bin").toPath(), fpga);
		boardOutput = new File(folder, "board.log");
		// The java launcher runs a single .java file from source, so the board needs no build.
		board = Programs.start(folder, boardOutput, new File("stubs/RedbootTarget.java").getAbsolutePath());
		// The board prints this only once port 80 and port 9000 are both open.
		Programs.await(boardOutput, "Board ready");
	}

	@AfterAll
	static void stopBoard() throws Exception {
		board.destroy();
		board.waitFor();
	}

	private static String redtool(String... args) throws Exception {
		List<String> line = new ArrayList<String>(Arrays.asList("-t", "127.0.0.1"));
		line.addAll(Arrays.asList(args));
		return Programs.run(folder, "Redboot", line.toArray(new String[0]));
	}

	/**
	 * What the board printed since the last call.
	 */
	private static String boardSaw() throws Exception {
		String output = Programs.read(boardOutput);
		String seen = output.substring(boardSeen);
		boardSeen = output.length();
		return seen;
	}

	private static void assertHas(String output, String... texts) {
		for (String text : texts) {
			assertTrue(output.contains(text), "no \"" + text + "\" in:\n" + output);
		}
	}

	@Test
	void showsRedbootVersion() throws Exception {
		assertHas(redtool("-V"), "RedBoot stand-in, version 1.0");
		assertHas(boardSaw(), "received: version");
	}

	@Test
	void activatesBootloader() throws Exception {
		assertHas(redtool("-e"), "Activating bootloader");
		assertHas(boardSaw(), "Boot loader activated");
	}

	@Test
	void interactiveConsoleSendsLinesUntilExit() throws Exception {
		File output = File.createTempFile("output", ".txt", folder);
		Process redtool = Programs.startMain(folder, output, "Redboot", "-t", "127.0.0.1", "-i");
		try {
			Programs.await(output, "Enter redboot-commands");
			OutputStream input = redtool.getOutputStream();
			// The board answers a lone key with "key: value", which the next await waits for.
			input.write("fconfig bootp_my_ip\n".getBytes());
			input.flush();
			Programs.await(output, "bootp_my_ip: ");
			// The exit line is expected to end redtool without reaching the board, as the last
			// assertion checks.
			input.write("exit now\n".getBytes());
			input.flush();
			redtool.waitFor();
		} finally {
			redtool.destroy();
		}
		String seen = boardSaw();
		assertHas(seen, "received: fconfig bootp_my_ip");
		assertFalse(seen.contains("exit"), seen);
	}

	@Test
	void flashesApplication() throws Exception {
		assertHas(redtool("-f", "app.srec"), "TFTP server ok", "Test File loaded successfully",
				"Updating application", "Flash erased", "File loaded successfully");
		// The board takes the lowest address 0x01006b40 and the highest as address plus count
		// minus 4 address bytes minus 2, so the second record gives 0x01006b50 + 13 - 6 =
		// 0x01006b57.
		assertHas(boardSaw(), "load -h 127.0.0.1 -r -b 0x40060000 app.srec", "fis erase -f 16777216 -l 2097152",
				"Entry point: 0x01006b40, address range: 0x01006b40-0x01006b57");

		// With -D and -r, the TFTP check and the raw test load are expected to be skipped, and the
		// run ends in a go.
		String output = redtool("-f", "app.srec", "-D", "-r");
		assertFalse(output.contains("TFTP server ok"), output);
		assertHas(output, "File loaded successfully");
		String seen = boardSaw();
		assertFalse(seen.contains("Raw file"), seen);
		// The newline makes sure the go line carries no address.
		assertHas(seen, "received: go\n");
	}

	@Test
	void flashesRedboot() throws Exception {
		assertHas(redtool("-b", "app.srec", "-D"), "Updating redboot", "File loaded successfully");
		assertHas(boardSaw(), "fis erase -f 16302080 -l 196608", "Entry point: 0x01006b40");
	}

	@Test
	void flashesFpga() throws Exception {
		assertHas(redtool("-g", "fpga.bin"), "TFTP server ok", "Updating FPGA", "File loaded successfully");
		assertHas(boardSaw(), "fis erase -f 33554432 -l 262144", "fetched fpga.bin: 3000 bytes");

		// After the application, the FPGA file comes from the server that is running already.
		assertHas(redtool("-f", "app.srec", "-g", "fpga.bin"), "Updating FPGA");
		assertHas(boardSaw(), "fetched fpga.bin: 3000 bytes");

		// With the TFTP port taken, the TFTP test fails instead of waiting for ever.
		try (DatagramSocket taken = new DatagramSocket(69)) {
			// The socket bound to port 69 around this run keeps that port from redtool, and
			// closing it frees the port for later tests.
			assertHas(redtool("-g", "fpga.bin"), "TFTP server check failed");
		}
	}

	@Test
	void resetsConfigurationKeepingMac() throws Exception {
		String output = redtool("-c");
		assertFalse(output.contains("clearConfiguration failed"), output);
		assertHas(output, "Flash erased");
		// "fconfig -i -d" asks three questions, and the MAC answer is expected to be the value the
		// board already holds.
		assertHas(boardSaw(), "fis erase -f 22282240 -l 65536", "fconfig -i -d",
				"received: 0x00:0x0c:0xc6:0x01:0x02:0x03");
	}

	@Test
	void setsIpAddressOnce() throws Exception {
		assertHas(redtool("-a", "127.0.0.2"), "IP address set");
		// The board asks for no confirmation when the value is unchanged, so the second run is
		// expected to report that nothing changed.
		assertHas(redtool("-a", "127.0.0.2"), "IP address not changed");
	}

	@Test
	void setsMacAddress() throws Exception {
		assertHas(redtool("-m", "0x00:0x11:0x22:0x33:0x44:0x55"), "MAC address set");
	}

	@Test
	void runsApplicationAtDefaultAddress() throws Exception {
		assertHas(redtool("-r"), "Run application at address 0x1006b40...");
		assertHas(boardSaw(), "received: go 0x1006b40");
	}

	@Test
	void missingTargetIsReported() throws Exception {
		// Calls Programs.run directly because redtool() always adds -t.
		String output = Programs.run(folder, "Redboot", "-e");
		assertHas(output, "Target address is missing");
		assertFalse(output.contains("Exception"), output);
	}
}
