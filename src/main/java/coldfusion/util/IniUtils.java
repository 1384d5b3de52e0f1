/*
 * Reads an INI-style text file into sections with case-insensitive names and looks up property
 * values by section and key. getProfileString calls init, which checks the parent directory, can
 * create an empty file, and passes the file to load. load skips to the first [name] header and
 * then calls loadSection for each header; loadSection buffers the body lines and parses them into
 * an OrderedSection. Each OrderedSection keeps its keys in first-seen order, with their spelling
 * as written, their values and the lines before them, so write can print them back.
 */
package coldfusion.util;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ExpressionException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class IniUtils implements Serializable{
	private static final long serialVersionUID = 1L;
	private String _filename;
	/**
	 * Sections in the order first met; loadSection updates this list together with
	 * _sectionsByName, which maps each lower-cased name to the same object.
	 */
	private ArrayList<IniUtils.OrderedSection> _sections = new ArrayList();
	private Hashtable<String, OrderedSection> _sectionsByName = new Hashtable(); 


	/**
	 * Holds the lines before the first section header, under that section's lower-cased name.
	 */
	private Hashtable<String, String> _comment_blocks = new Hashtable();

	private static final String WHITESPACE = " \t\n\r\f";

	/**
	 * Appended after every buffered line so stored comment blocks keep their line breaks; _sep_len
	 * lets the parsers add up buffer length as they go.
	 */
	private String _sep = System.getProperty("line.separator");

	private int _sep_len = this._sep.length();

	/**
	 * Static, so one table of FileLock counters is shared by every instance.
	 */
	private static Hashtable<String, FileLock> _openFiles = new Hashtable();

	/**
	 * Charset name used for reading; null means the platform default until load records the name
	 * actually in use.
	 */
	private String encoding = null;
	
	public IniUtils(String filename) throws IniUtils.IniFileException, IniUtils.InvalidIniSectionNameException, IniUtils.InvalidIniPropertyException
	{
		this._filename = filename;
	}


	public IniUtils(String filename, String encoding)
	{
		this(filename);
		// A null or empty name means the platform default.
		if (encoding != null && encoding.length() > 0)
			this.encoding = encoding;
	}

	/**
	 * Reloads the file on every call, then finds the section ignoring case. A missing section
	 * throws InvalidIniSectionNameException; a missing key throws InvalidIniPropertyException from
	 * getValue.
	 */
	public String getProfileString(String section, String property)
	throws IniUtils.InvalidIniSectionNameException, IniUtils.InvalidIniPropertyException
{
		init(false);
		OrderedSection sect = this._sectionsByName.get(section.toLowerCase());

		if (sect == null)
		{
			throw new IniUtils.InvalidIniSectionNameException(this._filename, section);
		}
		return sect.getValue(property);
}
/**
 * With createFlag true an empty file is made when none exists; with false a missing file fails in
 * load with InvalidIniPathException.
 */
private void init(boolean createFlag)
{
	try
	{
		File ini = new File(this._filename);

		File parent = ini.getParentFile();

		// Rejects a path whose parent is not an existing directory before any read; a bare
		// filename has no parent and skips this check.
		if ((parent != null) && (!parent.isDirectory()))
		{
			throw new IniUtils.InvalidIniPathException(this._filename);
		}
		if ((!ini.exists()) && (createFlag))
		{
			ini.createNewFile();
		}
		load(ini);
	} catch (FileNotFoundException ex) {
		throw new IniUtils.InvalidIniPathException(this._filename);
	}
	catch (IOException ex)
	{
		throw new IniUtils.IniFileException(this._filename, ex);
	}
}

/**
 * Lines before the first header are buffered as a comment block. From the first header on,
 * loadSection consumes each body and returns the next header or null, so the inner loop walks
 * every later section and the method returns at end of file.
 */
private void load(File file)
{
	BufferedReader reader = null;
	try {
		BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));


		InputStreamReader streamReader = (this.encoding != null) ? new InputStreamReader(stream, this.encoding) : new InputStreamReader(stream);
		reader = new BufferedReader(streamReader);
		// Records the charset in use, the platform default when none was given.
		this.encoding = streamReader.getEncoding();

		String line = null;
		StringBuffer buffer = new StringBuffer(100);
		int comment_length = 0;
		String sectionName = null;

		while ((line = reader.readLine()) != null)
		{
			String comment = null;

			int len = line.length();
			int start = 0;
			// For the header "[db]" the trimmed length is 4, so end is 3 and the name taken below
			// is db.
			int end = line.trim().length() - 1;

			if (!isStartOfSection(line))
			{
				buffer.append(new StringBuilder().append(line).append(this._sep).toString());
				comment_length += len + this._sep_len;
			}
			else
			{
				if (comment_length != 0)
				{
					buffer.setLength(comment_length);
					comment = buffer.toString();
				}

				sectionName = line.substring(start + 1, end);
				if ((sectionName == null) || (sectionName.length() == 0)) {
					throw new IniUtils.InvalidIniSectionNameException(this._filename, sectionName);
				}
				if ((comment_length != 0) && (sectionName != null))
				{
					this._comment_blocks.put(sectionName.toLowerCase(), comment);
					comment = null;
					comment_length = 0;
				}

				// Cleared so the next block starts empty.
				buffer.setLength(0);

				String lineAfterSection = loadSection(sectionName, reader);

				// Each returned header starts the next section; its name is the text between the
				// first '[' and the first ']'.
				while (isStartOfSection(lineAfterSection))
				{
					int o = lineAfterSection.indexOf('[') + 1;
					int c = lineAfterSection.indexOf(']');
					sectionName = lineAfterSection.substring(o, c);
					lineAfterSection = loadSection(sectionName, reader);
				}

				// loadSection returns null only at end of file.
				if (lineAfterSection == null)
				{
					return;
				}

				buffer.append(new StringBuilder().append(lineAfterSection).append(this._sep).toString());
				comment_length += lineAfterSection.length() + this._sep_len;
			}
		}
	}
	catch (FileNotFoundException e)
	{
		throw new IniUtils.InvalidIniPathException(this._filename);
	}
	catch (IOException e) {
		throw new IniUtils.IniFileException(this._filename, e);
	}
	finally
	{
		// Errors on close are ignored, so they cannot replace an exception already being thrown.
		try {
			if (reader != null)
				reader.close();
		}
		catch (IOException e)
		{
		}
	}
}

/**
 * Collects lines up to the next header or end of file and parses them as one section. The section
 * is registered only if its lower-cased name is new, so a later [DB] after [db] is parsed but
 * discarded.
 */
private String loadSection(String sectionName, BufferedReader reader)
throws IOException
{
	String line = null;
	StringBuffer sectionBuf = new StringBuffer();

	while ((line = reader.readLine()) != null)
	{
		if (isEndOfSection(line)) {
			break;
		}
		sectionBuf.append(new StringBuilder().append(line).append(this._sep).toString());
	}

	StringReader sectionReader = new StringReader(sectionBuf.toString());
	OrderedSection section = new OrderedSection(sectionName, sectionReader);

	if (this._sectionsByName.get(sectionName.toLowerCase()) == null)
	{
		this._sections.add(section);
		this._sectionsByName.put(sectionName.toLowerCase(), section);
	}

	// Returns the header that ended this section, or null, to load.
	return line;
}

/**
 * Null counts as a comment. A ';' line is a comment even if it contains '=', so "; a=1" is skipped
 * while "#a=1" is read as a property.
 */
private boolean isCommentLine(String line)
{
	if (line == null)
	{
		return true;
	}

	String cleanLine = line.trim();
	// a '#' line that contains '=' is read as a property, not a comment
	if ((cleanLine.startsWith(";")) || ((cleanLine.startsWith("#")) && (cleanLine.indexOf("=") == -1)))
	{
		return true;
	}

	return false;
}

/**
 * A header is a non-comment line whose first non-blank character is '[' and whose character at the
 * trimmed length minus one is ']'. "[]" throws InvalidIniSectionNameException here, so detecting a
 * header can throw inside loadSection too.
 */
private boolean isStartOfSection(String line)
{
	if ((line == null) || (line.trim().length() == 0))
	{
		return false;
	}

	int start = 0;

	while ((start < line.length()) && (WHITESPACE.indexOf(line.charAt(start)) != -1)) {
		start++;
	}
	int end = line.trim().length() - 1;

	if ((isCommentLine(line)) || (WHITESPACE.indexOf(line.charAt(start)) != -1))
	{
		return false;
	}

	if ((line.charAt(start) == '[') && (line.charAt(end) == ']'))
	{
		String sectionName = line.substring(start + 1, end);

		if ((sectionName == null) || (sectionName.length() == 0))
		{
			throw new IniUtils.InvalidIniSectionNameException(this._filename, sectionName);
		}
		return true;
	}

	return false;
}

/**
 * A section body ends at the next header or at null, which readLine returns at end of input.
 */
private boolean isEndOfSection(String line) {
	if (isStartOfSection(line))
	{
		return true;
	}
	if (line == null)
	{
		return true;
	}
	return false;
}
	/**
	 * Plain counter with no lower bound: decrementing from zero gives a negative count.
	 */
	private static class FileLock
	{
		private int _count = 0;

		public void increment()
		{
			this._count += 1;
		}

		public void decrement() {
			this._count -= 1;
		}

		public int count() {
			return this._count;
		}
	}

	/**
	 * Parses one section's body. _cleanKeys holds lower-cased, trimmed keys in first-seen order.
	 * The three tables map each of these keys to the key as written, to its value and to the lines
	 * just before it, and _closingComment holds the lines after the last property.
	 */
	private class OrderedSection
	implements Serializable
{
		private static final long serialVersionUID = 1L;
		private String _sectionName = null;
		private static final String KEY_VALUE_DELIM = "=";
		protected ArrayList<String> _cleanKeys = new ArrayList();
		private Hashtable<String, String> _cleanKeyToOrigKey = new Hashtable();
		private Hashtable<String, String> _cleanKeyToValue = new Hashtable();
		private Hashtable<String, String> _comment_blocks = new Hashtable();
		private String _closingComment = null;
		/**
		 * Set to the last key index, so write prints the closing comment after the final property;
		 * with no properties it is -1, the loop never runs and the comment is not printed.
		 */
		private int _closingCommentIndex = 0;

		public OrderedSection(String sectionName) throws IOException
		{
			this._sectionName = sectionName;
		}

		public OrderedSection(String sectionName, Reader br) throws IOException
		{
			this._sectionName = sectionName;

			load(new BufferedReader(br));
		}

		/**
		 * Matching ignores case and surrounding spaces, but the value is returned untrimmed: for
		 * "Name = x" the key is name and the value is " x".
		 */
		public String getValue(String property)
		throws IniUtils.InvalidIniPropertyException
	{
			String cleanKey = property.toLowerCase().trim();

			if (this._cleanKeyToValue.containsKey(cleanKey))
			{
				return this._cleanKeyToValue.get(cleanKey);
			}

			throw new IniUtils.InvalidIniPropertyException(IniUtils.this._filename, this._sectionName, property);
	}

		/**
		 * A new key is added at the end, spelled as passed; an existing key keeps its position and
		 * original spelling, and only its value changes.
		 */
		public void setValue(String property, String val)
		{
			String cleanKey = property.toLowerCase().trim();

			if (!this._cleanKeyToValue.containsKey(cleanKey))
			{
				this._cleanKeys.add(cleanKey);
				this._cleanKeyToOrigKey.put(cleanKey, property);
			}

			this._cleanKeyToValue.put(cleanKey, val);
		}

		public String getSectionName()
		{
			return this._sectionName;
		}

		/**
		 * Prints the header, then each key in order with its comment block first. Comment blocks
		 * already end with the line separator, so they are written with print, not println.
		 */
		public void write(PrintWriter out)
		{
			out.println(new StringBuilder().append("[").append(this._sectionName).append("]").toString());

			int count = 0;

			Iterator<String> it = this._cleanKeys.iterator();
			while (it.hasNext())
			{
				String cleanKey = it.next();
				String value = this._cleanKeyToValue.get(cleanKey);
				String comment = this._comment_blocks.get(cleanKey);

				if (comment != null)
				{
					out.print(comment);
				}

				// Writes the key as it was read, with its original case and spaces, so "Name = x"
				// is written back unchanged.
				out.println(new StringBuilder().append(this._cleanKeyToOrigKey.get(cleanKey)).append("=").append(value).toString());

				if ((count == this._closingCommentIndex) && (this._closingComment != null))
				{
					out.print(this._closingComment);
				}
				count++;
			}

			out.flush();
		}

		/**
		 * Every line that is not a property, including blank lines and lines with nothing before
		 * '=', joins the pending block that becomes the next property's comment. Whatever is still
		 * pending at the end becomes the closing comment.
		 */
		private void load(BufferedReader br)
		throws IOException
	{
			StringBuffer buffer = new StringBuffer(100);
			int comment_length = 0;
			String line = null;

			while ((line = br.readLine()) != null)
			{
				String comment = null;
				int len = line.length();

				if (!isProperty(line))
				{
					buffer.append(new StringBuilder().append(line).append(IniUtils.this._sep).toString());
					comment_length += len + IniUtils.this._sep_len;
				}
				else
				{
					if (comment_length != 0)
					{
						buffer.setLength(comment_length);
						comment = buffer.toString();
					}
					handleProperty(comment, line);

					buffer.setLength(0);
					comment = null;
					comment_length = 0;
				}

			}

			if (comment_length != 0)
			{
				buffer.setLength(comment_length);
				this._closingComment = buffer.toString();
				this._closingCommentIndex = (this._cleanKeys.size() - 1);
			}
	}

		/**
		 * True when a non-blank, non-comment line has '=' after its first character; "=x" is not a
		 * property because the '=' is at index 0.
		 */
		private boolean isProperty(String line)
		{
			if ((line == null) || (line.trim().length() == 0))
			{
				return false;
			}

			int start = 0;

			while ((start < line.length()) && (WHITESPACE.indexOf(line.charAt(start)) != -1)) {
				start++;
			}

			if ((IniUtils.this.isCommentLine(line)) || (WHITESPACE.indexOf(line.charAt(start)) != -1))
			{
				return false;
			}

			int delimIdx = line.indexOf("=");

			if (delimIdx > 0)
			{
				return true;
			}

			return false;
		}

		/**
		 * Splits at the first '=', so "a=b=c" gives key a and value b=c. A key already seen in
		 * this section keeps its first value and comment, and the later line is dropped.
		 */
		private void handleProperty(String comment, String property) {
			String dirtyKey = null;
			String value = null;
			String cleanKey = null;

			int delimIdx = property.indexOf("=");

			if (delimIdx > 0) {
				dirtyKey = property.substring(0, delimIdx);
				value = property.substring(delimIdx + 1);
			}
			else {
				throw new IniUtils.InvalidIniPropertyException(IniUtils.this._filename, this._sectionName, property);
			}

			cleanKey = dirtyKey.toLowerCase().trim();

			if (this._cleanKeyToOrigKey.get(cleanKey) == null)
			{
				this._cleanKeys.add(cleanKey);
				this._cleanKeyToOrigKey.put(cleanKey, dirtyKey);
				this._cleanKeyToValue.put(cleanKey, value);

				if (comment != null)
				{
					this._comment_blocks.put(cleanKey, comment);
				}
	}
}
}

	/**
	 * Thrown by init and load when the parent is not a directory or the file cannot be opened.
	 */
	public static class InvalidIniPathException extends ExpressionException
	{
		private static final long serialVersionUID = 1L;
		private String _filename;

		public InvalidIniPathException(String filename)
		{
			this._filename = filename;
		}

		public String getFilename() {
			return this._filename;
		}
	}

	public static class InvalidIniPermissionsException extends ExpressionException
	{
		private static final long serialVersionUID = 1L;
		private String _filename;

		public InvalidIniPermissionsException(String filename)
		{
			this._filename = filename;
		}

		public String getFilename() {
			return this._filename;
		}
	}

	/**
	 * Thrown when a looked-up section is absent and when parsing meets an empty [] header.
	 */
	public static class InvalidIniSectionNameException extends ExpressionException
	{
		private static final long serialVersionUID = 1L;
		private String _sectionName;
		private String _filename;

		public InvalidIniSectionNameException(String filename, String sectionName)
		{
			this._filename = filename;
			this._sectionName = sectionName;
		}

		public String getSectionName() {
			return this._sectionName;
		}

		public String getFilename() {
			return this._filename;
		}
	}

	/**
	 * Thrown by getValue when a key is absent; carries the property as the caller spelled it.
	 */
	public static class InvalidIniPropertyException extends ExpressionException
	{
		private static final long serialVersionUID = 1L;
		private String _sectionName;
		private String _filename;
		private String _property;

		public InvalidIniPropertyException(String filename, String sectionName, String property)
		{
			this._filename = filename;
			this._sectionName = sectionName;
			this._property = property;
		}

		public String getSectionName() {
			return this._sectionName;
		}

		public String getFilename() {
			return this._filename;
		}

		public String getProperty() {
			return this._property;
		}
	}

	/**
	 * Wraps any other I/O failure while creating or reading the file, including an unknown charset
	 * name, which InputStreamReader reports as an IOException.
	 */
	public static class IniFileException extends ApplicationException
	{
		private static final long serialVersionUID = 1L;
		private String _filename;

		public IniFileException(String filename, Throwable th)
		{
			super(th);
			this._filename = filename;
		}

		public String getFilename() {
			return this._filename;
		}
	}
}
