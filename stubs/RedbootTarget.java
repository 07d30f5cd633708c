/*
 * A plain stand-in for the target board that runs the RedBoot boot loader, so that redtool can be
 * run without the device. It is not the board's software: it answers on 127.0.0.1 the console
 * commands that redtool sends (TCP port 9000), fetches the files that "load -h" names by a real
 * TFTP read from that host, and takes the control panel's POST (HTTP port 80). It prints each line
 * it receives, and each file it fetches, on standard output.
 * Start it from the project root with the JDK alone: java stubs/RedbootTarget.java
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class RedbootTarget {
	private static final String prompt = "RedBoot> ";
	// Each configuration value: its key, its question in "fconfig -i -d", and its default.
	private static final String[][] settings = {
		{ "bootp_my_ip", "Local IP address", "0.0.0.0" },
		{ "fec_esa", "FEC station address", "0x00:0x00:0x00:0x00:0x00:0x00" },
		{ "eth0_esa_data", "Network hardware address [MAC]", "0x00:0x00:0x00:0x00:0x00:0x00" } };
	private static final Map<String, String> configuration = new LinkedHashMap<>();
	private static long entryPoint = 0;
	private static InputStream input;
	private static PrintStream console;

	public static void main(String[] args) throws IOException {
		for (String[] setting : settings) {
			configuration.put(setting[0], setting[2]);
		}
		configuration.put("eth0_esa_data", "0x00:0x0c:0xc6:0x01:0x02:0x03");

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpServer controlPanel = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		controlPanel.createContext("/controlpanel.html", exchange -> {
			boolean activate = exchange.getRequestMethod().equals("POST")
					&& new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).equals("bootloader=activate");
			if (activate) {
				System.out.println("Boot loader activated");
			}
			exchange.sendResponseHeaders(activate ? 200 : 400, -1);
			exchange.close();
		});
		controlPanel.start();

		try (ServerSocket server = new ServerSocket(9000, 1, loopback)) {
			System.out.println("Board ready: console on port 9000, control panel on port 80");
			while (true) {
				try (Socket connection = server.accept()) {
					System.out.println("Console connected");
					input = new BufferedInputStream(connection.getInputStream());
					console = new PrintStream(connection.getOutputStream());
					while (true) {
						command(readLine());
						say(prompt);
					}
				} catch (IOException e) {
					System.out.println("Console closed");
				}
			}
		}
	}

	private static void say(String format, Object... args) {
		console.printf(format, args);
		console.flush();
	}

	// Reads one line of the console; Ctrl-C gets the prompt at once.
	private static String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = input.read(); c >= 0; c = input.read()) {
			if (c == '\n') {
				System.out.println("received: " + line);
				return line.toString().trim();
			} else if (c == 3) {
				System.out.println("received: ^C");
				line.setLength(0);
				say(prompt);
			} else if (c != '\r') {
				line.append((char) c);
			}
		}
		throw new EOFException();
	}

	// Says it on the console and prints it on standard output.
	private static void report(String format, Object... args) {
		say(format, args);
		System.out.printf(format, args);
	}

	private static boolean confirm(String question) throws IOException {
		say("%s - continue (y/n)? ", question);
		return readLine().equals("y");
	}

	// The word after the flag, or null.
	private static String option(String[] words, String flag) {
		int index = Arrays.asList(words).indexOf(flag);
		return index < 0 || index + 1 >= words.length ? null : words[index + 1];
	}

	private static void command(String line) throws IOException {
		String[] words = line.split("\\s+");
		if (line.isEmpty()) {
			return;
		} else if (line.equals("version")) {
			say("\nRedBoot stand-in, version 1.0 - a plain stand-in for the board\nPlatform: stand-in\n\n");
		} else if (line.startsWith("fis erase ") && option(words, "-f") != null && option(words, "-l") != null) {
			long address = Long.decode(option(words, "-f"));
			say("... Erase from 0x%08x-0x%08x: .\n", address, address + Long.decode(option(words, "-l")));
		} else if (words[0].equals("load") && option(words, "-h") != null) {
			load(words);
		} else if (line.equals("fconfig -i -d")) {
			if (confirm("Initialize non-volatile configuration")) {
				Map<String, String> values = new LinkedHashMap<>();
				for (String[] setting : settings) {
					say("%s: %s ", setting[1], setting[2]);
					String answer = readLine();
					values.put(setting[0], answer.isEmpty() ? setting[2] : answer);
				}
				if (confirm("Update RedBoot non-volatile configuration")) {
					configuration.putAll(values);
					saveConfiguration();
				}
			}
		} else if (words[0].equals("fconfig") && words.length > 1 && !configuration.containsKey(words[1])) {
			say("** Error: %s not found\n", words[1]);
		} else if (words[0].equals("fconfig") && words.length == 2) {
			say("%s: %s\n", words[1], configuration.get(words[1]));
		} else if (words[0].equals("fconfig") && words.length == 3) {
			if (!words[2].equals(configuration.get(words[1]))
					&& confirm("Update RedBoot non-volatile configuration")) {
				configuration.put(words[1], words[2]);
				saveConfiguration();
			}
		} else if (words[0].equals("go")) {
			say("Starting application at 0x%08x\n", words.length > 1 ? Long.decode(words[1]) : entryPoint);
		} else {
			say("** Error: Illegal command: \"%s\"\n", line);
		}
	}

	private static void saveConfiguration() {
		say("... Erase from 0x01540000-0x01550000: .\n... Program from 0x0ffd0000-0x0ffe0000 at 0x01540000: .\n");
	}

	// load -h HOST [-r -b BASE] FILE
	private static void load(String[] words) throws IOException {
		String host = option(words, "-h");
		String file = words[words.length - 1];
		byte[] content;
		try {
			content = fetch(host, file);
		} catch (IOException e) {
			report("Unable to reach host %s: %s\n", host, e.getMessage());
			return;
		}
		if (content == null) {
			return;
		}
		System.out.println("fetched " + file + ": " + content.length + " bytes");
		if (Arrays.asList(words).contains("-r")) {
			entryPoint = Long.decode(option(words, "-b") == null ? "0" : option(words, "-b"));
			report("Raw file loaded 0x%08x-0x%08x, assumed entry at 0x%08x\n",
					entryPoint, entryPoint + content.length - 1, entryPoint);
			return;
		}
		long lowest = Long.MAX_VALUE;
		long highest = 0;
		long entry = 0;
		int offset = 0;
		for (String line : new String(content, ISO_8859_1).split("\n")) {
			String record = line.trim();
			// S1, S9: 2 address bytes; S2, S8: 3; S3, S7: 4.
			int addressBytes = record.matches("S[19].*") ? 2 : record.matches("S[28].*") ? 3 : 4;
			if (!record.isEmpty() && (!record.matches("S[0-9]([0-9A-Fa-f]{2})+") || record.length() < 4 + 2 * addressBytes)) {
				report("Invalid S-record at offset %d\n", offset);
				return;
			}
			if (record.matches("S[1-37-9].*")) {
				long address = Long.parseLong(record.substring(4, 4 + 2 * addressBytes), 16);
				if (record.charAt(1) <= '3') {
					// The count covers the address, the data and the checksum.
					lowest = Math.min(lowest, address);
					highest = Math.max(highest, address + Integer.parseInt(record.substring(2, 4), 16) - addressBytes - 2);
				} else {
					entry = address;
				}
			}
			offset += line.length() + 1;
		}
		entryPoint = entry;
		report("Entry point: 0x%08x, address range: 0x%08x-0x%08x\n", entry, lowest, highest);
	}

	// A TFTP read from port 69 of the host. Null after an error packet, which is reported.
	private static byte[] fetch(String host, String file) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(3000);
			byte[] request = ("\0\1" + file + "\0octet\0").getBytes(ISO_8859_1);
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), 69));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			DatagramPacket packet = new DatagramPacket(new byte[516], 516);
			int block = 1;
			do {
				socket.receive(packet);
				byte[] data = packet.getData();
				if (data[1] == 5) {
					report("Can't load '%s': %s\n", file, new String(data, 4, packet.getLength() - 4, ISO_8859_1).trim());
					return null;
				}
				if (data[1] == 3 && ((data[2] & 0xff) << 8 | (data[3] & 0xff)) == (block & 0xffff)) {
					content.write(data, 4, packet.getLength() - 4);
					block++;
				}
				socket.send(new DatagramPacket(new byte[] { 0, 4, data[2], data[3] }, 4, packet.getSocketAddress()));
			} while (packet.getLength() == 516);
			return content.toByteArray();
		}
	}
}
