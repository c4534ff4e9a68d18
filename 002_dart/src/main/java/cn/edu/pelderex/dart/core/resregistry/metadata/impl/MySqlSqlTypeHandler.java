/*
 * Converts column values between JDBC and Java for MySQL and writes MySQL column types for CREATE
 * statements. Both public getObject overloads route into one private reader that switches on the
 * java.sql.Types code. Binary columns give a Blob when online and a fixed message string when
 * offline, while unsupported structured types give "Unsupported Data". setObject chooses a binder
 * from the SQL type and the runtime class of the value. getCreateString picks a MySQL type from
 * the SQL type and size, and the getProp methods return their inputs unchanged.
 */
package cn.edu.pelderex.dart.core.resregistry.metadata.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MySqlSqlTypeHandler implements IDbResSqlTypeHandler {
	/**
	 * Used only to warn when binary data is requested offline.
	 */
	private final static Log log = LogFactory.getLog(MySqlSqlTypeHandler.class);

	/**
	 * Reads by column name when isColName is true, otherwise by index; any SQLException is thrown on
	 * as a DartCoreRuntimeException.
	 */
	private Object getObject(ResultSet rs, String colName, int colIndex,
			int sqlType, long columnSize, boolean offline, boolean isColName) {
		try {
			switch (sqlType) {
			case java.sql.Types.BINARY:
			case java.sql.Types.BLOB:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.VARBINARY:
				// Offline, the caller gets a String, not a Blob, so code that casts binary results
				// must check the type first.
				if (offline) {
					log.warn("Not Support Offline binary!");
					return "Not Support Offline binary!";
				} else {
					return isColName ? rs.getBlob(colName) : rs
							.getBlob(colIndex);
				}
			case java.sql.Types.CHAR:
			case java.sql.Types.CLOB:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.VARCHAR:
				return isColName ? rs.getString(colName) : rs
						.getString(colIndex);
			case java.sql.Types.ARRAY:
			case java.sql.Types.DISTINCT:
			case java.sql.Types.JAVA_OBJECT:
			case java.sql.Types.NULL:
			case java.sql.Types.OTHER:
			case java.sql.Types.REF:
			case java.sql.Types.STRUCT:
				return "Unsupported Data";
			case java.sql.Types.BIGINT:
			case java.sql.Types.BIT:
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.DATE:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.FLOAT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.REAL:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.TINYINT:
			// Numeric, temporal and any unlisted type code fall through to the driver's own
			// getObject mapping.
			default:
				return isColName ? rs.getObject(colName) : rs
						.getObject(colIndex);
			}
		} catch (SQLException e) {
			// The type of the failing column is lost here; only the cause keeps the driver's
			// message.
			throw new DartCoreRuntimeException("Get Column Data Error.", e);
		}

	}

	@Override
	public Object getObject(ResultSet rs, String colName, int sqlType,
			long columnSize, boolean offline) {
		// The index 0 is never read because isColName is true.
		return getObject(rs, colName, 0, sqlType, columnSize, offline, true);
	}

	@Override
	public Object getObject(ResultSet rs, int index, int sqlType,
			long columnSize, boolean offline) {
		// The name argument is ignored because isColName is false, so reads go by position.
		return getObject(rs, "", index, sqlType, columnSize, offline, false);
	}

	@Override
	public void setObject(PreparedStatement preStmt, int index, int sqlType,
			long columnSize, Object data) {
		try {
			switch (sqlType) {
			case java.sql.Types.BLOB:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
				// Checked in order Blob, stream, byte array, other; a value that is none of these
				// is bound as the bytes of its toString().
				if (data instanceof Blob) {
					preStmt.setBlob(index, (Blob) data);
				} else if (data instanceof InputStream) {
					// Read to its end: available() can be smaller than the full remaining content.
					preStmt.setBinaryStream(index, (InputStream) data);
				} else if (data instanceof byte[]) {
					preStmt.setBytes(index, (byte[]) data);
				} else {
					// String.getBytes() with no argument uses the platform default charset, and a
					// null value binds SQL NULL through setBytes.
					preStmt.setBytes(index, data == null ? null : data.toString().getBytes());
				}
				break;
			case java.sql.Types.CHAR:
			case java.sql.Types.CLOB:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.VARCHAR:
				if (data instanceof String) {
					preStmt.setString(index, (String) data);
				} else {
					// A null value binds SQL NULL.
					preStmt.setString(index, data == null ? null : data.toString());
				}
				break;
			case java.sql.Types.BIGINT:
			case java.sql.Types.BIT:
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.DATE:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.FLOAT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.REAL:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.TINYINT:
				// Conversion of numbers, booleans and dates is left to the driver's setObject.
				preStmt.setObject(index, data);
				break;
			default:
				// other types are bound as they are
				preStmt.setObject(index, data);
				break;
			}
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Set Parameter Error.", e);
		}
	}

	@Override
	public String getCreateString(int sqlType, long columnSize) {
		switch (sqlType) {
		case java.sql.Types.BINARY:
		case java.sql.Types.BLOB:
		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.VARBINARY:
			// Size thresholds choose the smallest blob type, e.g. columnSize 254 gives TINYBLOB,
			// 255 gives BLOB, 70000 gives MEDIUMBLOB.
			if (columnSize < 255)
				return "TINYBLOB";
			else if (columnSize < 65535)
				return "BLOB";
			else if (columnSize < 16777215)
				return "MEDIUMBLOB";
			else if (columnSize < Integer.MAX_VALUE)
				return "LONGBLOB";
			else
				return "LONGBLOB";
		// CHAR is sized like text rather than as CHAR(n), e.g. CHAR with columnSize 10 gives
		// TINYTEXT.
		case java.sql.Types.CHAR:
		case java.sql.Types.CLOB:
		case java.sql.Types.LONGVARCHAR:
			if (columnSize < 255)
				return "TINYTEXT";
			else if (columnSize < 65535)
				return "TEXT";
			else if (columnSize < 16777215)
				return "MEDIUMTEXT";
			else if (columnSize < Integer.MAX_VALUE)
				return "LONGTEXT";
			else
				return "LONGTEXT";
		case java.sql.Types.VARCHAR:
			// The size is copied into the type as given, e.g. VARCHAR with columnSize 50 gives
			// VARCHAR(50); the same holds for the numeric types below.
			return "VARCHAR(" + columnSize + ")";
		case java.sql.Types.BIGINT:
			return "BIGINT(" + columnSize + ")";
		case java.sql.Types.BIT:
			return "BIT(" + columnSize + ")";
		case java.sql.Types.BOOLEAN:
			return "BOOLEAN"; // TINYINT(1);
		case java.sql.Types.DATE:
			return "DATE";
		case java.sql.Types.DECIMAL:
			return "DECIMAL(" + columnSize + ")";
		case java.sql.Types.DOUBLE:
			return "DOUBLE";
		case java.sql.Types.FLOAT:
			return "FLOAT(" + columnSize + ")";
		case java.sql.Types.INTEGER:
			return "INTEGER(" + columnSize + ")";
		case java.sql.Types.NUMERIC:
			return "NUMERIC(" + columnSize + ")";
		case java.sql.Types.REAL:
			return "REAL";
		case java.sql.Types.SMALLINT:
			return "SMALLINT(" + columnSize + ")";
		case java.sql.Types.TINYINT:
			return "TINYINT(" + columnSize + ")";
		case java.sql.Types.TIME:
			return "TIME";
		case java.sql.Types.TIMESTAMP:
			return "TIMESTAMP";
		default:
			// Any type code not listed falls back to a 255-character string column.
			return "VARCHAR(255)";
		}
	}

	@Override
	public int getPropSqlType(int sqlType, long columnSize) {
		// No type remapping for MySQL: the source type is kept as is.
		return sqlType;
	}

	@Override
	public long getPropColumnSize(int sqlType, long columnSize) {
		// Sizes are kept as is as well.
		return columnSize;
	}

	@Override
	public String getAsString(int sqlType, Object obj) {
		// Byte arrays are decoded with the platform default charset; other values use toString(),
		// and null stays null.
		if (obj instanceof byte[]) {
			return new String((byte[]) obj);
		} else {
			return obj == null ? null : obj.toString();
		}
	}

}
