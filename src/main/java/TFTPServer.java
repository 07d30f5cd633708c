/*
 * Standalone entry point for the TFTP server. It parses -h and -v with Commons CLI, prints the
 * version for -v and the help for -h, and starts no server in either case. With no options it
 * constructs a TftpServerThread. A parse error prints the message and the help. socketTimeoutInMs
 * is also read by TFTPTransfer as the receive timeout of its data socket.
 */
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class TFTPServer {
	/**
	 * Each receive in TFTPTransfer waits at most 10 s before the transfer fails.
	 */
	public static final int socketTimeoutInMs = 10000;
	private static Options options;


	private static void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(400, "java -jar " + TftpServerConfiguration.programName + ".jar", "Options", options, "TFTP server", true);
	}

	private static void printVersion() {
		System.out.println("This is "
				+ TftpServerConfiguration.programName
				+ ", revision: "
				+ TftpServerConfiguration.repositoryId
				+ " (built: "
				+ TftpServerConfiguration.buildDate
				+ ")");
	}


	public static void main(String[] args) {
		try {
			options = new Options();
			options.addOption(OptionBuilder.withArgName("help").hasArgs(0).withDescription("Prints this help message.").create("h"));
			options.addOption(OptionBuilder.withArgName("version").hasArgs(0).withDescription("Show program version").create("v"));

			PosixParser parser = new PosixParser();
			CommandLine line = parser.parse(options, args);
	        // With both -v and -h, the version is printed first and then the help.
	        if (line.hasOption("v") || line.hasOption("version")) {
	        	printVersion();
			}
	        if (line.hasOption("h") || line.hasOption("help")) {
		        printHelp(options);
		        return;
			}
	        // With -v alone, only the version is printed.
	        if (line.hasOption("v") || line.hasOption("version")) {
	        	return;
	        }
	        
	        // The thread object is created but no reference is kept.
	        new TftpServerThread(TftpServerConfiguration.programName);
	        
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			printHelp(options);
		}
	}
}
