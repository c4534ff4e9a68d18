/*
 * Maps values between JDBC and Java by java.sql.Types code: it reads a column by name or by index,
 * binds a statement parameter, and builds a column type string for a table definition. Both public
 * getObject overloads route to one private reader and pass a flag that picks lookup by name or by
 * index. Numeric, boolean, date-time and fallback codes go through the driver's generic getObject
 * and setObject, character codes go through strings, and binary codes go through Blob, stream or
 * byte array. getPropSqlType and getPropColumnSize hand back their inputs unchanged. SQLExceptions
 * are rethrown as DartCoreRuntimeException.
 */
package cn.edu.pelderex.dart.core.resregistry.metadata.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class SimpleSqlTypeHandler implements IDbResSqlTypeHandler {

	/**
	 * An SQLException is thrown on as a DartCoreRuntimeException, so a read failure is not taken
	 * for an SQL NULL value.
	 */
	private Object getObject(ResultSet rs, String colName, int colIndex, int sqlType,
			long columnSize, boolean offline, boolean isColName) {
		try {
			switch(sqlType) {
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.FLOAT:
				case Types.REAL:
				case Types.INTEGER:
				case Types.BIGINT:
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.BIT:
				case Types.NUMERIC:
					// Numbers come back in the driver's standard JDBC mapping, e.g. a DECIMAL
					// column as BigDecimal.
					return isColName ? rs.getObject(colName) : rs.getObject(colIndex);
				case Types.BOOLEAN :
					return isColName ? rs.getObject(colName) : rs.getObject(colIndex);
				case Types.LONGVARCHAR:
				case Types.VARCHAR:
				case Types.CHAR:
				case Types.CLOB :
					// CLOB is read through getString, so the whole value is loaded as one String.
					return isColName ? rs.getString(colName) : rs.getString(colIndex);
				case Types.DATE :
				case Types.TIME :
				case Types.TIMESTAMP :
					return isColName ? rs.getObject(colName) : rs.getObject(colIndex);
				case Types.BINARY :
				case Types.VARBINARY :
				case Types.BLOB :
				case Types.LONGVARBINARY :
					// When offline the binary value is never read, and the caller gets this fixed
					// String in place of data, so a String result for a binary code does not mean
					// the column held text.
					if(offline)
						return "Not Support Offline binary!";
					// When online, the Blob object is returned rather than its bytes.
					return isColName ? rs.getBlob(colName) : rs.getBlob(colIndex);
				case Types.ARRAY :
				case Types.STRUCT :
				case Types.REF :
				case Types.JAVA_OBJECT :
				case Types.DISTINCT :
				case Types.OTHER :
				case Types.NULL :
					// These codes are not read at all. The column's value is replaced by this
					// fixed marker String.
					return "Unsupported Data";
				default:
					return isColName ? rs.getObject(colName) : rs.getObject(colIndex);
			}
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Get Column Data Error.", e);
		}
	}
	
	public Object getObject(ResultSet rs, String colName, int sqlType,
			long columnSize, boolean offline) {
		// Index 0 is only a placeholder: the true flag makes the reader look the column up by
		// name.
		return getObject(rs, colName, 0, sqlType, columnSize, offline, true);
	}
	
	public Object getObject(ResultSet rs, int index, int sqlType,
			long columnSize, boolean offline) {
		// The empty name is only a placeholder: the false flag makes the reader use the index.
		return getObject(rs, "", index, sqlType, columnSize, offline, false);
	}

	/**
	 * Types in the last group, and any unknown code, are bound through setObject as they are.
	 */
	public void setObject(PreparedStatement preStmt, int index, int sqlType,
			long columnSize, Object data) {

		try{
			switch(sqlType) {
			case Types.DECIMAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.BIT:
			case Types.NUMERIC:
				preStmt.setObject(index, data);
				break;
			case Types.BOOLEAN :
				preStmt.setObject(index, data);
				break;
			case Types.DATE :
			case Types.TIME :
			case Types.TIMESTAMP :
				preStmt.setObject(index, data);
				break;
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.CLOB :
				if(data instanceof String) 
					preStmt.setString(index, (String)data);
				else {
					// Non-string values are bound through toString(); a null value binds SQL NULL.
					preStmt.setString(index, data == null ? null : data.toString());
				}
				break;
			case Types.BINARY :
			case Types.VARBINARY :
			case Types.BLOB :
			case Types.LONGVARBINARY :
				// Binary data is bound according to its Java form, checked in order: Blob,
				// InputStream, byte[], then anything else. Any other non-null object is bound as
				// the bytes of its toString() in the platform default charset, so an Integer 7
				// becomes the single byte of "7".
				if(data instanceof Blob)
					preStmt.setBlob(index, (Blob)data);
				else if(data instanceof InputStream) {
					// Read to its end: available() only counts bytes readable without blocking.
					preStmt.setBinaryStream(index, (InputStream)data);
				}
				else if(data instanceof byte[])
					preStmt.setBytes(index, (byte[])data);
				else
					preStmt.setBytes(index, data == null ? null : data.toString().getBytes());
				break;
			case Types.ARRAY :
			case Types.STRUCT :
			case Types.REF :
			case Types.OTHER :
			case Types.NULL :
			default:
				preStmt.setObject(index, data);
			}
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Set Parameter Error.", e);
		}
	
	}

	/**
	 * Every type but BOOLEAN, REAL, DOUBLE, DATE, TIME and TIMESTAMP gets its size in parentheses,
	 * e.g. VARCHAR with size 50 gives "VARCHAR(50)".
	 */
	public String getCreateString(int sqlType, long columnSize) {
		switch (sqlType) {
		   case Types.BIT:
			   return new StringBuilder("BIT(").append(columnSize).append(")").toString();
		   case Types.BOOLEAN:
			   return "BOOLEAN";
		   case Types.TINYINT:
			   return new StringBuilder("TINYINT(").append(columnSize).append(")").toString();
		   case Types.SMALLINT:
			   return new StringBuilder("SMALLINT(").append(columnSize).append(")").toString();
		   case Types.INTEGER:
			   return new StringBuilder("INTEGER(").append(columnSize).append(")").toString();
		   case Types.BIGINT:
			   return new StringBuilder("BIGINT(").append(columnSize).append(")").toString();
		   case Types.FLOAT:
			   return new StringBuilder("FLOAT(").append(columnSize).append(")").toString();
		   case Types.REAL:
			   return "REAL";
		   case Types.DOUBLE:
			   return "DOUBLE";
		   case Types.NUMERIC:
			   return new StringBuilder("NUMERIC(").append(columnSize).append(")").toString();
		   case Types.DECIMAL:
			   return new StringBuilder("DECIMAL(").append(columnSize).append(")").toString();
		   case Types.CHAR:
			   return new StringBuilder("CHAR(").append(columnSize).append(")").toString();
		   case Types.VARCHAR:
			   return new StringBuilder("VARCHAR(").append(columnSize).append(")").toString();
		   case Types.LONGVARCHAR:
			   return new StringBuilder("LONGVARCHAR(").append(columnSize).append(")").toString();
		   case Types.DATE:
			   return "DATE";
		   case Types.TIME:
			   return "TIME";
		   case Types.TIMESTAMP:
			   return "TIMESTAMP";
		   case Types.BINARY:
			   return new StringBuilder("BINARY(").append(columnSize).append(")").toString();
		   case Types.VARBINARY:
			   return new StringBuilder("VARBINARY(").append(columnSize).append(")").toString();
		   case Types.LONGVARBINARY:
			   return new StringBuilder("LONGVARBINARY(").append(columnSize).append(")").toString();
		   case Types.BLOB:
		       // BLOB picks a size tier by comparing against 0xFF, 0xFFFF and 0xFFFFFF. A size of
		       // 1000 is not below 255 but is below 65535, so it gives "BLOB(1000)". A size of
		       // Integer.MAX_VALUE or more breaks out of the switch to the LONGVARBINARY string
		       // after it.
		       if (columnSize < 0xFF) {
		    	   return new StringBuilder("TINYBLOB(").append(columnSize).append(")").toString();
		       } else if ( columnSize < 0xFFFF ) {
		    	   return new StringBuilder("BLOB(").append(columnSize).append(")").toString();
		       } else if ( columnSize < 0xFFFFFF ) {
		    	   return new StringBuilder("MEDIUMBLOB(").append(columnSize).append(")").toString();
		       } else if ( columnSize < Integer.MAX_VALUE ) {
		    	   return new StringBuilder("LONGBLOB(").append(columnSize).append(")").toString();
		       } else {
		    	   break;
		       }
		   case Types.CLOB:
		       // CLOB uses the same tiers with TEXT names, but a size at or above
		       // Integer.MAX_VALUE returns LONGVARCHAR directly.
		       if (columnSize < 0xFF) {
		    	   return new StringBuilder("TINYTEXT(").append(columnSize).append(")").toString();
		       } else if ( columnSize < 0xFFFF ) {
		    	   return new StringBuilder("TEXT(").append(columnSize).append(")").toString();
		       } else if ( columnSize < 0xFFFFFF ) {
		    	   return new StringBuilder("MEDIUMTEXT(").append(columnSize).append(")").toString();
		       } else if ( columnSize < Integer.MAX_VALUE ) {
		    	   return new StringBuilder("LONGTEXT(").append(columnSize).append(")").toString();
		       } else {
		    	   return new StringBuilder("LONGVARCHAR(").append(columnSize).append(")").toString();
		       }
		   case Types.ARRAY:
		   case Types.STRUCT:
		   case Types.REF:
		   case Types.OTHER:
		   case Types.NULL:
		   default:
			   // Codes without their own case, including the structured ones listed, fall back to
			   // a fixed 255-character VARCHAR whatever the size.
			   return "VARCHAR(255)";
		   }
		// Reached only from the BLOB case, when the size is at least Integer.MAX_VALUE.
		return new StringBuilder("LONGVARBINARY(").append(columnSize).append(")").toString();
	}

	/**
	 * Returns the code unchanged, whatever the size.
	 */
	public int getPropSqlType(int sqlType, long columnSize) {
		return sqlType;
	}

	/**
	 * Returns the size unchanged for every type code.
	 */
	public long getPropColumnSize(int sqlType, long columnSize) {
		return columnSize;
	}

	public String getAsString(int sqlType, Object obj) {
		// An SQL NULL gives null.
		return obj == null ? null : obj.toString();
	}

}
