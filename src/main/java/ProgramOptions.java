/*
 * Turns command-line arguments into flags and values that the rest of the program reads through
 * getters. parseCommandLine registers the options with Apache Commons CLI, parses them with a
 * POSIX parser, then sets fields. Most options that act on the device also set connectToTarget.
 * Help stops processing after printing, and a parse error prints the message and help. The getters
 * reflect the arguments only after parseCommandLine has run.
 */
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class ProgramOptions {
	private boolean interactiveMode = false;
	private boolean showHelp = false;
	private boolean runApplication = false;
	private boolean clearConfiguration = false;
	private boolean redbootUpdate = false;
	private boolean activateBootloader = false;
	/**
	 * On by default; only -D turns it off.
	 */
	private boolean tftpTest = true;
	/**
	 * Set by -V, -i, -r, -c, -f, -g, -b, -a and -m, but not by -t, -e or -D alone.
	 */
	private boolean connectToTarget = false;
	private boolean showRedbootVersion = false;
	
	/**
	 * Starts empty rather than null, so it can be read without a null check when -t is absent.
	 */
	private String targetAddress = "";
	private String ipAddress;
	private String macAddress;
	private String srecFile;
	private String binFile;

	/**
	 * Also sets showHelp so callers can tell the run should stop. 400 is the line width given to
	 * HelpFormatter, and true makes it print the usage line.
	 */
	private void printHelp(Options options) {
		showHelp = true;

		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(400, "java -jar " + RedtoolConfiguration.programName + ".jar",
				"Options", options,
				"Redboot console with TFTP server", true);
	}
	private static void printVersion() {
		System.out.println("This is " + RedtoolConfiguration.programName 
				+ " version " + RedtoolConfiguration.version 
				+ " (built: " + RedtoolConfiguration.buildDate + "), revision: " + RedtoolConfiguration.repositoryId);
	}
	public boolean isInteractiveMode() {
		return interactiveMode;
	}
	public boolean isShowHelp() {
		return showHelp;
	}
	public boolean isRunApplication() {
		return runApplication;
	}
	public boolean isClearConfiguration() {
		return clearConfiguration;
	}
	public boolean isRedbootUpdate() {
		return redbootUpdate;
	}
	public boolean isActivateBootloader() {
		return activateBootloader;
	}
	public boolean isTftpTest() {
		return tftpTest;
	}
	public boolean isConnectToTarget() {
		return connectToTarget;
	}
	public boolean isShowRedbootVersion() {
		return showRedbootVersion;
	}

 


	public String getTargetAddress() {
		return targetAddress;
	}
	public String getSrecFile() {
		return srecFile;
	}
	public String getBinFile() {
		return binFile;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public void parseCommandLine(String[] args) {
		// create Options object
		Options options = new Options();

		try {
			
			// OptionBuilder keeps its settings in static state until create() consumes them, so
			// each option's calls must end in its own create before the next option begins.
			OptionBuilder.withArgName("target");
			OptionBuilder.withLongOpt("target");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("Target address to connect to");
			options.addOption(OptionBuilder.create("t"));
					
			
			OptionBuilder.withArgName("app-srec-file");
			OptionBuilder.withLongOpt("app-srec-file");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("Flash application");
			options.addOption(OptionBuilder.create("f"));
	
			
			OptionBuilder.withArgName("app-bin-file");
			OptionBuilder.withLongOpt("app-bin-file");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("Flash FPGA");
			options.addOption(OptionBuilder.create("g"));
			
			
			
			OptionBuilder.withArgName("redboot-srec-file");
			OptionBuilder.withLongOpt("redboot-srec-file");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("Flash redboot");
			options.addOption(OptionBuilder.create("b"));

			OptionBuilder.withArgName("ip-address");
			OptionBuilder.withLongOpt("ip-address");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("Set IP address");
			options.addOption(OptionBuilder.create("a"));
					 
			OptionBuilder.withArgName("mac-address");
			OptionBuilder.withLongOpt("mac-address");
			OptionBuilder.hasArg();
			OptionBuilder.withDescription("Set MAC address");
			options.addOption(OptionBuilder.create("m"));		
			
			OptionBuilder.withLongOpt("interactive");
			// hasArgs(0) makes these plain switches that take no value.
			OptionBuilder.hasArgs(0);
			OptionBuilder.withDescription("Enter interactive mode");
			options.addOption(OptionBuilder.create("i"));

			OptionBuilder.withLongOpt("run-app");
			OptionBuilder.hasArgs(0);
			OptionBuilder.withDescription("Run application after update");
			options.addOption(OptionBuilder.create("r"));
			
			OptionBuilder.withLongOpt("reset-config");
			OptionBuilder.hasArgs(0);
			OptionBuilder.withDescription("Reset configuration to defaults");
			options.addOption(OptionBuilder.create("c"));
			
			OptionBuilder.withLongOpt("bootloader");
			OptionBuilder.hasArgs(0);
			OptionBuilder.withDescription("Activate bootloader");
			options.addOption(OptionBuilder.create("e"));
			
			OptionBuilder.withLongOpt("no-tftp-test");
			OptionBuilder.hasArgs(0);
			OptionBuilder.withDescription("Disable TFTP server test");
			options.addOption(OptionBuilder.create("D"));
			
			OptionBuilder.withLongOpt("version");
			OptionBuilder.hasArgs(0);
			OptionBuilder.withDescription("Show program version");
			options.addOption(OptionBuilder.create("v"));
			
			
			OptionBuilder.withLongOpt("redboot-version");
			OptionBuilder.hasArgs(0);
			OptionBuilder.withDescription("Show redboot version");
			options.addOption(OptionBuilder.create("V"));
			
			
			OptionBuilder.withLongOpt("help");
			OptionBuilder.hasArgs(0);
			OptionBuilder.withDescription("Prints this help message");
			options.addOption(OptionBuilder.create("h"));

			// parse the command line arguments
			CommandLine line = new PosixParser().parse(options, args);

			// show version and help
			
			if (line.hasOption("v")) {
				// -v does not return, so the version can be printed together with other options,
				// including -h.
				printVersion();
			}
			if (line.hasOption("h")) {
				printHelp(options);
				// Returning here skips every later option, so -h together with -f flashes nothing.
				return;
			}
			
			if (line.hasOption("V")) {
				connectToTarget = true;
				showRedbootVersion  = true;
			}
			
			if (line.hasOption("i")) {
				connectToTarget = true;
				interactiveMode = true;
			}
			
			if (line.hasOption("r")) {
				connectToTarget = true;
				runApplication  = true;
				
			}
			
			if (line.hasOption("c")) {
				connectToTarget = true;
				clearConfiguration  = true;
				
			}
			

			if (line.hasOption("t")) {
				targetAddress = line.getOptionValue("t");
			}
			
			// -b overrides the srec file given with -f
			
			if (line.hasOption("f")) {
				connectToTarget = true;
				srecFile = line.getOptionValue("f");
				redbootUpdate = false;
			}
			
			// -g also clears redbootUpdate, but it runs before -b, so it cannot cancel a redboot
			// update.
			if (line.hasOption("g")) {
				connectToTarget = true;
				binFile = line.getOptionValue("g");
				redbootUpdate = false;
			}
			
			// With -f a.srec -b r.srec, -f first sets srecFile to a.srec, then this sets it to
			// r.srec with redbootUpdate true.
			if (line.hasOption("b")) {
				connectToTarget = true;
				srecFile = line.getOptionValue("b");
				redbootUpdate = true;
			}
			
			if (line.hasOption("e")) {
				activateBootloader = true;
			} 
			if (line.hasOption("D")) {
				tftpTest = false;
			}
			if (line.hasOption("a")) {
				connectToTarget = true;
				ipAddress  = line.getOptionValue("a");
				

			}
			if (line.hasOption("m")) {
				connectToTarget = true;
				macAddress  = line.getOptionValue("m");
				
			}
			
 
		
		} catch (ParseException exp) {
			// parse throws before any field is set, so only showHelp changes, through printHelp.
			System.err.println(exp.getMessage());
			printHelp(options);
		}

	}
}
