package coldfusion;

/**
 * Part of the stand-in instance home: built into its lib/cfusion.jar (never onto the tool's own
 * classpath). RegisterInstanceImpl loads this class from the jar and calls getMajor on a new
 * instance to learn the instance's version (matched against CFVersions, here CF2025).
 */
public class Version {
    public String getMajor() {
        return "2025";
    }
}
