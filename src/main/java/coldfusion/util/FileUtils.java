/*
 * Changes file permissions and attributes by running operating-system commands: chmod on
 * non-Windows systems and attrib on Windows. Both commands go through the private exec helper,
 * except chmod on AIX, and run inside privileged blocks. setFileAttributes sends a bare READONLY
 * request to File.setReadOnly and everything else to setWindowsFileAttribs, which turns keywords
 * into attrib switches.
 */
package coldfusion.util;

import coldfusion.server.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

public class FileUtils
{
    public static boolean setUnixModes( String path, int modeString )
        throws IOException
    {
        if (SystemInfo.isWindows())
            return false;

        // The int mode is passed as its decimal digits, so 644 reaches chmod as the text "644",
        // which chmod reads as an octal permission mode.
        if ( String.valueOf(modeString).trim().length() == 0 )
            return false;

        if ( path == null || path.trim().length() == 0  )
            return false;

        final String[] execArg = new String[3];
        String fileMode = String.valueOf(modeString);
        execArg[0] = "chmod";
        execArg[1] = fileMode;
        execArg[2] = path;
        try
        {
            // doPrivileged lets the process launch run with this class's own permissions rather
            // than those of every caller on the stack.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws IOException {
                    // On AIX the command runs with an empty environment array, so it gets no
                    // environment variables, and it is not waited for; elsewhere exec waits for
                    // chmod to exit.
                    if (SystemInfo.isAIX()){
                        return Runtime.getRuntime().exec(execArg, new String[0]);
                    } else {
                        return FileUtils.exec(execArg, true);
                    }
                }
            });
        }
        catch (java.security.PrivilegedActionException ex)
        {
            // run only declares IOException, so any checked exception unwrapped here is cast back
            // to IOException.
            Exception e = ex.getException();
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            else
                throw (IOException)e;
        }
        // True only means the command was issued; chmod's exit status is never checked.
        return true;
    }

    /**
     * Returns null when the process cannot be started; with wait set it blocks until exit, and an
     * interrupt returns the process even if it is still running.
     */
    private static Process exec( String[] command, boolean wait )
    {
        Process p;
        try {
            p = Runtime.getRuntime().exec( command );
        }
        catch (IOException e) {
            return null;
        }
        if (wait) {
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        return p;
    }

    /**
     * API to set attributes of a file
     * @param file File object whose attributes need to be set.
     * @param attributes Attributes like "READONLY", "HIDDEN", "ARCHIVE" or "NORMAL"
     * @return false if no attributes were given, true otherwise.
     */
    public static boolean setFileAttributes( File file, final String attributes )
        throws IOException
    {
        if (attributes == null)
            return false;

        // Only an exact match after trimming and ignoring case takes this path, so " readonly "
        // calls setReadOnly on any system, while "READONLY,HIDDEN" goes to attrib.
        if (attributes.trim().toUpperCase().equals("READONLY"))
        {
            file.setReadOnly();
        }
        else
        {
            try
            {
                setWindowsFileAttribs( file.getAbsolutePath(), attributes );
            }
            catch (IOException e)
            {
                throw new IOException( e );
            }
        }

        // Also true on non-Windows systems, where setWindowsFileAttribs returns without doing
        // anything.
        return true;
    }

    /** Applies the attributes with the Windows attrib command; does nothing on other systems. */
    protected static void setWindowsFileAttribs(final String path, final String attribString) throws IOException
    {
        if( !SystemInfo.isWindows() )
            return;

        if( attribString == null || attribString.trim().length() == 0 )
            return;

        if( path == null || path.trim().length() == 0)
            return;

        List<String> cmdList = new ArrayList<String>();

        cmdList.add( "attrib" );

        // Substring tests mean READONLY takes precedence over NORMAL for the R flag, and the same
        // order holds for H and A.
        if( attribString.toUpperCase().indexOf( "READONLY" ) > -1 )
        {
            cmdList.add("+R");
        }
        else if( attribString.toUpperCase().indexOf( "NORMAL" ) > -1 )
            {
                cmdList.add("-R");
            }

        if( attribString.toUpperCase().indexOf( "HIDDEN" ) > -1 )
        {
            cmdList.add("+H");
        }
        else if( attribString.toUpperCase().indexOf( "NORMAL" ) > -1 )
        {
            cmdList.add("-H");
        }

        if( attribString.toUpperCase().indexOf( "NORMAL" ) > -1 )
        {
            //Normal attribute means just change -A, -R, -H, -S to default values depending on what was specified, so we dont have to specify +/- here
            cmdList.add("-S");
        }

        if( attribString.toUpperCase().indexOf( "ARCHIVE" ) > -1 )
        {
            cmdList.add("+A");
        }
        else if( attribString.toUpperCase().indexOf( "NORMAL" ) > -1 )
        {
            cmdList.add("-A");
        }

        // If any switch was added, every flag left unnamed is cleared: "HIDDEN" yields attrib +H
        // -A -R -S path.
        if( cmdList.size() > 1 )
        {
            if( ! cmdList.contains( "+A" ) && ! cmdList.contains( "-A" ) )
                cmdList.add( "-A" );

            if( ! cmdList.contains( "+R" ) && ! cmdList.contains( "-R" ) )
                cmdList.add( "-R" );

            if( ! cmdList.contains( "+H" ) && ! cmdList.contains( "-H" ) )
                cmdList.add( "-H" );

            if( ! cmdList.contains( "+S" ) && ! cmdList.contains( "-S" ) )
                cmdList.add( "-S" );
        }

        if( cmdList.size() == 1 && attribString.length() >= 1 )
        {
        }

        // With no recognised keyword, the command is only attrib followed by the path.
        cmdList.add( path );
        final String[] execArg = cmdList.toArray(new String[cmdList.size()] );

        try
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        // The process returned by exec, and its exit status, are discarded.
                        return FileUtils.exec(execArg , true);
                    }
            });
        }
        catch (java.security.PrivilegedActionException ex)
        {
            Exception e = ex.getException();
            if (e instanceof RuntimeException)
                throw (RuntimeException)e;
            else
                throw (IOException)e;
        }
    }
}
