package coldfusion.wddx;

/**
 * A table of rows and named columns, written as a WDDX recordset. Rows and columns of getField
 * count from 1.
 */
public interface RecordSet {
    int getRowCount();

    int getColumnCount();

    String[] getColumnNames();

    String getRecordsetType();

    /**
     * row runs from 1 to getRowCount() and column from 1 to getColumnCount().
     */
    Object getField(int row, int column) throws RecordSetException;
}
