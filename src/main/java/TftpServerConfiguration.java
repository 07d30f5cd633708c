/**
 * Holds identification strings as static fields; no instance is needed.
 */
public class TftpServerConfiguration {

	/**
	 * Program name (client or server).
	 */
	public static String programName = "tftpServer";
	
	/**
	 * The build date.
	 */
    public static String buildDate = "Thu, 21 Nov 2019 15:21:40 +0100";
    
    /**
     * The source repository version.
     */
    public static String repositoryId = "966";

}
