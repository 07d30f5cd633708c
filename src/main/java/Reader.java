/*
 * Collects text from a socket into lines on a background thread and lets other threads wait for a
 * line containing any of several strings. run reads one character at a time and closes the current
 * line on CR, LF or a read timeout. waitfor walks the stored lines with a shared cursor, so each
 * line is examined once across all calls.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class Reader extends Thread {
	private int lineIndex = 0;
	private Socket socket;
	private String line;
	private Vector<String> lines = new Vector<String>();
	private boolean verbose = false;

	Reader(Socket tcpConnection) throws SocketException {
		this.socket = tcpConnection;
		line = new String();
	}
	private void printLine() {
		// Empty lines and lines starting with CR or LF are stored but not printed. For example,
		// "ok\r\n" stores "ok\r" and then "\n".
		if (isVerbose() && !line.isEmpty()&& !line.startsWith("\r") && !line.startsWith("\n")) {
			System.out.println("[" + socket.getInetAddress().getHostAddress()
					+ "] " + line);
		}
		lines.add(line);
		line = "";
	}

	/**
	 * Busy-waits until the deadline and returns the first unread line containing any search
	 * string, or null on timeout. Lines checked without a match are consumed too.
	 */
	public String waitfor(Vector<String> strings, int timeoutMs) throws InterruptedException {
		long endTime = System.currentTimeMillis() + timeoutMs;
		while (endTime > System.currentTimeMillis()) {
			if (lineIndex < lines.size()) {
				String compareLine = lines.get(lineIndex++);
				for (int i = 0; i < strings.size(); i++) {
					if (compareLine.contains(strings.get(i))) {
						return compareLine;
					}
				}
			}
			yield();
		}
		return null;
	}

	public void run() {
		try {
			
			BufferedReader input;
			
			 input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		
			if (input != null) {
				char readBuffer[] = new char[1];
				
				while (!isInterrupted()) {
					try {
						// stop when the connection has been closed
						if (input.read(readBuffer, 0, readBuffer.length) < 0) {
							interrupt();
							continue;
						}
					} catch (SocketTimeoutException e) {
						// A timeout closes a partial line, such as a prompt with no newline, so
						// waitfor can see it.
						printLine();
						continue;
					} catch (IOException e) {
						interrupt();
						continue;
					}

					if (readBuffer[0] > 0) {
						line += readBuffer[0];
						if (readBuffer[0] == '\n' || readBuffer[0] == '\r') {
							printLine();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isVerbose() {
		return verbose;
	}
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
}
