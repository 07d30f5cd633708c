/*
 * Runs Redboot and TFTPServer as separate processes with no input and checks the version, help and
 * bad-option text each one prints.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgramStartTest {
	@TempDir
	File folder;

	@Test
	void redtoolPrintsVersionAndHelp() throws Exception {
		String version = Programs.run(folder, "Redboot", "-v");
		// The trailing \s* lets the output end with a newline, and the build time between the
		// brackets may be any text.
		assertTrue(version.matches("This is redtool version 1\\.0\\.0 \\(built: .+\\), revision: 966\\s*"), version);
		String help = Programs.run(folder, "Redboot", "-h");
		assertTrue(help.startsWith("usage: java -jar redtool.jar"), help);
		assertTrue(help.contains("-V,--redboot-version"), help);
	}

	@Test
	void tftpServerPrintsVersionAndHelp() throws Exception {
		// Given -v and -h together, the version line is expected before the usage text.
		String output = Programs.run(folder, "TFTPServer", "-v", "-h");
		assertTrue(output.startsWith("This is tftpServer, revision: 966 (built: "), output);
		assertTrue(output.contains("usage: java -jar tftpServer.jar [-h] [-v]"), output);
	}

	@Test
	void badOptionPrintsMessageThenUsage() throws Exception {
		for (String program : new String[] { "Redboot", "TFTPServer" }) {
			String output = Programs.run(folder, program, "-x");
			assertTrue(output.startsWith("Unrecognized option: -x"), output);
			assertTrue(output.contains("usage: java -jar "), output);
		}
	}
}
