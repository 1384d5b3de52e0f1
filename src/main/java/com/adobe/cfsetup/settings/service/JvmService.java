/*
 * Reads and rewrites the JVM launch settings kept in a properties file, chiefly the
 * space-separated java.args value and java.home. The constructor loads the file once into
 * orderedProperties, and the getters parse java.args from that copy. getOption pulls out the heap,
 * metaspace and classpath values, getJVMArgument keeps the rest, and getJvmConfigMap returns both
 * under the public key constants. saveModifiedMap reads those same keys, rebuilds java.args and
 * writes every property to jvmFile, so a map taken from getJvmConfigMap can be edited and passed
 * back. setCFClassPath instead reloads a given file path and replaces only the classpath option.
 */
package com.adobe.cfsetup.settings.service;

import coldfusion.util.OrderedProperties;

import com.adobe.cfsetup.constants.Messages;
import com.adobe.cfsetup.exception.CFSetupException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmService {
    private static final Logger logger = LoggerFactory.getLogger(JvmService.class);

    /**
     * Loaded once in the constructor and shared by all the readers and by saveModifiedMap; if that
     * load throws, the error is only logged and this stays unset.
     */
    private OrderedProperties orderedProperties;

    private final File jvmFile;

    /**
     * Keys of the map built by getJvmConfigMap and read by saveModifiedMap; the first three also
     * form the option names -Xms, -Xmx and -XX:MaxMetaspaceSize.
     */
    public static final String MIN_HEAP_SIZE="Xms";
	public static final String MAX_HEAP_SIZE="Xmx";
	public static final String MAX_METASPACE_SIZE="MaxMetaspaceSize";
	public static final String JAVA_ARGS="jvmArgs";
	public static final String CLASSPATH="classpath";
	public static final String JDK_PATH="jdkPath";

    public JvmService(File jvmFile) {
    	this.jvmFile = jvmFile;
        try {
            this.orderedProperties = getJVMConfig(jvmFile.getAbsolutePath());
        } catch (IOException e) {
            logger.error("Error initializing JvmService", e);
        }
    }

    public String getJavaArgsList(String jvmConfig, List args) throws FileNotFoundException, IOException {
		return getJavaArgsList(jvmConfig, args, true);
	}

	/**
	 * Copies each space-separated java.args token into args and returns the classpath value, or
	 * null if none is found. The substring at 23 skips the 22-character option name and its '=',
	 * so -Dcoldfusion.classPath=a,b returns a,b; if several tokens match, the last one wins. With
	 * removeClasspath false, the classpath token stays in args.
	 */
	public String getJavaArgsList(String jvmConfig, List args, boolean removeClasspath) throws FileNotFoundException, IOException {
		String obj = getJavaArgs();
		StringTokenizer tok = new StringTokenizer(obj, " ");
		String retString = null;
		while (tok.hasMoreTokens()) {
			String str = tok.nextToken();
			//-Dcoldfusion.classPath should be ignored.
			if (removeClasspath && str.startsWith("-Dcoldfusion.classPath"))
				retString = str.substring(23, str.length());
			else {
				StringTokenizer stok = new StringTokenizer(str, " ");
				while (stok.hasMoreTokens())
					args.add(stok.nextToken());
			}
		}
		return retString;
	}

	/**
	 * Splits the classpath on commas, trims each entry and quotes any entry that has a space but
	 * no double quote. For example, -Dcoldfusion.classPath=a, my lib gives a,"my lib"; empty input
	 * gives an empty string.
	 */
	public String quoteCFClassPath(String cfcp) {
		StringBuffer newCP = new StringBuffer(100);
		//If the string starts with -Dcoldfusion.classPath then get the value of the classpath
		//following the first occurrence of an =
		if(cfcp.startsWith("-Dcoldfusion.classPath"))
			cfcp=cfcp.substring(cfcp.indexOf('=')+1,cfcp.length());

		StringTokenizer tok = new StringTokenizer(cfcp,",");
		while(tok.hasMoreElements())
		{
			String str = tok.nextToken();
			str = str.trim();
			if((str.indexOf(' ')!=-1) && (str.indexOf("\"")==-1) && (str.lastIndexOf("\"")==-1))
				str = "\"" + str + "\"";

			newCP.append(str);
			newCP.append(",");
		}

		if(newCP.length() > 0 && newCP.charAt(newCP.length() - 1) == ',')
			newCP.deleteCharAt(newCP.length()-1);

		return newCP.toString();
	}

    private String getJavaArgs() {
		return (String) this.orderedProperties.get("java.args");
	}

    /**
     * The heap and metaspace keys are always present, as empty strings when the option is absent,
     * and jvmArgs is always present; classpath and jdkPath appear only when found.
     */
    public Map<String, String> getJvmConfigMap() throws IOException {

        Map<String, String> map = new HashMap<>();
        Optional<String> minJVMHeapSize = getOption("-" + MIN_HEAP_SIZE);
        Optional<String> maxJVMHeapSize = getOption("-" + MAX_HEAP_SIZE);
        Optional<String> maxMetaspaceSize = getOption("-XX:" + MAX_METASPACE_SIZE);
        String jvmArguments = getJVMArgument(String.valueOf(this.orderedProperties.get("java.args")));
        Optional<String> classPath = getOption("-Dcoldfusion.classPath");
        Optional<Object> jdkPath = Optional.ofNullable(this.orderedProperties.get("java.home"));

        map.put(MIN_HEAP_SIZE, "");
        map.put(MAX_HEAP_SIZE, "");
        map.put(MAX_METASPACE_SIZE, "");

        minJVMHeapSize.ifPresent(minHeapSize -> map.put(MIN_HEAP_SIZE,minHeapSize));
        maxJVMHeapSize.ifPresent(maxHeapSize -> map.put(MAX_HEAP_SIZE,  maxHeapSize ));
        maxMetaspaceSize.ifPresent(maxMetaspace-> map.put(MAX_METASPACE_SIZE, maxMetaspace));

        map.put(JAVA_ARGS,jvmArguments);
        classPath.ifPresent(cp ->map.put(CLASSPATH, cp));
        jdkPath.ifPresent(jdk->map.put(JDK_PATH, (String)jdk ));

        return Collections.unmodifiableMap(map);
    }

    /**
     * Drops the four options that getOption extracts, so their values are not listed twice. Blank
     * tokens left by repeated spaces are filtered out, so -server  -Xms512m -Dx=1 gives -server
     * -Dx=1.
     */
    private String getJVMArgument(String javaArgs) {

        List<String> jvmArgumnets = Arrays.stream(javaArgs.split(" ")).filter(StringUtils::isNotBlank)
                .filter(s -> !s.startsWith("-" + MIN_HEAP_SIZE)
                    && !s.startsWith("-" + MAX_HEAP_SIZE)
                    && !s.startsWith("-XX:" + MAX_METASPACE_SIZE)
                    && !s.startsWith("-Dcoldfusion.classPath"))
                .collect(Collectors.toList());

        return StringUtils.join(jvmArgumnets," ");
    }

    /**
     * Takes the first place where option appears in java.args, up to the next space. Heap options
     * return what follows the name: -Xmx1024m gives 1024m, and a bare -Xmx gives empty. The other
     * two return what follows '=': -XX:MaxMetaspaceSize=256m gives 256m, and with no '=' the
     * result is empty.
     */
    private Optional<String> getOption(String option) {
        String javaArgs = getJavaArgs();
        int index = javaArgs.indexOf(option);
        if (index < 0) {
            return Optional.empty();
        }
        int separator = javaArgs.indexOf(" ", index);
        String arg = javaArgs.substring(index, (separator < 0) ? javaArgs.length() : separator).trim();
        switch (option) {
            case "-" + MIN_HEAP_SIZE :
            case "-" + MAX_HEAP_SIZE :
                return (arg.length() > option.length()) ? Optional.of(arg.substring(option.length())) : Optional.empty();
            case "-XX:" + MAX_METASPACE_SIZE :
            case "-Dcoldfusion.classPath":
                if (StringUtils.isNotBlank(arg)) {
                    String key_value[] = arg.split("=");
                    if (key_value.length > 1){
                        key_value[0] = "";
                        return Optional.ofNullable(StringUtils.join(key_value));
                    }
                }
                break;
        }
        return Optional.empty();
    }

    /**
     * The stream is closed in finally even when loading throws; an error from closing is ignored.
     */
    private OrderedProperties getJVMConfig(String jvmConfig) throws IOException
	{
		FileInputStream fis = null;
		try{
			OrderedProperties props = new OrderedProperties();
			fis = new FileInputStream(jvmConfig);
			props.load(fis);
			return props;
		}finally{
			if (fis != null){
				try {
					fis.close();
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	* Updates the JVM config file's classpath definition with the new classpath
	* that is passed in.
	* @param classPath the new classpath
	* @exception FileNotFoundException, IOException
	* */
	public void setCFClassPath(String classPath, String jvmConfig)
		throws FileNotFoundException, IOException {

		// getJavaArgsList leaves out the existing classpath token, so the new one replaces it and
		// ends the rebuilt value.
		ArrayList args = new ArrayList();
		getJavaArgsList(jvmConfig, args);

		StringBuffer buf = new StringBuffer(100);
		Iterator itr = args.iterator();
		while (itr.hasNext()) {
			Object obj = itr.next();
			buf.append(obj);
			buf.append(" ");
		}
		buf.append("-Dcoldfusion.classPath=");
		buf.append(classPath);

		// Read again from jvmConfig, so this instance's cached orderedProperties is not changed by
		// this call.
		OrderedProperties props = getJVMConfig(jvmConfig);
		props.setProperty("java.args", buf.toString());

		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(jvmConfig);
			props.store(fos);
			fos.close();
		}finally{
			if (fos != null){
				fos.close();
			}
		}
	}

	/**
	 * Rebuilds java.args from scratch: -server, then the non-blank heap and metaspace sizes, then
	 * jvmArgs, then the classpath. For Xms 512m, Xmx 1g and jvmArgs -server -Dx=1 this gives
	 * -server -Xms512m -Xmx1g  -Dx=1; getJVMArgument drops the doubled space on the next read.
	 */
	public void saveModifiedMap(Map<String, Object> jvmSettings) {

		String javaArgs = "-server";
		if (jvmSettings.containsKey("Xms") && StringUtils.isNoneBlank((String)jvmSettings.get("Xms")))
			javaArgs = javaArgs + " -Xms" + jvmSettings.get("Xms");
		if (jvmSettings.containsKey("Xmx") && StringUtils.isNoneBlank((String)jvmSettings.get("Xmx")))
			javaArgs = javaArgs + " -Xmx" + jvmSettings.get("Xmx") + " ";
		if (jvmSettings.containsKey("MaxMetaspaceSize") && StringUtils.isNoneBlank((String)jvmSettings.get("MaxMetaspaceSize")))
			javaArgs = javaArgs + " -XX:MaxMetaspaceSize=" + jvmSettings.get("MaxMetaspaceSize") + " ";

		// A missing jvmArgs entry is written as the text "null".
		javaArgs = javaArgs + (javaArgs.endsWith(" ") ? "" : " ") + String.valueOf(jvmSettings.get("jvmArgs")).replace("-server", "");
		if (jvmSettings.get("classpath") != null)
			javaArgs = javaArgs + " -Dcoldfusion.classPath=" + jvmSettings.get("classpath");

		this.orderedProperties.setProperty("java.args", javaArgs);
		if (jvmSettings.get("jdkPath") != null)
			this.orderedProperties.setProperty("java.home", String.valueOf(jvmSettings.get("jdkPath")));
		// A FileNotFoundException is rethrown as CFSetupException carrying the localized
		// errorWhileSavingFile message.
		try {
			OutputStream output = new FileOutputStream(jvmFile);
			this.orderedProperties.store(output);
		} catch (FileNotFoundException e) {
			logger.error("Error while saving file", e);
			throw new CFSetupException(Messages.getString("errorWhileSavingFile"),e);
		}
	}
}
