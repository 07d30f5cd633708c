/*
 * Drives a RedBoot bootloader on a network target through a TCP console on port 9000 and flashes
 * files it serves over TFTP. main parses the options, may first POST to the target's web control
 * panel to activate the bootloader, then connects, starts a Reader thread on the socket, sends
 * Ctrl-C and either hands the console to interactive mode or runs executeCommands. Each command
 * helper checks for the prompt, writes one RedBoot command and waits through reader.waitfor for
 * one of a list of reply strings, where a null reply means nothing matched in time. The socket,
 * reader, commandLineInterface and tftpServerThread are shared statics that must exist before the
 * helpers run. exit() stops them all and throws InterruptedException, which main catches.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Redboot {
	/**
	 * Read timeout applied to the console socket in connect, so blocking reads end after 650 ms.
	 */
	public static final int socketTimeoutInMs = 650;
	private static final int port = 9000;
	/**
	 * Used by runApplication only when no S-record was given; Integer.toHexString drops leading
	 * zeros, so the command becomes "go 0x1006b40".
	 */
	private static final int defaultStartAddress = 0x0100_6B40;
	/**
	 * Counts attempts across the recursive calls of connect and is never reset.
	 */
	private static int connectCount = 0;
	private static boolean tryConnecting = true;
	private static ProgramOptions programOptions;
	private static Socket socket;
	private static Reader reader;
	private static CommandLineInterface commandLineInterface;
	private static CommandExecution commandExecution;
	private static TftpServerThread tftpServerThread;


	/**
	 * Retries by recursion only on NoRouteToHostException: attempts 1 to 4 leave tryConnecting
	 * true and so may recurse, while the fifth sets it false and stops. Any other IOException is
	 * printed with no retry. The result is true whenever some attempt left a socket, because the
	 * static field keeps it.
	 */
	private static boolean connect(String targetAddress, int port) throws IOException {
		connectCount++;
		if (connectCount < 5) {
			tryConnecting = true;
		} else {
			tryConnecting = false;
		}
		System.out.println("Connecting to " + programOptions.getTargetAddress() + ":" + port + " (" + connectCount + ").");
		try {
			socket = new Socket(programOptions.getTargetAddress(), port);
			// Without this timeout a console read could block forever.
			socket.setSoTimeout(socketTimeoutInMs);
		} catch (NoRouteToHostException e) {
			System.out.println(e.getMessage());
			if (tryConnecting) {
				connect(programOptions.getTargetAddress(), port);
			}
		} catch (IOException e) {
			System.out.println("Connecting to " + programOptions.getTargetAddress() + ":" + port + ": " + e.getMessage());
		}
		// The socket of the last attempt counts too.
		if (socket != null) {
			return true;
		}
		return false;
	}


	/**
	 * Never returns normally: it interrupts each worker thread, waits so they can stop before the
	 * socket is closed under them, then throws, so no caller runs code after calling it.
	 */
	private static void exit() throws InterruptedException, IOException {
		if (commandLineInterface != null) {
			commandLineInterface.interrupt();
		}
		if (reader != null) {
			reader.interrupt();
		}
		if (commandExecution != null) {
			commandExecution.interrupt();
		}
		if (tftpServerThread != null) {
			tftpServerThread.interrupt();
		}
		Thread.sleep(1300);
		if (socket != null) {
			socket.close();
		}
		// Unwinds the whole call stack back to main, whose catch for InterruptedException ends the
		// program quietly.
		throw new InterruptedException();
	}


	/**
	 * Sends an empty command line and expects the "RedBoot>" prompt back before 1000 passes; every
	 * command helper except showRedbootVersion calls this first.
	 */
	private static boolean isPrompt() throws InterruptedException {
		Vector<String> expectedPrompt = new Vector<String>(Arrays.asList("RedBoot>"));
		commandLineInterface.puts("");
		String response = reader.waitfor(expectedPrompt, 1000);
		if ((response != null) && response.contains(expectedPrompt.get(0))) {
			return true;
		}
		System.out.println("No RedBoot prompt");
		return false;
	}


	/**
	 * Both numbers are joined to the command as decimal text, so 0x0100_0000 is sent as
	 * "16777216". Any reply containing "Erase from" counts as success, with a long 60000 wait for
	 * the erase.
	 */
	private static boolean eraseFlash(int startAddress, int flashSize) throws InterruptedException {
		System.out.println("Erasing flash...");
		if (!isPrompt()) {
			return false;
		}
		commandLineInterface.puts("fis erase -f " + startAddress + " -l " + flashSize);
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("Erase from"));
		String response = reader.waitfor(expectedFeedback, 60000);
		if (response != null) {
			System.out.println("Flash erased");
			return true;
		} else {
			System.out.println("Flash erase error");
		}

		return false;
	}


	/**
	 * Same load command as loadFile, but success here is a reply containing "Invalid S-record"
	 * within 100000; "Unable to reach host" or no match is failure.
	 */
	private static boolean loadFileFpga(String programFile) throws InterruptedException {
		System.out.println("Loading file...");
		if (!isPrompt()) {
			return false;
		}
		// The target is told to fetch from this host's address as seen on the console socket, so
		// the TFTP server must listen on that interface.
		commandLineInterface.puts("load -h " + socket.getLocalAddress().getHostAddress() + " " + programFile);
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("Invalid S-record", "Unable to reach host"));
		String response = reader.waitfor(expectedFeedback, 100000);
		if ((response != null) && (response.contains(expectedFeedback.get(0)))) {
			System.out.println("File loaded successfully");
			return true;
		} else {
			System.out.println("Load error");
			return false;
		}
	}


	/**
	 * Success needs "Entry point" in the reply; "Unable to reach host" is also watched so that
	 * failure ends the wait early.
	 */
	private static boolean loadFile(String programFile) throws InterruptedException {
		System.out.println("Loading file...");
		if (!isPrompt()) {
			return false;
		}
		commandLineInterface.puts("load -h " + socket.getLocalAddress().getHostAddress() + " " + programFile);
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("Entry point", "Unable to reach host"));
		String response = reader.waitfor(expectedFeedback, 60000);
		if ((response != null) && (response.contains(expectedFeedback.get(0)))) {
			System.out.println("File loaded successfully");
			return true;
		} else {
			System.out.println("Load error");
			return false;
		}
	}


	/**
	 * Loads the file raw (-r) at base 0x40060000 only to prove the target can reach the TFTP
	 * server; both "RAW data spills over limit" and "Raw file loaded" count as success.
	 */
	private static boolean loadTestFile(String programFile) throws InterruptedException {
		System.out.println("Loading test file...");
		if (!isPrompt()) {
			return false;
		}
		commandLineInterface.puts("load -h " + socket.getLocalAddress().getHostAddress() + " -r -b 0x40060000 " + programFile);
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("RAW data spills over limit", "Raw file loaded", "Unable to reach host"));
		String response = reader.waitfor(expectedFeedback, 3000);
		if ((response != null) && (response.contains(expectedFeedback.get(0)) || (response.contains(expectedFeedback.get(1))))) {
			System.out.println("Test File loaded successfully");
			return true;
		} else {
			System.out.println("Test Load error");
			return false;
		}
	}


	private static boolean setIpAddress(String ipAddress) throws InterruptedException {
		System.out.println("Setting IP address...");
		if (!isPrompt()) {
			return false;
		}
		commandLineInterface.puts("fconfig bootp_my_ip " + ipAddress);
		// Answers the confirmation question of fconfig.
		commandLineInterface.puts("y");
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("Erase from", "Illegal command"));
		String response = reader.waitfor(expectedFeedback, 3000);
		if (response != null) {
			// "Erase from" shows the configuration was rewritten; "Illegal command" also returns
			// true, reported as unchanged.
			if (response.contains(expectedFeedback.get(0))) {
				System.out.println("IP address set");
				return true;
			} else if (response.contains(expectedFeedback.get(1))) {
				System.out.println("IP address not changed");
				return true;
			}
		} else {
			System.out.println("Error setting IP address");
		}
		return false;
	}


	/**
	 * Works like setIpAddress but for the fec_esa key, with the same two accepted replies.
	 */
	private static boolean setMacAddress(String macAddress) throws InterruptedException {
		System.out.println("Setting MAC address...");
		if (!isPrompt()) {
			return false;
		}
		commandLineInterface.puts("fconfig fec_esa " + macAddress);
		commandLineInterface.puts("y");
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("Erase from", "Illegal command"));
		String response = reader.waitfor(expectedFeedback, 3000);
		if (response != null) {
			if (response.contains(expectedFeedback.get(0))) {
				System.out.println("MAC address set");
				return true;
			} else if (response.contains(expectedFeedback.get(1))) {
				System.out.println("MAC address not changed");
				return true;
			}
		} else {
			System.out.println("Error setting MAC address");
		}
		return false;
	}


	/**
	 * Returns null on a missing prompt, a timeout or "not found". If the key is found but no MAC
	 * pattern appears, the empty string is returned, which clearConfiguration does not reject.
	 */
	private static String getMacAddress() throws InterruptedException {
		System.out.println("Getting MAC address...");
		if (!isPrompt()) {
			return null;
		}
		commandLineInterface.puts("fconfig eth0_esa_data\n");
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("eth0_esa_data", "not found"));
		String response = reader.waitfor(expectedFeedback, 3000);
		if (response != null) {
			if (response.contains(expectedFeedback.get(0))) {
				// Six groups of "0x" plus two hex digits, each followed by any colons, so
				// "0x00:0x11:0x22:0x33:0x44:0x55" matches as a whole; all matches are
				// concatenated.
				Pattern pattern = Pattern.compile("(0x[0-9a-fA-F]{2}:*){6}");
				Matcher matcher = pattern.matcher(response);
				String mac = "";
				while (matcher.find()) {
					mac += matcher.group();
				}
				System.out.println("mac: " + mac);
				return mac;
			} else if (response.contains(expectedFeedback.get(1))) {
				System.out.println("MAC address not found");
			}
		} else {
			System.out.println("Error getting MAC address");
		}
		return null;
	}


	/**
	 * Checks the local server end to end by fetching the file from localhost and comparing byte
	 * counts. File.length() returns 0 for a missing file, so the size check also covers that case.
	 */
	private static boolean isTftpServerWorking(String programFile) throws InterruptedException, TftpException, IOException {
		System.out.println("Testing TFTP server");
		// Blocks until the server thread reports ready, or the client request could come too
		// early.
		tftpServerThread.waitUntilReady();
		TftpClient tftpClient = new TftpClient();
		long fileSize = new File(programFile).length();
		if (fileSize <= 0) {
			System.out.println("TFTP server check failed: File not found");
			return false;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream((int) fileSize);
		tftpClient.get("localhost", programFile, os);
		os.close();
		long receivedFileSize = os.size();
		if ((fileSize > 0) && (fileSize == receivedFileSize)) {
			System.out.println("TFTP server ok");
			return true;
		} else {
			System.out.println("TFTP server check failed: Received " + receivedFileSize + ", expected " + fileSize + " bytes");
			return false;
		}
	}


	/**
	 * Reinitialises the whole configuration while keeping the MAC address, which is read first
	 * because fconfig -i asks for every value again. Returns true only when the final reply names
	 * 0x01540000.
	 */
	private static boolean clearConfiguration() throws InterruptedException {
		System.out.println("Resetting configuration to defaults");
		String macAddress = getMacAddress();

		if (macAddress == null) {
			return false;
		}
		eraseFlash(0x0154_0000, 0x1_0000);

		// ":" is listed so that waitfor also returns on any ordinary prompt line, letting the loop
		// answer it.
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("continue", "MAC", ":", "0x01540000"));
		commandLineInterface.puts("fconfig -i -d");
		String response = reader.waitfor(expectedFeedback, 1000);
		if (response != null) {
			if (response.contains(expectedFeedback.get(0))) {
				commandLineInterface.puts("y");

			}
		}

		// Answers at most 20 prompts: "continue" gets "y" and ends the loop, a "MAC" prompt gets
		// the saved address, any other line gets an empty answer to keep its default. A round
		// without reply sends nothing.
		for (int i=0; i<20; i++) {
			response = reader.waitfor(expectedFeedback, 1000);
			if (response != null) {
				if (response.contains(expectedFeedback.get(0))) {
					commandLineInterface.puts("y");
					break;
				} else if (response.contains(expectedFeedback.get(1))) {
					System.out.println("MAC address: " + macAddress );
					commandLineInterface.puts(macAddress);
				} else {
					commandLineInterface.puts("");
				}
			}
		}

		// Waits for the configuration write message that names the flash address 0x01540000.
		response = reader.waitfor(expectedFeedback, 3000);
		if (response != null) {
			if (response.contains(expectedFeedback.get(3))) {
				return true;
			}
		}

		return false;
	}


	private static boolean flashApplication(String programFile, boolean redbootUpdate, boolean isTftpTest) throws IOException, InterruptedException, TftpException {
		// Started before any load, since the target fetches the file from this server.
		tftpServerThread = new TftpServerThread(TftpServerConfiguration.programName);

		// In test mode the server is checked locally first, then from the target's side with a raw
		// test load.
		if (isTftpTest) {
			if (!isTftpServerWorking(programFile)) {
				return false;
			}
			if (!loadTestFile(programFile)) {
				System.out.println("TFTP server does not respond - please check your firewall");
				System.out.println("and try again later...");
				return false;
			}
		}

    	int startAddress = 0;
		int flashSize = 0;
		// RedBoot update: 0x30000 bytes from 0x00f8c000; application: 0x200000 bytes from
		// 0x01000000.
		if (redbootUpdate) {
			System.out.println("Updating redboot");
			startAddress = 0x00f8_c000;
			flashSize = 0x0003_0000;
		} else {
			System.out.println("Updating application");
			startAddress = 0x0100_0000;
			flashSize = 0x0020_0000;
		}

		if (!eraseFlash(startAddress, flashSize)) {
			return false;
		}

		if (!loadFile(programFile)) {
			return false;
		}

		return true;
	}

	private static boolean flashFpga(String programFile, boolean isTftpTest) throws IOException, InterruptedException, TftpException {
		// After flashApplication the server runs already, and only one can hold the port.
		if (tftpServerThread == null) {
			tftpServerThread = new TftpServerThread(TftpServerConfiguration.programName);
		}

		if (isTftpTest) {
			if (!isTftpServerWorking(programFile)) {
				return false;
			}
		}

    	// The FPGA image region: 0x40000 bytes from 0x02000000. Unlike flashApplication, test mode
    	// does no raw test load from the target here.
    	int startAddress = 0x0200_0000;
		int flashSize = 0x0004_0000;
		System.out.println("Updating FPGA");

		if (!eraseFlash(startAddress, flashSize)) {
			return false;
		}

		if (!loadFileFpga(programFile)) {
			return false;
		}

		return true;
	}


	/**
	 * With an S-record, plain "go" relies on the entry point reported by the load; otherwise it
	 * jumps to defaultStartAddress. Always returns true and does not wait for any reply.
	 */
	private static boolean runApplication() throws InterruptedException {
		String runCommand;
		if (programOptions.getSrecFile() != null) {
	    	runCommand = "go";
			System.out.println("Run application...");
		} else {
			runCommand = "go 0x" + Integer.toHexString(defaultStartAddress);
			System.out.println("Run application at address 0x" + Integer.toHexString(defaultStartAddress) + "...");
		}

		commandLineInterface.puts(runCommand);

		return true;
	}


	/**
	 * Runs the requested steps in a fixed order: application, FPGA, version, configuration reset,
	 * IP, MAC, then run. A failed step calls exit(), which throws, so no later step runs.
	 */
	private static void executeCommands() throws IOException, InterruptedException, TftpException {
		if (programOptions.getSrecFile() != null) {
			if (!flashApplication(programOptions.getSrecFile(), programOptions.isRedbootUpdate(), programOptions.isTftpTest())) {
				exit();
			}
		}
		if (programOptions.getBinFile() != null) {
			if (!flashFpga(programOptions.getBinFile(), programOptions.isTftpTest())) {
				exit();
			}
		}

		if (programOptions.isShowRedbootVersion()) {
			if (!showRedbootVersion()) {
				System.out.println("error getting redboot version");
				exit();
			}
		}

		if (programOptions.isClearConfiguration()) {
			if (!clearConfiguration()) {
				System.out.println("clearConfiguration failed");
				exit();
			}
		}

		if (programOptions.getIpAddress() != null) {
			if (!setIpAddress(programOptions.getIpAddress())) {
				exit();
			}
		}
		if (programOptions.getMacAddress() != null) {
			if (!setMacAddress(programOptions.getMacAddress())) {
				exit();
			}
		}

		if (programOptions.isRunApplication()) {
			runApplication();
		}
	}

	/**
	 * Sends "version" without first checking for the prompt and prints the whole matched reply.
	 */
	private static boolean showRedbootVersion() throws InterruptedException {
		Vector<String> expectedFeedback = new Vector<String>(Arrays.asList("version"));
		commandLineInterface.puts("version");
		String response = reader.waitfor(expectedFeedback, 1000);
		if (response != null) {
			if (response.contains(expectedFeedback.get(0))) {
				System.out.println(response);
				return true;
			}
		}
		return false;
	}

	/**
	 * POSTs "bootloader=activate" to /controlpanel.html on the target. Input is disabled, so the
	 * reply is never read and true only means the body was written. A false result is ignored by
	 * main, which goes on to connect anyway.
	 */
	private static boolean activateBootloader(String address) {
		URL url;
		String postData = "";
		try {
			url = new URL("http://" + address + "/controlpanel.html");
			postData = "bootloader=activate";
		} catch (MalformedURLException e1) {
			return false;
		}

		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) url.openConnection();
		} catch (SocketTimeoutException e) {
			System.out.println(e.getMessage());
			return false;
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return false;
		}

		connection.setDoOutput(true);
		connection.setDoInput(false);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		try {
			// A ProtocolException is only printed and the request still goes on.
			connection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			System.out.println(e.getMessage());
		}
		connection.setRequestProperty("Content-Type", "text/html");
		connection.setRequestProperty("charset", "ISO-8859-1");
		connection.setRequestProperty("Content-Length", Integer.toString(postData.getBytes().length));
		// Fixed-length mode needs exactly this many bytes written; the writer and getBytes() both
		// use the platform charset, and the ASCII body has the same length in either.
		connection.setFixedLengthStreamingMode(postData.getBytes().length);
		connection.setConnectTimeout(3000);
		OutputStreamWriter wr;
		try {
			wr = new OutputStreamWriter (connection.getOutputStream());
			wr.write(postData);
			wr.flush();
			wr.close();
		}
		catch (IOException e) {
			System.out.println(e.getMessage());
			return false;
		} finally {
			// Runs after success and after failure.
			connection.disconnect();
		}

		System.out.println("Activating bootloader");
		return true;
	}

	/*
	 * Main entry point:
	 */
	public static void main(String[] args) throws IOException, InterruptedException, TftpException, SocketException {
		try {
			// Options must be parsed first, since connect and the helpers read programOptions.
			programOptions = new ProgramOptions();
			programOptions.parseCommandLine(args);

			// Help is printed during parsing, so only the threads need stopping here.
			if (programOptions.isShowHelp()) {
				exit();
			}

			String targetAddress = programOptions.getTargetAddress();
			if (programOptions.isActivateBootloader()) {
				if (targetAddress.length() == 0) {
					System.err.println("Target address is missing");
					exit();
				}
				if (activateBootloader(targetAddress)) {
					// Pause before connecting when activation was sent.
					Thread.sleep(3000);
				}
			}

			if (programOptions.isConnectToTarget()) {
				if (targetAddress.length() == 0) {
					System.err.println("Target address is missing");
					exit();
				}
				// Returns without exit() since no worker thread has started yet.
				if (!connect(targetAddress, port)) {
					return;
				}
				System.out.println("Connected");

				// The reader must run before any command is sent, because waitfor matches only
				// what it has collected.
				reader = new Reader(socket);
				reader.start();

				commandLineInterface = new CommandLineInterface(socket);

				System.out.println("Sending ^C");
				// Byte 3 is Ctrl-C, sent to break into the RedBoot console; the half-second pause
				// lets the target answer before commands follow.
				commandLineInterface.write(3);
				Thread.sleep(500);

				if (programOptions.isInteractiveMode()) {
					reader.setVerbose(true);
					commandLineInterface.interactiveMode();
				} else {
					executeCommands();
				}
			}

			// Also reached after interactive mode ends, to stop the threads and close the socket.
			exit();

		} catch (InterruptedException e) {
			// Ignore
		} catch (TftpException e) {
			System.out.println(e.getMessage());
		} catch (SocketException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			// This call is outside the try, so the InterruptedException it throws leaves main.
			exit();
		}
	}
}
