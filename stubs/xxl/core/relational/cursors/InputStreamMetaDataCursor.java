// Stand-in for the XXL library, written for this project from the way its code calls it.
package xxl.core.relational.cursors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

import xxl.core.cursors.AbstractCursor;
import xxl.core.relational.tuples.Tuple;

/**
 * Reads a plain text table from an input stream and returns its rows as tuples. The first line
 * names the columns. If it contains a tab, fields are separated by tabs (so names and values may
 * contain blanks); otherwise by runs of blanks. Blank lines are skipped. A field that parses as a
 * number becomes a Double, an empty field null, any other field stays a String. A row gets one value
 * per column: missing fields are null and extra fields are dropped. The stream is closed when its
 * end is reached.
 */
public class InputStreamMetaDataCursor extends AbstractCursor<Tuple> {

	protected BufferedReader reader;

	protected String[] columnNames;

	/** Whether fields are separated by tabs rather than blanks. */
	protected boolean tabs;

	/** The data line read ahead by hasNextObject, or null. */
	protected String line;

	/**
	 * Reads the header line.
	 *
	 * @throws IllegalArgumentException if the stream holds no header line
	 * @throws UncheckedIOException if reading fails
	 */
	public InputStreamMetaDataCursor(InputStream input) {
		reader = new BufferedReader(new InputStreamReader(input));
		String header = readLine();
		if (header == null)
			throw new IllegalArgumentException("the stream holds no header line");
		tabs = header.indexOf('\t') >= 0;
		columnNames = split(header);
		for (int i = 0; i < columnNames.length; i++)
			columnNames[i] = columnNames[i].trim();
	}

	/**
	 * Returns the column names from the header line, in column order.
	 */
	public String[] getColumnNames() {
		return columnNames.clone();
	}

	protected boolean hasNextObject() {
		if (line == null)
			line = readLine();
		return line != null;
	}

	protected Tuple nextObject() {
		String[] fields = split(line);
		line = null;
		final Object[] values = new Object[columnNames.length];
		for (int i = 0; i < values.length && i < fields.length; i++)
			values[i] = parse(fields[i]);
		return new Tuple() {
			public Object getObject(int column) {
				if (column < 1 || column > values.length)
					throw new IndexOutOfBoundsException("no column " + column + " of " + values.length);
				return values[column - 1];
			}
		};
	}

	/**
	 * Returns the next line that is not blank, or null at the end of the stream.
	 */
	protected String readLine() {
		try {
			String next;
			do {
				next = reader.readLine();
			} while (next != null && next.trim().length() == 0);
			if (next == null)
				reader.close();
			return next;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected String[] split(String text) {
		if (tabs)
			return text.split("\t", -1);
		return text.trim().split("\\s+");
	}

	protected Object parse(String field) {
		field = field.trim();
		if (field.length() == 0)
			return null;
		try {
			return Double.valueOf(field);
		} catch (NumberFormatException e) {
			return field;
		}
	}
}
