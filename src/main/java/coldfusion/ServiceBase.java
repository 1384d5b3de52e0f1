/*
 * Supplies default behaviour for services: start runs load, which subclasses override, and every
 * config-map change notification calls store. Config objects are written to and read from WDDX
 * files through synchronized, privileged helpers that keep a .bak copy beside each file and fall
 * back to it when a write, or the read of a neo- file, fails. A timestamp recorded after each
 * write lets filesModified ignore the service's own writes and reload only for newer files.
 * Service listeners and watched files are kept in lists created on first use.
 */
package coldfusion;

import coldfusion.server.ConfigMap;
import coldfusion.server.ParsingConfigFileException;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceListener;
import coldfusion.server.ServiceMetaData;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.WritingConfigFileException;
import coldfusion.util.FileLock;
import coldfusion.util.IOUtils;
import coldfusion.wddx.WddxDeserializationException;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Type: class ServiceBase Purpose: Base service implementation
 */
public abstract class ServiceBase implements Service, ConfigMapListener {
	private Logger logger = LoggerFactory.getLogger(getClass());

	protected Map rb;

	/**
	 * Modification time of the config file as of the last write by doSerialize, zero until then;
	 * filesModified reloads only for files newer than this.
	 */
	private long lastmodified;

	protected boolean enableWatch;

	private List watchFileList;
	protected List serviceListners;

	/**
	 * Read once when the class loads; Boolean.parseBoolean accepts only "true" ignoring case, so
	 * any other or missing value leaves it false.
	 */
	protected static final boolean isFiddleEnabled = Boolean.parseBoolean(System
			.getProperty("coldfusion.fiddle.enable", "false"));

	/**
	 * Start service
	 */
	public void start() throws ServiceException {
		// A load failure is printed here and not rethrown, so start completes even when the
		// configuration could not be read.
		try {
			load();
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop service
	 */
	public void stop() throws ServiceException {
		// DO NOTHING
	}

	/**
	 * Restart service
	 */
	public void restart() throws ServiceException {
		// With the default no-op stop, a restart only reruns load through start.
		stop();
		start();
	}

	/**
	 * Status of the service defaults to started
	 * 
	 * @return status code
	 */
	public int getStatus() {
		// Reported whether or not start or stop has been called.
		return STARTED;
	}

	/**
	 * Load service configuration; does nothing by default
	 */
	public void load() throws ServiceException {
		// DO NOTHING
	}

	/**
	 * Store service configuration; does nothing by default
	 */
	public void store() throws ServiceException {
		// DO NOTHING
	}

	/**
	 * XML File to Object
	 */
	public final Object deserialize(final File path) {
		// The read runs with this class's own permissions, so callers higher on the stack need no
		// file access rights of their own.
		return AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return doDeserialize(path);
			}
		});
	}

	/**
	 * Parses one WDDX file; the reader is closed however the parse ends.
	 */
	private Object readWddx(File file) throws Exception {
		try (FileReader reader = new FileReader(file)) {
			return new WddxDeserializer().deserialize(new InputSource(reader));
		}
	}

	/**
	 * Deserialize a Java Object from a WDDX XML file.
	 * 
	 * @param file
	 *            serialized in WDDX format.
	 */
	private synchronized Object doDeserialize(final File file) {
		// checkLock returns false, so the FileLock is built but never obtained or released.
		boolean doLock = checkLock();
		FileLock lock = new FileLock(file.getParent(), file.getName());

		try {
			if (doLock)
				lock.obtain();
			return readWddx(file); // might throw an exception
		} catch (Exception ex) {
			// Only files whose names start with neo- get the backup fallback; any other parse
			// failure is rethrown at once.
			String name = file.getName();

			if (!name.startsWith("neo-")) {
				throw new ParsingConfigFileException(file.getAbsolutePath(), ex);
			}

			File path = file.getParentFile();
			// The backup name swaps the last .xml for .bak, e.g. neo-runtime.xml becomes
			// neo-runtime.bak.
			int index = name.lastIndexOf(".xml");
			name = name.substring(0, index) + ".bak";
			File backup = new File(path, name);

			// A missing or empty backup cannot replace the file, so the original parse error is
			// reported.
			if ((!backup.exists()) || (backup.length() <= 0L)) {
				throw new ParsingConfigFileException(file.getAbsolutePath(), ex);
			}

			// The damaged file is deleted and the backup renamed into its place, so a successful
			// rename leaves no .bak until the next write copies one.
			file.delete();
			backup.renameTo(file);

			if (logger != null)
				logger.error(ex.getMessage(), ex);
			else
				ex.printStackTrace();
			try {
				// A second failure, now on the restored backup, ends the fallback with a
				// ParsingConfigFileException.
				return readWddx(file); // might throw an exception
			} catch (Exception e) {
				throw new ParsingConfigFileException(file.getAbsolutePath(), e);
			}
		} finally {
			if (doLock)
				lock.release();
		}
	}

	/**
	 * Whether config files are locked while read or written; currently never.
	 */
	private boolean checkLock() {
		return false;
	}

	/*
	 * Serialize an Object into a WDDX structure
	 */
	public final String serialize(Object obj) {
		// Any serializer error, checked or not, surfaces as an unchecked ServiceRuntimeException.
		try {
			WddxSerializer ws = new WddxSerializer();
			StringWriter sw = new StringWriter();
			ws.serialize(obj, sw);
			return sw.toString();
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/*
	 * Write object to a file
	 */
	public final void serialize(final Object obj, final File file) {
		// Like deserialize, the write runs with this class's own permissions; the action's result
		// is always null.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				doSerialize(obj, file);
				return null;
			}
		});
	}

	private synchronized void doSerialize(Object obj, File file) {
		FileWriter fwriter = null;

		try {
			// The canonical form makes the parent directory and name taken below refer to the real
			// file even for a relative path.
			file = file.getCanonicalFile();
		} catch (IOException ex) {
			throw new ServiceRuntimeException(ex);
		}

		File path = file.getParentFile();
		String name = file.getName();
		boolean doLock = checkLock();
		FileLock lock = new FileLock(file.getParent(), name);

		// neo-security.xml is never written while fiddle mode is enabled
		if ((true == isFiddleEnabled) && (name.equals("neo-security.xml"))) {
			return;
		}

		try {
			if (doLock)
				lock.obtain();
			// Before overwriting, a non-empty current file is copied to its .bak sibling so a
			// failed write can be undone and doDeserialize has a fallback.
			int index = name.lastIndexOf(".xml");
			String backupfilename = name.substring(0, index) + ".bak";
			File backup = new File(path, backupfilename);
			if (file.length() > 0L) {
				IOUtils.copyFile(file, backup);
			}
			BufferedWriter out = null;
			try {
				// Opening with false truncates the file, so from here the old content survives
				// only in the backup.
				fwriter = new FileWriter(file, false);
				out = new BufferedWriter(fwriter);
				String data = serialize(obj);
				// Empty serializer output counts as a failure so it never replaces a valid file;
				// the throw lands in the catch below.
				if ((data == null) || (data.length() == 0)) {
					throw new WritingConfigFileException(file.getAbsolutePath());
				}

				out.write(data);
				out.flush();
			} catch (Throwable ex) {
				// Restores the previous content when a backup with data exists, and records the
				// backup's time as the last write.
				if (backup.length() > 0L) {
					IOUtils.copyFile(backup, file);
				}
				this.lastmodified = backup.lastModified();
				throw new ServiceRuntimeException(ex);
			} finally {
				if (out != null) {
					out.close();
					// Records the file's time after the write so filesModified does not treat this
					// service's own write as an outside change: a file time of 1500 recorded as
					// 1500 is not greater and triggers no reload. This also runs after the catch
					// once the writer was opened, so the file's time then replaces the backup's.
					this.lastmodified = file.lastModified();
				}
				if (fwriter != null)
					fwriter.close();
			}
		} catch (IOException e) {
			throw new ServiceRuntimeException(e);
		} finally {
			if (doLock) {
				lock.release();
			}
		}
	}

	/**
	 * Get logger name default is coldfusion.server
	 * 
	 * @return name of logger service is writes to
	 */
	protected String getLoggerName() {
		return "coldfusion.server";
	};

	/**
	 * Logs at info level, printing to standard output when no logger is set; always returns true.
	 */
	protected final boolean info(String msg) {
		if (logger != null)
			logger.info(msg);
		else
			System.out.println(msg);
		return true;
	}

	/**
	 * Parses WDDX from the given stream without the privileged block, synchronization or backup
	 * fallback of the file overload; parse errors propagate as thrown.
	 */
	public Object deserialize(InputStream is)
			throws WddxDeserializationException,
			ParserConfigurationException, SAXException, IOException {
		WddxDeserializer deserializer = new WddxDeserializer();
		InputSource source = new InputSource(is);
		return deserializer.deserialize(source);
	}

	/**
	 * Logs at warn level, printing to standard output when no logger is set; always returns true.
	 */
	protected final boolean warning(String msg) {
		if (logger != null)
			logger.warn(msg);
		else
			System.out.println(msg);
		return true;
	}

	/**
	 * With a logger the message is dropped unless debug is enabled; without one it is always
	 * printed; returns true either way.
	 */
	protected final boolean debug(String msg) {
		if (logger != null) {
			if (logger.isDebugEnabled())
				logger.debug(msg);
		} else
			System.out.println(msg);
		return true;
	}

	/**
	 * Every change notification, whatever its arguments, persists the whole configuration through
	 * store; the checked ServiceException is wrapped because these listener methods declare none.
	 */
	public void mapModified() {
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public void mapModified(ConfigMap map, Object key) {
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public void mapModified(ConfigMap map, Object key, Object value) {
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Only the map's values are initialised, each with this service and the given name; every
	 * value must be a ConfigMap or the cast fails.
	 */
	protected void initMap(ConfigMap map, String name) {
		Iterator i = map.values().iterator();

		while (i.hasNext()) {
			ConfigMap m = (ConfigMap) i.next();
			m.init(this, name);
		}
	}

	/**
	 * Created empty on the first call and the same map returned afterwards, so entries callers add
	 * are kept.
	 */
	public Map getResourceBundle() {
		if (rb == null)
			rb = new HashMap();
		return rb;
	}

	/**
	 * retrieve meta data of the service
	 * 
	 * @return service meta data
	 */
	public ServiceMetaData getMetaData() {
		// A new metadata object each call; it reports no properties.
		return new ServiceBaseMetaData();
	}

	/**
	 * Property get accessor. Not supported by default
	 * 
	 * @param name
	 *            property name
	 * 
	 * @return property value
	 */
	public Object getProperty(String name) {
		return null;
	}

	/**
	 * Property set accessor. Not supported by default
	 * 
	 * @param name
	 *            property name
	 */
	public void setProperty(String name, Object value) {
	}

	/**
	 * Service meta data provides generic access to configuration values for
	 * services. This default implementation exposes no properties
	 */
	public class ServiceBaseMetaData implements ServiceMetaData {
		public int getPropertyCount() {
			return 0;
		}

		public String getPropertyLabel(int i) {
			return null;
		}

		public String getPropertyType(int i) {
			return null;
		}

		public boolean exists(String name) {
			return false;
		}
	}

	public long getLastModified() {
		return this.lastmodified;
	}

	public void setEnableWatch(boolean enableWatch) {
		this.enableWatch = enableWatch;
	}

	/**
	 * Files are matched later by name only, so a same-named file in another directory also counts
	 * as watched.
	 */
	public void setWatchFile(File file) {
		if (this.watchFileList == null)
			this.watchFileList = new ArrayList();
		this.watchFileList.add(file);
	}

	// File Listener
	public void filesModified(List l) {
		// load runs once for each listed file whose time is after the last recorded write, e.g.
		// with the last write at 1000, files at 900 and 1500 cause one reload; load errors are
		// logged and the remaining files are still checked.
		Iterator itr = l.iterator();
		while (itr.hasNext()) {
			File modifiedFile = (File) itr.next();
			if (modifiedFile.lastModified() > getLastModified()) {
				// Reload Service
				if (logger != null)
					logger.info(modifiedFile.getName()
							+ "  has been modified . Reloading the service"
							+ " "
							+ this);
				try {
					load();
				} catch (ServiceException e) {
					if (logger != null)
						logger.error(e.getMessage(), e);
				}
				;
			}
		}
	}

	// FileListener
	public boolean isInterested(File modifiedFile) {
		boolean condition = false;
		// Needs at least one setWatchFile call beforehand, since the list is only created there;
		// names are compared ignoring case and the loop stops at the first match, so NEO-X.XML
		// matches a watched neo-x.xml.
		Iterator itr = watchFileList.iterator();
		while (itr.hasNext()) {
			condition = modifiedFile.getName().equalsIgnoreCase(
					((File) itr.next()).getName());
			if (condition)
				break;
		}
		return condition;
	}

	public void addServiceListener(ServiceListener listener) {
		// Duplicates are not checked, so a listener added twice is notified twice.
		if (serviceListners == null) {
			serviceListners = new ArrayList();
		}
		serviceListners.add(listener);
	}

	public void removeServiceListener(ServiceListener listener) {
		if (serviceListners != null) {
			// Removes a single registration of the listener; nothing happens if none was ever
			// added.
			serviceListners.remove(listener);
		}
	}

	protected void notifyServiceListeners() {
		if (serviceListners == null)
			return;

		// Listeners are called in registration order on the caller's thread; an exception from one
		// stops the rest.
		for (int i = 0; i < serviceListners.size(); i++) {
			ServiceListener listener = (ServiceListener) serviceListners.get(i);
			listener.serviceModified();
		}
	}
}
