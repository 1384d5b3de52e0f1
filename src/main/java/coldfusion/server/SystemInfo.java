/*
 * Reports platform facts and whether features are available, all as static checks. The static
 * block reads os.name and os.arch once, upper-cased, into flags that the is* accessors return. The
 * Is*Enabled probes and getCFXNeoLibName build on those flags, and getSystemStatus collects four
 * probes into a Hashtable keyed by feature name.
 */
package coldfusion.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;

public class SystemInfo
{
	  private static final String 	Java2DSVGSupportClass = "com.gp.java2d.ExGraphicsEnvironment";

	  private static final int 	SQlLinkPort = 20007;

	  private static final boolean isWindows;
	  private static final boolean isAIX;
	  private static final boolean isMac;
	  private static final boolean isSolaris;
	  private static final boolean isLinux;
	  private static final boolean isPPC;


	  static 
	  {
		  isWindows = System.getProperty("os.name").toUpperCase().startsWith("WINDOWS");
		  isAIX = System.getProperty("os.name").toUpperCase().startsWith("AIX");
		  // os.name is matched by prefix except for Mac, which matches anywhere in the name, so
		  // "Mac OS X" sets isMac.
		  isMac = (System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1);		
		  isSolaris = System.getProperty("os.name").toUpperCase().startsWith("SUNOS") ||
		  System.getProperty("os.name").toUpperCase().startsWith("SOLARIS");
		  isLinux = System.getProperty("os.name").toUpperCase().startsWith("LINUX");
		  isPPC = System.getProperty("os.arch").toUpperCase().indexOf("PPC") != -1;
	  }

	  public static boolean IsCFXEnabled()
	  {
		  boolean rc = true;

			  try
			  {
				  if(!isPPC) 
				  {
				  }  else {
				      rc = true;
				  }
			  } catch (Throwable tLibraryProblem)
			  {	
				  rc = false;
			  }
		
		  return rc;
	  }

	  /**
	   * Any "64" in os.arch counts, so "amd64" and "ppc64" are 64-bit while "x86" is not.
	   */
	  public static boolean Is64Bit()
	  {
		  boolean is64bit = false;
		  String osarch= System.getProperty("os.arch");
		  String osname= System.getProperty("os.name");
		  if( osarch.indexOf("64") !=-1)
		  {
			  is64bit= true;
		  }
		  
		  return is64bit;
	  }
	  public static boolean IsNativeRegistryEnabled()
	  {
		  boolean rc = true;

			  try
			  {
				  if(!isPPC) 
				  {
				  }  else {
				      rc = true;
				  }
			  } catch (Throwable tLibraryProblem)
			  {	
				  rc = false;
			  }

		
		  return rc;
	  }

	  public static boolean IsGraphEnabled()
	  {
		  boolean rc = false;

		 // Windows reports graphing as available without looking at the graphics environment.
		 if( isWindows() )
		 {
		 	return true;
		 }	

	      
			String env = System.getProperty("java.awt.graphicsenv");
	      
			// Elsewhere graphing is enabled only when java.awt.graphicsenv names this graphics
			// class and the class loads through the system class loader.
			if( env != null && env.equals(Java2DSVGSupportClass) )
			{
				Thread 		 currentThread = Thread.currentThread();
		        ClassLoader contextcl	   = currentThread.getContextClassLoader();
		        ClassLoader systemcl	   = ClassLoader.getSystemClassLoader();

				try {
					Class.forName(Java2DSVGSupportClass, true, systemcl);
					rc = true;
				} catch ( Exception e) {
					rc = false;
				}
			}

	      return rc;
	  }

	  public static boolean isLinux()
	  {
	  		return isLinux;
	  }

	  public static boolean isWindows()
	  {
	  		return isWindows;
	  }

	  public static boolean isAIX()
	  {
	  		return isAIX;            
	  }

	  public static boolean isMac()
	  {
	  	    return isMac;
	  }

	  public static boolean isPPC()
	  {
	  		return isPPC;
	  }

	  public static boolean isSolaris()
	  {
	  		return isSolaris;
	  }

	  /**
	   * Probes the server by opening a JDBC connection to the given host and port.
	   */
	  public static boolean IsSQLLinkEnabled(String sLinkServer,
												 String port)
	  {
		boolean rCode = true;
		
		Connection con 	= null;

		try 
		{
			Class.forName("macromedia.jdbc.MacromediaDriver");
			con = DriverManager.getConnection("jdbc:sequelink:odbcsocket://"+sLinkServer+":"+port+";serverDatasource=usme", "foo", "");

			con.isClosed();

		} 
		catch (SQLException sqle) 
		{
			int errorCode = sqle.getErrorCode();

			// Only this error code or a missing driver class gives false; a successful connection
			// and any other SQLException both count as enabled.
			if(errorCode == 2306)
			{
				rCode = false;
			}
		} 
		catch (ClassNotFoundException cnfe) 
		{
			rCode = false;
			
		}
		finally 
		{
			// The connection only tests reachability, so it is closed at once and close errors are
			// ignored.
			if (con != null) close(con);
		}

		return rCode;
	  }

	  public static boolean IsSQLLinkEnabled()
	  {
		  // Probes the local machine on a fixed port.
		  return IsSQLLinkEnabled("localhost", "20008");
	  }
	
	private static void close(Connection con) 
	{
		try 
		{
			con.close();
		} 
		catch (Exception e) 
		{
		}
	}


	  public static Hashtable getSystemStatus()
	  {
		  Hashtable results = new Hashtable();


		  // Values are autoboxed Booleans stored under each feature's name.
		  results.put("CFX", IsCFXEnabled() );
		  results.put("Graph", IsGraphEnabled());
		  results.put("NativeRegistry", IsNativeRegistryEnabled());
		  results.put("SQLLink", IsSQLLinkEnabled());

		  return results;
	  }
	  
	  public static String getCFXNeoLibName()
	  {
		  String arch = System.getProperty("os.arch");
		  String osname = System.getProperty("os.name");
		  
		  // Mac is tested before HP-UX and PowerPC Linux, where arch is matched against lowercase
		  // "ppc"; any other non-Windows system gets libCFXNeo.so.
		  if(!isWindows())
		  {
			  if(isMac())
			  {
				  return "libCFXNeo.jnilib";
			  }
			  else if(osname.indexOf("HP-UX")!= -1)
			  {
				  return "libCFXNeo.sl";
			  }
			  if(arch.indexOf("ppc")!= -1 && isLinux() )
			  {
				  return "libCFXNeo_ppclinux64.so";
			  }
			  else
			  {
				  return "libCFXNeo.so";
			  }
		  }	  
		  else
		  {
			  return "CFXNeo.dll";
		  }
	  }

	  private static String serverInfo;
}
