/*
 * Forwards console input to a TCP peer. run polls standard input on this thread and sends each
 * line through puts to the socket's output stream. interactiveMode starts that thread and blocks
 * until it ends.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class CommandLineInterface extends Thread {

	private BufferedWriter output;

	CommandLineInterface(Socket tcpConnection) throws IOException {
		output = new BufferedWriter(
				new OutputStreamWriter(tcpConnection.getOutputStream()));

	}

	public void write(int c) {
		try {
			output.write(c);
			output.flush();
		} catch (IOException e) {
		}
	}

	public void puts(String line) {
		if (line != null) {
			try {
				output.write(line + "\n");
				output.flush();
			} catch (IOException e) {
				// A failed write interrupts this thread, which ends the run loop at its next
				// check.
				interrupt();
			}
		}
	}

	public void interactiveMode() throws InterruptedException {
		System.out
				.println("Enter redboot-commands. Type 'exit' or Ctrl-C to quit.");
		start(); 
		join();
	}

	public void run() {
		try {

			BufferedReader stdin = new BufferedReader(new InputStreamReader(
					System.in));
			boolean interactive = true;
			while (interactive == true && !isInterrupted()) {
				String line;
				try {
					// ready() keeps readLine from blocking, so the loop keeps checking
					// isInterrupted, at the cost of busy polling while no input waits.
					if (stdin.ready()) {
						line = stdin.readLine();
					} else {
						continue;
					}

				} catch (SocketTimeoutException e) {
					continue;
				}
				if (line != null) {
					// Any line containing exit anywhere, such as "exitnow", ends the session and
					// is not sent.
					if (line.contains("exit")) {
						interactive = false;
					} else {
						puts(line);
					}
				}
				yield();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
