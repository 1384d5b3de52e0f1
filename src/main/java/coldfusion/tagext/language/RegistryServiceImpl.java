/*
 * Stores and reads registry entries through one of two backends chosen once in the constructor.
 * The first is Windows reg.exe commands, used when the native libraries load from the given path.
 * The second is the shared RegMgr, which is loaded from and stored to a file. set, get and delete
 * dispatch on _useNativeRegistry, while load, store and stop act only in RegMgr mode.
 * executeRegCommand captures reg.exe output on a reader thread.
 */
package coldfusion.tagext.language;

import coldfusion.ServiceBase;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;
import coldfusion.server.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class RegistryServiceImpl extends ServiceBase{
    private File _rfile;
    private File _configFile;
    private RegMgr _rm = null;
    private boolean _isDirtyBit = false;
    /**
     * This is the minimum delay in milliseconds, and load replaces it only with a larger
     * time_delay value.
     */
    private int _timeDelay = 60000;
    private boolean _useNativeRegistry = false;
    
    public boolean isCrossPlatform()
    {
    	return !_useNativeRegistry;
    }
    
    private boolean IsNativeRegistrySupportAvaible(String path)
    {
    	
		boolean rc = true;
	
    	try
	        {
	        	// A failure to load either library, including an UnsatisfiedLinkError, makes this
	        	// return false so the constructor falls back to RegMgr.
	        	System.load(path+File.separator+"cfregistry.dll");
	            System.load(path+File.separator+SystemInfo.getCFXNeoLibName());
	        }
	        catch(Throwable tLibraryProblem)
	        {
	        	rc = false;
	        }
    	return rc;
    }
    

    public RegistryServiceImpl(File rfile, File config, String path)
    {
    	String os = System.getProperty("os.name");
	    // On Windows with the native libraries, _useNativeRegistry is true and set/get go to reg.exe,
	    // leaving _rm, _rfile and _configFile null. Every other case uses RegMgr.
	    if (os.toUpperCase().startsWith("WINDOWS"))
	    {
		    if(IsNativeRegistrySupportAvaible(path))
		    	_useNativeRegistry = true;
		    else
		    {
			  _rfile = rfile;
			  _configFile = config;
			  _rm = RegMgr.getInstance();
			  _useNativeRegistry = false;
		    }
	    }
	    else
	    {
	    	  _rfile = rfile;
		      _configFile = config;
	    	  _rm = RegMgr.getInstance();
	    	  _useNativeRegistry = false;
	    }
    }

    @Override
    public void load()
        throws ServiceException
    {
    	if(!_useNativeRegistry)
    	{
	        try
	        {
	            // The config file is expected to hold a Vector whose first element is a ConfigMap;
	            // a missing or non-numeric time_delay, or any other failure, is ignored and the
	            // 60000 default stays.
	            Vector v = (Vector)deserialize(_configFile);
	            ConfigMap map = (ConfigMap)v.elementAt(0);
	            Object  obj = map.get("time_delay");
	            int t = Integer.parseInt(obj.toString());
	            if(t > 60000)
	                _timeDelay = t;
	        }
	        catch(Exception e) { }
	        _rm.load(_rfile);
    	}
    }

    @Override
    public void store()
        throws ServiceException
    {
    	if(!_useNativeRegistry)
	        _rm.store(_rfile);
    }

    @Override
    public void stop()
        throws ServiceException
    {
    	if(!_useNativeRegistry)
    		store();
    }

    public void set(String branch, String entry, String value, String type)
    {	
    	branch = escapeSlash(branch);
    	entry = escapeSlash(entry);
    	value = escapeSlash(value);
    	type = escapeSlash(type);
    	if(_useNativeRegistry)
    	{
    		// KEY creates the subkey branch\entry itself with no value, while other types add a
    		// value named entry under branch.
    		if("KEY".equalsIgnoreCase(type))
    		{
    			 String[] cmdArray = { "reg", "add", branch + "\\" + entry, "/f"};
    			 executeRegCommand(cmdArray);
    		}
    		else
    		{
	    		// STRING and DWORD map to REG_SZ and REG_DWORD, and any other type string is
	    		// passed to reg.exe as it is.
	    		if("STRING".equalsIgnoreCase(type)) 
		    		type = "REG_SZ";
		    	if("DWORD".equalsIgnoreCase(type)) 
		    		type = "REG_DWORD";
		    	String[] cmdArray = { "reg", "add", branch, "/v", entry, "/t", type, "/d", value, "/f"};
		    	executeRegCommand(cmdArray);
    		}
    	}
    	else
    		_rm.set(branch, entry, value, type);
    }
    
    private String escapeSlash(String v)
    {
    	
    	if(StringUtils.isNotBlank(v))
    	{
    		// A value ending in a backslash gets a second one, so C:\dir\ becomes C:\dir\\, while
    		// null and blank values pass through unchanged.
    		if(v.charAt(v.length()-1) == '\\')
    			v = v + "\\";
    	}
    	return v;
    }
    
    public String executeRegCommand(String[] cmdArray  ) {
    	 Process process;
    	try {
    		
    		String output;
			process = Runtime.getRuntime().exec(cmdArray);
			// Output is drained on a separate thread while waitFor blocks, and join makes sure all
			// of it is read before getOutput.
			RegCommandOutPutReader reader = new RegCommandOutPutReader (process.getInputStream ());
			 reader.start ();
			 process.waitFor ();
			 reader.join();
			 output = reader.getOutput();
			 if(StringUtils.isBlank(output))
	    		return null;
		    String parsed[] = output.trim().split(" ");
		    // For a query line such as MyValue REG_SZ hello the result is hello, while blank
		    // output or any exception gives null.
		    return parsed[parsed.length-1];
		} catch (Exception e) {
			return null;
		}   
    }
    
    static class RegCommandOutPutReader extends Thread
    {
       private InputStream is;
       private StringWriter stringWriter = new StringWriter();

       public RegCommandOutPutReader (InputStream is) {
          this.is = is;
       }

       @Override
       public void run() {
          try {
             int read;
             // Each byte is written as one char, and an IOException stops reading but keeps what
             // was collected.
             while((read = is.read ()) != -1) {
                 stringWriter.write(read);
             }
          } catch (IOException ioe) {}
       }

       public String getOutput() {
          return stringWriter.toString();
       }

    }
     
    
    public Object get(String branch, String entry, String type)
    {
    	if(_useNativeRegistry)
    	{
    		// The type argument is not used here, and the result is the string from
    		// executeRegCommand, which may be null.
    		String[] cmdArray = { "reg", "query", branch, "/v", entry};
    		return executeRegCommand(cmdArray);
    	}
    	else
    		return _rm.get(branch, entry, type);
    }

    /**
     * Goes through reg.exe when the native registry is used, otherwise through _rm.
     */
    public void delete(String branch, String entry)
        throws RegistryException
    {
        if(_useNativeRegistry)
        {
            String[] cmdArray = { "reg", "delete", branch, "/v", entry, "/f"};
            executeRegCommand(cmdArray);
            return;
        }
        try
        {
            _rm.delete(branch, entry);
        }
        catch(NodeNotFoundException e)
        {
            throw new RegistryException("Node Not Found");
        }
    }
}
