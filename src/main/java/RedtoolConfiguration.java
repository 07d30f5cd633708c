/**
 * Holds the tool's program name, version and build identifiers as static strings.
 */
public class RedtoolConfiguration {
    public static String programName = "redtool";
    public static String version = "1.0.0";
    public static String buildDate = "Thu, 21 Nov 2019 15:21:40 +0100";
    public static String repositoryId = "966";
}
