import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program in a JVM of its own, as a user starts it, on the test classpath.
 */
class Programs {
	static Process start(File folder, File output, String... command) throws IOException {
		List<String> line = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath()));
		line.addAll(Arrays.asList(command));
		return new ProcessBuilder(line).directory(folder).redirectErrorStream(true)
				.redirectOutput(output).start();
	}

	static Process startMain(File folder, File output, String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				"-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		return start(folder, output, command.toArray(new String[0]));
	}

	static String read(File output) throws IOException {
		return new String(Files.readAllBytes(output.toPath()));
	}

	/**
	 * Waits until the output holds the text, or fails after 30 seconds.
	 */
	static void await(File output, String text) throws Exception {
		for (int n = 0; n < 300 && !read(output).contains(text); n++) {
			Thread.sleep(100);
		}
		assertTrue(read(output).contains(text), read(output));
	}

	/**
	 * Runs the program to its end, with no input, and returns all that it printed.
	 */
	static String run(File folder, String mainClass, String... args) throws Exception {
		File output = File.createTempFile("output", ".txt", folder);
		Process process = startMain(folder, output, mainClass, args);
		process.getOutputStream().close();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly().waitFor();
			fail("Still running after 60 s: " + read(output));
		}
		return read(output);
	}
}
