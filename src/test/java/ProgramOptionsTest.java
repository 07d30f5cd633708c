/*
 * Parses sample command lines and checks what ProgramOptions reports for each, including that -h
 * clears the other options.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProgramOptionsTest {
	private static ProgramOptions parse(String... args) {
		ProgramOptions options = new ProgramOptions();
		options.parseCommandLine(args);
		return options;
	}

	@Test
	void optionRules() {
		// With -f and -b together, the -b file is the one kept and a RedBoot update is flagged.
		ProgramOptions both = parse("-f", "app.srec", "-b", "boot.srec");
		assertTrue(both.isRedbootUpdate());
		assertEquals("boot.srec", both.getSrecFile());

		ProgramOptions settingsOnly = parse("-t", "board", "-e", "-D");
		assertFalse(settingsOnly.isConnectToTarget());
		assertTrue(settingsOnly.isActivateBootloader());
		assertFalse(settingsOnly.isTftpTest());

		// -h wins: the target, file and -i given with it are all dropped.
		ProgramOptions help = parse("-h", "-t", "board", "-f", "app.srec", "-i");
		assertTrue(help.isShowHelp());
		assertEquals("", help.getTargetAddress());
		assertNull(help.getSrecFile());
		assertFalse(help.isInteractiveMode() || help.isConnectToTarget());
	}
}
