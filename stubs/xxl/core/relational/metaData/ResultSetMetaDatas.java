// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.relational.metaData;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.sql.rowset.RowSetMetaDataImpl;

import xxl.core.relational.cursors.InputStreamMetaDataCursor;

/**
 * Builds the metadata of relational cursors.
 */
public class ResultSetMetaDatas {

	private ResultSetMetaDatas() {
	}

	/**
	 * Returns metadata that gives the number of columns of the cursor and, as name and label of
	 * each, the name from the header line.
	 */
	public static ResultSetMetaData getResultSetMetaData(InputStreamMetaDataCursor cursor) {
		String[] names = cursor.getColumnNames();
		RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
		try {
			metaData.setColumnCount(names.length);
			for (int i = 0; i < names.length; i++) {
				metaData.setColumnName(i + 1, names[i]);
				metaData.setColumnLabel(i + 1, names[i]);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return metaData;
	}
}
