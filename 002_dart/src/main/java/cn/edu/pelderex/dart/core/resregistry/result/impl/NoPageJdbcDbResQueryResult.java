/*
 * Runs one SQL query at construction, copies the column metadata and every row into memory, and
 * then releases the JDBC resources, so all later navigation works only on the in-memory list. The
 * constructor calls init, which fills the parallel per-column arrays before reading rows. next,
 * absolute and beforeFirst move a zero-based cursor over the row list, and getObject, getString
 * and the metadata view read from it. Column indexes passed in from outside are one-based, as in
 * JDBC.
 */
package cn.edu.pelderex.dart.core.resregistry.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResultMetaData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Default DbResourceQuerYResult Implement Class  ,Default JDBC Result Buffer Size is Unbounded..
 *
 */
public  class NoPageJdbcDbResQueryResult implements IDbResQueryResult{

		private static final Log log = LogFactory.getLog(NoPageJdbcDbResQueryResult.class);
		
		/**
		 * Each entry is one row holding one value per column, in column order, so the list size is
		 * the row count.
		 */
		List<Object[]> dataItems = new ArrayList<Object[]>();
		int columnCount;
		String[] columnNames;
		String[] javaTypes;
		int[] colSizes;
		int[] sqlTypes;
		String[] sqlTypeNames;
		IDbResSqlTypeHandler sqlTypeHandler;
		
		int cursor = -1; // The first, cursor should be 0. before that, cursor is -1;
		
		public NoPageJdbcDbResQueryResult(String sql,IConnectionFactory connFac,IDbResSqlTypeHandler sqlTypeHandler) throws SQLException{
			this.sqlTypeHandler = sqlTypeHandler;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			// If the query or the row reading fails, the SQLException propagates only after the
			// finally block has closed the result set and statement and handed the connection
			// back.
			try {
				conn = connFac.retrieveConnection();
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
				init(rs);
			}	finally {
				// Close failures are logged rather than thrown, so a failed result set close still
				// lets the statement close and the connection be returned.
				try {
					if(rs!=null)
						rs.close();
				} catch (SQLException e) {
					log.warn("ResultSet Close Error.",e);
				}
				try {
					if(stmt != null)
						stmt.close();
				} catch (SQLException e) {
					log.warn("Statement Close Error.",e);
				}
				// The connection is handed back through the same factory that supplied it.
				if(conn != null)
					connFac.returnConnection(conn);
			}
		}
		
		private void init(ResultSet rs) throws SQLException{
			ResultSetMetaData meta = rs.getMetaData();
			columnCount = meta.getColumnCount();
			
			// The metadata arrays are sized and filled before any row is read, because the row
			// loop needs sqlTypes and colSizes for each value.
			columnNames = new String[columnCount];
			javaTypes = new String[columnCount];
			colSizes = new int[columnCount];
			sqlTypes = new int[columnCount];
			sqlTypeNames = new String[columnCount];
			
			for(int i = 0;i<columnCount ;i ++){
				// JDBC columns are numbered from 1, so array slot i holds column i+1.
				columnNames[i] = meta.getColumnName(i+1);
				javaTypes[i] = meta.getColumnClassName(i+1);
				colSizes[i] = meta.getColumnDisplaySize(i+1);
				sqlTypes[i] = meta.getColumnType(i+1);
				sqlTypeNames[i] = meta.getColumnTypeName(i+1);
			}
			while(rs.next()){
				Object[] dataItem = new Object[columnCount];
				for(int i = 0;i<columnCount ;i ++){
					// Each value is read through the type handler, using the column's SQL type and
					// display size, instead of directly from the result set.
					dataItem[i] = sqlTypeHandler.getObject(rs, i+1, sqlTypes[i],colSizes[i],true);
				}
				dataItems.add(dataItem);
			}
		}

		
		
		public IDbResQueryResultMetaData getMetaData(){
			return new IDbResQueryResultMetaData(){

				public int getColumnCount() {
					return columnCount;
				}

				public String getColumnName(int index) {
					// Valid indexes run from 1 to columnCount; for a 3-column result, index 3 maps
					// to slot 2, and index 0 or 4 throws.
					if(index<= columnCount && index > 0){
						return columnNames[index -1];
					} else {
						throw new DartCoreRuntimeException("The column index "+index + " is illegal! Column count is " + columnCount + ".");
					}
				}

				public String getJavaType(int index) {
					if(index<= columnCount && index > 0){
						return javaTypes[index -1];
					} else {
						throw new DartCoreRuntimeException("The column index "+index + " is illegal! Column count is " + columnCount + ".");
					}
				}

				public int getSqlType(int index) {
					if(index<= columnCount && index > 0){
						return sqlTypes[index -1];
					} else {
						throw new DartCoreRuntimeException("The column index "+index + " is illegal! Column count is " + columnCount + ".");
					}
				}

				public int getColumnSize(int index) {
					if(index<= columnCount && index > 0){
						return colSizes[index -1];
					} else {
						throw new DartCoreRuntimeException("The column index "+index + " is illegal! Column count is " + columnCount + ".");
					}
				}

				public String getSqlTypeName(int index) {
					if(index<= columnCount && index > 0){
						return sqlTypeNames[index -1];
					} else {
						throw new DartCoreRuntimeException("The column index "+index + " is illegal! Column count is " + columnCount + ".");
					}
				}
				
			};
		}
		
		/**
		 * Starting from -1, the first call moves to row 0; with 2 rows the calls return true,
		 * true, then false, and the cursor keeps rising on any further calls.
		 */
		public boolean next(){
			cursor++;
			if(cursor<dataItems.size() && cursor >= 0){
				return true;
			} else {
				return false;
			}
		}
		
		public Object getObject(int index){
			// Throws before the first next() call and after next() has returned false, because the
			// cursor is then -1 or at least the row count.
			if(cursor<dataItems.size() && cursor >= 0){
				if(index>0 && index<=columnCount){
					return dataItems.get(cursor)[index-1];
				}else{
					throw new DartCoreRuntimeException("The column index "+index+" is illegal!");
				}
			}else {
				throw new DartCoreRuntimeException("Current cursor "+cursor+" is illegal!");
			}
		}
		
		public String getString(int index) {
			// Turns the value from getObject into text through the handler, using that column's
			// SQL type.
			return sqlTypeHandler.getAsString(sqlTypes[index -1], getObject(index));
		}

		public void beforeFirst(){
			cursor = -1;
		}
		
		/**
		 * After close, columnCount is 0, so every metadata index check fails.
		 */
		public void close() {
			dataItems = null;
			columnNames = null;
			columnCount = 0;
			cursor = -1;
		}
		
		/**
		 * Counts the rows loaded at construction; setRowCount below does not change this value.
		 */
		public int getRowCount() {
			return dataItems.size();
		}
		public void setRowCount(int rowCount) {
		}
		/**
		 * For example, absolute(1) sets the cursor to 0 and absolute of the row count selects the
		 * last row; 0, negative numbers and numbers past the end return false and leave the cursor
		 * unchanged.
		 */
		@Override
		public boolean absolute(int cursor) {
			// Rows are numbered from 1, as in JDBC and the paged result.
			if(cursor< 1){
				return false;
			} else {
				if(cursor > dataItems.size()){
					return false;
				} else {
					this.cursor = cursor - 1;
					return true;
				}
			}
		}

	}
