package coldfusion.wddx;

import coldfusion.runtime.ApplicationException;
import coldfusion.xml.XmlNodeList;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The WddxOutputStream class serializes a number of basic data types, arrays
 * and structs into a WDDX structure and outputs it into a PrintWriter.
 * 
 * The Java data types that can be serialized by this class includes the
 * following:
 * 
 * <TABLE>
 * <TR>
 * <TD>Java basic types</TD>
 * <TD>WDDX</TD>
 * </TR>
 * <TR>
 * <TD>Byte, Short, Integer, Long, Float, Double,</TD>
 * <TD>number</TD>
 * </TR>
 * <TR>
 * <TD>Boolean</TD>
 * <TD>boolean</TD>
 * </TR>
 * <TR>
 * <TD>String, char[]</TD>
 * <TD>string</TD>
 * </TR>
 * <TR>
 * <TD>Vector, Object[]</TD>
 * <TD>array</TD>
 * </TR>
 * <TR>
 * <TD>RecordSet</TD>
 * <TD>recordset</TD>
 * </TR>
 * <TR>
 * <TD>java.util.Date</TD>
 * <TD>dateTime</TD>
 * </TR>
 * <TR>
 * <TD>Dictionary</TD>
 * <TD>struct</TD>
 * </TR>
 * </TABLE>
 * 
 */
public class WddxOutputStream extends OutputStream implements ObjectOutput {
	// ---------------------------------------------------------------------
	// Member variables

	/**
	 * parent wddx serializer
	 */
	protected WddxSerializer m_serializer;

	/**
	 * the underlying PrintWriter
	 */
	protected PrintWriter m_out;

	// ---------------------------------------------------------------------
	// constructors

	/**
	 * Construct an WddxOutputStream by connecting an underlying PrintWriter.
	 * 
	 * @param serializer
	 *            wddx serializer
	 * @param out
	 *            the underlying output stream.
	 */
	WddxOutputStream(WddxSerializer serializer, PrintWriter out) {
		m_serializer = serializer;
		m_out = out;
		this.init();
	}

	/**
	 * Initialize WddOutputStream.
	 */
	protected void init() {
		// The escaping tables must be loaded here, before any chars are written.
		m_UTF8CharTable = UTF8Converter.getCharInfo();
		m_UTF8AttrCharTable = UTF8Converter.getAttrCharInfo();
	}

	// ---------------------------------------------------------------------
	// standard output stream methods

	/**
	 * Flush <B>WddxOutputStream</B>. This will flush the underlying
	 * <B>PrintWriter</B>.
	 */
	@Override
	public void flush() {
		m_out.flush();
	}

	/**
	 * Close <B>WddxOutputStream</B>. This will close the underlying
	 * <B>PrintWriter</B>.
	 */
	@Override
	public void close() {
		m_out.close();
	}

	/**
	 * Write unformatted raw characters directly to the output stream.
	 * 
	 * @param s
	 *            the string to be written.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeUnformattedChars(String s) throws IOException {
		m_out.write(s);
	}

	// ---------------------------------------------------------------------
	// WddxOutputStream inner methods

	/**
	 * Helper method to write struct tag.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeStructBegin() throws IOException {
		writeUnformattedChars("<struct>");
	}

	/**
	 * Helper method to write struct tag with the specified type.
	 * 
	 * @param type
	 *            the type of the in the struct tag.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeStructBegin(String type) throws IOException {
		// The type is written unescaped; a quote inside it would end the attribute.
		writeUnformattedChars("<struct type='");
		writeUnformattedChars(type);
		writeUnformattedChars("'>");
	}

	/**
	 * Helper method to write end struct tag.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeStructEnd() throws IOException {
		writeUnformattedChars("</struct>");
	}

	/**
	 * Helper method to write a var tag with the specified var name.
	 * 
	 * @param name
	 *            var name
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeVarBegin(String name) throws IOException {
		writeUnformattedChars("<var name='");
		// Names go through attribute escaping, whereas element text uses the text table.
		writeAttribChars(name.toCharArray());
		writeUnformattedChars("'>");
	}

	/**
	 * Helper method to write an end var tag.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeVarEnd() throws IOException {
		writeUnformattedChars("</var>");
	}

	/**
	 * Helper method to write an array with the specified length.
	 * 
	 * @param length
	 *            the array length.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeArrayBegin(int length) throws IOException {
		writeUnformattedChars("<array length='");
		writeUnformattedChars(String.valueOf(length));
		writeUnformattedChars("'>");
	}

	/**
	 * Helper method to write an end array tag.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeArrayEnd() throws IOException {
		writeUnformattedChars("</array>");
	}

	/**
	 * Helper method to write a recordset
	 * 
	 * @param rowCount
	 *            number of rows in recordset.
	 * @param fields
	 *            field names in the recordset.
	 * @param type
	 *            type of database
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeRecordSetBegin(int rowCount, String[] fields, String type) throws IOException {
		writeUnformattedChars("<recordset rowCount='");
		writeUnformattedChars(String.valueOf(rowCount));
		writeUnformattedChars("' fieldNames='");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				writeUnformattedChars(",");
			writeAttribChars(fields[i].toCharArray());
		}
		writeUnformattedChars("' type='" + type);
		writeUnformattedChars("'>");
	}

	/**
	 * Helper method to write an end recordset tag.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeRecordSetEnd() throws IOException {
		writeUnformattedChars("</recordset>");
	}

	/**
	 * Helper method to write a field in a recordset.
	 * 
	 * @param name
	 *            field name.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeFieldBegin(String name) throws IOException {
		writeUnformattedChars("<field name='");
		writeAttribChars(name.toCharArray());
		writeUnformattedChars("'>");
	}

	/**
	 * Helper method to write an end field tag.
	 * 
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	void writeFieldEnd() throws IOException {
		writeUnformattedChars("</field>");
	}

	// ---------------------------------------------------------------------
	// ObjectOutput methods
	@Override
	public void writeUTF(String str) throws IOException {
		// Raw and character primitives that have no WDDX form throw, so only tagged output ever
		// reaches the writer.
		throw new IOException("writeUTF() cannot be called");
	}

	@Override
	public void writeShort(int v) throws IOException {
		// Every integral type is widened and written by writeLong as a number element.
		writeLong ((long) v);
	}

	@Override
	public void writeObject(Object obj) throws IOException {
		WddxObjectSerializer os;
		if (obj != null) {
			// Disallow serializing XmlNodeList
			if (obj instanceof XmlNodeList) {
				throw new ObjectNotSupportedException(XmlNodeList.class.getName());
			}

			os = m_serializer.getSerializerFactory().getSerializer(obj);
			if (os == null) {
				throw new IOException("cannot serialize object type " + obj.toString());
			}
			os.writeObject(this, obj);
		} else {
			// Null becomes an explicit null element rather than being dropped, which keeps array
			// lengths and recordset row counts correct.
			this.writeNull();
		}
	}

	@Override
	public void writeLong(long v) throws IOException {
		writeUnformattedChars("<number>");
		writeUnformattedChars(String.valueOf(v));
		writeUnformattedChars("</number>");
	}

	@Override
	public void writeInt(int v) throws IOException {
		writeLong ((long) v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		// The float is widened to a double before being written, so its decimal text comes from
		// the double value.
		writeDouble ((double) v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		writeUnformattedChars("<number>");
		writeUnformattedChars(String.valueOf(v));
		writeUnformattedChars("</number>");
	}

	/**
	 * Serialize a char array to WDDX string format.
	 */
	public void writeCharArray(char[] s) throws IOException {
		if (s != null) {
			writeUnformattedChars("<string>");
			writeChars(s);
			writeUnformattedChars("</string>");
		} else {
			this.writeNull();
		}
	}

	@Override
	public void writeChars(String s) throws IOException {
		if (s != null) {
			writeUnformattedChars("<string>");
			char data[] = s.toCharArray();
			this.writeChars(data);
			writeUnformattedChars("</string>");
		} else {
			this.writeNull();
		}
	}

	/**
	 * Serialize a byte array to WDDX binary format (Base64 encoded).
	 */
	public void writeByteArray(byte[] b) throws IOException {
		// Unlike the other writers, a null array is not turned into a null element.
		writeUnformattedChars("<binary length='" + b.length + "'>");
		writeUnformattedChars(Base64Encoder.encode(b));
		writeUnformattedChars("</binary>");
	}

	@Override
	public void writeChar(int v) throws IOException {
		throw new IOException("writeChar() cannot be called");
	}

	@Override
	public void writeBytes(String s) throws IOException {
		throw new IOException("writeBytes() cannot be called");
	}

	@Override
	public void writeByte(int v) throws IOException {
		writeLong ((long) v);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		if (v) {
			writeUnformattedChars("<boolean value='true'/>");
		} else {
			writeUnformattedChars("<boolean value='false'/>");
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		throw new IOException("write(byte b[], int off, int len) cannot be called");
	}

	@Override
	public void write(byte[] b) throws IOException {
		throw new IOException("write(byte b[]) cannot be called");
	}

	@Override
	public void write(int b) throws IOException {
		throw new IOException("write(int b) cannot be called");
	}

	// ---------------------------------------------------------------------
	// other Java object serializations

	/**
	 * Serialize a Dictionary to WDDX struct format.
	 */
	public void writeDictionary(Dictionary d) throws IOException {
		if (d != null) {
			// Check, if the dictionary is a struct, that
			// has type available
			String type = null;
			// A lookup failure of any kind is ignored and treated as no type attribute.
			try {
				type = (String) d.get("_wddx_structAttributes_type");
			} catch (Exception e) {
			}

			if (type == null) {
				// Without an explicit type the struct is tagged with the Java class name of the
				// dictionary.
				type = d.getClass().getName();
			}
			writeStructBegin(type);
			Enumeration keys = d.keys();
			Enumeration values = d.elements();
			// Keys and values are walked as two parallel enumerations, so their order must match;
			// if one runs out early the loop stops, and a failed nextElement is reported as an
			// IOException.
			while (keys.hasMoreElements() && values.hasMoreElements()) {
				try {
					Object value = values.nextElement();
					String name = keys.nextElement().toString();
					// Compares by reference, so only the exact String object read from the type
					// key is skipped. An equal string stored under another key is still written,
					// and a value that is the class-name fallback never matches.
					if (value != type) { // Suppress type attribute in serialization
						writeVarBegin(name);
						writeObject(value);
						writeVarEnd();
					}
				} catch (NoSuchElementException e) {
					throw new IOException("Mismatched enumerations");
				}
			}
			writeStructEnd();
		} else {
			this.writeNull();
		}
	}

	/**
	 * Serialize a RecordSet to WDDX recordset format.
	 */
	public void writeRecordSet(RecordSet rs) throws IOException {
		if (rs != null) {
			int rowCount = rs.getRowCount();
			int columnCount = rs.getColumnCount();
			String[] columnNames = rs.getColumnNames();
			String type = rs.getRecordsetType();
			try {
				// Field names go into one comma-joined attribute, so a name containing a comma
				// cannot be told apart from two names when read back.
				writeRecordSetBegin(rowCount, columnNames, type);
				for (int column = 0; column < columnCount; column++) {
					// Output is column-major: each field holds every row's value in turn, and
					// getField is called with 1-based row and column indexes.
					writeFieldBegin(columnNames[column]);
					for (int row = 0; row < rowCount; row++)
						writeObject(rs.getField(row + 1, column + 1));
					writeFieldEnd();
				}
				writeRecordSetEnd();
			} catch (RecordSetException e) {
				throw new IOException("Recordset exception");
			}
		} else {
			this.writeNull();
		}
	}

	/**
	 * Serialize part of an Object array to WDDX array format.
	 */
	public void writeObjectArray(Object[] values, int start, int length) throws IOException {
		writeArrayBegin(length);
		for (int i = start; i < start + length; i++) {
			this.writeObject(values[i]);
		}
		writeArrayEnd();
	}

	/**
	 * Serialize an Object array to WDDX array format.
	 */
	public void writeObjectArray(Object[] values) throws IOException {
		writeObjectArray(values, 0, values.length);
	}

	/**
	 * Serialize a Vector to WDDX array format.
	 */
	public void writeVector(Vector v) throws IOException {
		if (v != null) {
			int size = v.size();
			writeArrayBegin(size);
			for (int i = 0; i < size; i++) {
				this.writeObject(v.elementAt(i));
			}
			writeArrayEnd();
		} else {
			this.writeNull();
		}
	}

	/**
	 * Serialize a date to a ISO 8601 string.
	 */
	public void writeDate(Date d) throws IOException {
		if (d != null) {
			writeUnformattedChars("<dateTime>");
			writeUnformattedChars(ISO8601.stringValueOf(d, usingTimezone));
			writeUnformattedChars("</dateTime>");
		} else {
			this.writeNull();
		}
	}

	/**
	 * Dates carry timezone information unless disableTimezoneInfo has been called.
	 */
	private boolean usingTimezone = true;

	/**
	 * Helper method to write a null element.
	 */
	public void writeNull() throws IOException {
		writeUnformattedChars("<null/>");
	}

	/**
	 * Omit timezone information from serialized dates.
	 */
	public void disableTimezoneInfo() {
		usingTimezone = false;
	}

	// --------------------------------------------------------------------
	// Character tables and code for XML escaping of output characters
	// ---------------------------------------------------------------------

	protected SpecialCharInfo[] m_UTF8CharTable;
	protected SpecialCharInfo[] m_UTF8AttrCharTable;

	/**
	 * Write byte data to the underlying PrintWriter with XML character escaping
	 */
	protected void writeChars(char[] data, SpecialCharInfo[] charTable) 
		throws IOException 
	{
		int beg = 0; 
		int end = 0;
		// An empty array writes nothing; the length check keeps data[end] from being read.
		while (data.length > 0 && end < data.length) { 
			char c = data[end];
			end++;
			boolean isDone = (end == data.length);
			// The scan stays in the run while the char is below 256 and not marked special in the
			// table; a char of 256 or more always breaks the run and is written as a hex character
			// reference.
			while (!isDone && (c < (1<<8)) && (!charTable[c].isSpecialChar)) { 
				c = data[end]; 
				end++;
				isDone = (end >= data.length);
			}
			// Reached only when the last char was consumed and is itself plain, so the whole tail
			// from beg to the end can be written in one call. For "abc" this writes all three
			// chars and returns.
			if (isDone && (c < (1<<8)) && (!charTable[c].isSpecialChar)) { 
				// perform bulk copy of remaining chars
				m_out.write(data, beg, end-beg); 
				return;
			}
			// write out accumulated good chars
			if (end > beg+1) {
				m_out.write(data, beg, end-beg-1);
			}
			// write out special char, then advance write pointer
			if (c < (1<<8))	{ 
				m_out.write(charTable[c].encoding); 
			} else {
				m_out.write("&#x");
				m_out.write(Integer.toHexString(c));
				m_out.write(";");
			}
			beg = end;
		}
	}

	/*
	 * Write characters with XML text escaping
	 */
	public void writeChars(char data[]) throws IOException {
		writeChars(data,m_UTF8CharTable);
	}

	/*
	 * Write characters with XML attribute escaping
	 */
	void writeAttribChars(char data[]) throws IOException {
		writeChars(data,m_UTF8AttrCharTable);
	}

	/**
	 * Thrown when an object of a type that must not be serialized is passed
	 * to the stream.
	 * 
	 */
	public static class ObjectNotSupportedException extends ApplicationException {

		// ---------------------------------------------------------------------
		// Member variables
		private String objType;

		private static final long serialVersionUID = 1L;

		public ObjectNotSupportedException(String objType) {
			this.objType = objType;
		}

		public String getObjType() {
			return this.objType;
		}

	}

	/**
	 * None of the four values is escaped, and localeSensitive must not be null.
	 */
	public void writeStructBegin(String type, String sortType, String sortOrder, Boolean localeSensitive)
			throws IOException {
		writeUnformattedChars("<struct type='");
		writeUnformattedChars(type);
		writeUnformattedChars("' sorttype='");
		writeUnformattedChars(sortType);
		writeUnformattedChars("' sortorder='");
		writeUnformattedChars(sortOrder);
		writeUnformattedChars("' localesensitive='");
		writeUnformattedChars(localeSensitive.toString());
		writeUnformattedChars("' >");
	}

}
