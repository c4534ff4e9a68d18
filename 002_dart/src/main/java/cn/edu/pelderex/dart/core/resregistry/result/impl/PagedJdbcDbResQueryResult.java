/*
 * Reads a query result in blocks of at most BufferSize rows, keeping only the current block in
 * memory and re-running the stored SQL on a scroll-insensitive statement whenever a row outside
 * that block is needed. The constructor loads the column metadata and the block starting at row 1.
 * next, absolute and beforeFirst move two cursors together, cursor as the zero-based slot inside
 * the block and globalCursor as the one-based row number in the whole result, and call getBlock
 * when the target row leaves the block. Each getBlock call takes its own connection from the
 * factory and returns it before it ends.
 */
package cn.edu.pelderex.dart.core.resregistry.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResultMetaData;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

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
 * A dbResQueryResult implement class which limit the buffer size. dbResQueryResult tend to use getString() ,so it works as Scroll cursor.It  only save *buffersize* rows of data and buffersize is *queryResultBufferSize* 
 */
public class PagedJdbcDbResQueryResult implements IDbResQueryResult{
	private static final Log log = LogFactory.getLog(JdbcDbRes.class);
	/**
	 * Read once, when the class is initialised, and then shared by every instance.
	 */
	private static final int BufferSize = DartCoreSettings.getInstance().getQueryResultBufferSize();
	String orgSql;
	IConnectionFactory connFactory;
	IDbResSqlTypeHandler sqlTypeHandler;
	List<Object[]> dataItems;
	int columnCount ;
	int rowCount;// total record number, set through setRowCount
	String[] columnNames ;
	String[] javaTypes;
	int[] colSizes;
	int[] sqlTypes;
	String[] sqlTypeNames;
	
	int cursor = -1; // The first, cursor should be 0. before that, cursor is -1;
	/**
	 * Every move keeps globalCursor - cursor equal to the row number of the block's first item,
	 * which is how absolute and beforeFirst locate the block.
	 */
	int globalCursor = 0;// The first, globalCursor should be 1
	
	public PagedJdbcDbResQueryResult(String sql,IConnectionFactory connFactory,IDbResSqlTypeHandler sqlTypeHandler) throws SQLException{
		this.orgSql = sql;
		this.connFactory = connFactory;
		this.sqlTypeHandler = sqlTypeHandler;
		// Metadata is read only on this first load; every later block reuses the arrays filled
		// here.
		dataItems = getBlock(1,BufferSize,true);
	}
	
	private  List<Object[]>  getBlock(int fromItemIndex,int blockSize,boolean updataMetaData)  throws SQLException{
		if(log.isDebugEnabled())
			log.debug("Get a New DataBlock in globalIndex:"+fromItemIndex);
		List<Object[]> data = new ArrayList<Object[]>(blockSize);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = connFactory.retrieveConnection();
			// A scroll-insensitive result set lets rs.absolute jump straight to the first wanted
			// row.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,  
	                ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(orgSql);
			if(updataMetaData)
				initMetaData(rs);
			boolean absoluteSucc = false;
			// absolute returns false when no row has that number, for example one past the end,
			// and the method then returns an empty list.
			absoluteSucc = rs.absolute(fromItemIndex);
			int count = 0;
			// Example with blockSize 3 and fromItemIndex 4: row 4 is copied first, then the loop
			// adds rows 5 and 6 and stops once count reaches 3.
			if(absoluteSucc&& count<blockSize){
				Object[] dataItem = new Object[columnCount];
				for(int i = 0;i<columnCount ;i ++){
					dataItem[i] = sqlTypeHandler.getObject(rs, i+1, sqlTypes[i],colSizes[i],true);
				}
				data.add(dataItem);
				count++;
				while(rs.next()&&count<blockSize){
					dataItem = new Object[columnCount];
					for(int i = 0;i<columnCount ;i ++){
						dataItem[i] = sqlTypeHandler.getObject(rs, i+1, sqlTypes[i],colSizes[i],true);
					}
					data.add(dataItem);
					count++;
				}
			}
		} finally {
				// Close failures are only logged, so the statement still closes and the connection
				// is still handed back.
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
				if(conn != null)
					connFactory.returnConnection(conn);
			}
		return data;
	}
	
	private void initMetaData(ResultSet rs) throws SQLException{
		ResultSetMetaData meta = rs.getMetaData();
		columnCount = meta.getColumnCount();
		
		columnNames = new String[columnCount];
		javaTypes = new String[columnCount];
		colSizes = new int[columnCount];
		sqlTypes = new int[columnCount];
		sqlTypeNames = new String[columnCount];
		
		for(int i = 0;i<columnCount ;i ++){
			columnNames[i] = meta.getColumnName(i+1);
			javaTypes[i] = meta.getColumnClassName(i+1);
			colSizes[i] = meta.getColumnDisplaySize(i+1);
			sqlTypes[i] = meta.getColumnType(i+1);
			sqlTypeNames[i] = meta.getColumnTypeName(i+1);
		}
	}
	public IDbResQueryResultMetaData getMetaData() {
		return new IDbResQueryResultMetaData() {
			@Override
			public int getColumnCount() {
				return columnCount;
			}

			@Override
			public String getColumnName(int index) {
				if (index <= columnCount && index > 0) {
					return columnNames[index - 1];
				} else {
					throw new DartCoreRuntimeException("The column index "
							+ index + " is illegal! Column count is "
							+ columnCount + ".");
				}
			}

			@Override
			public String getJavaType(int index) {
				if (index <= columnCount && index > 0) {
					return javaTypes[index - 1];
				} else {
					throw new DartCoreRuntimeException("The column index "
							+ index + " is illegal! Column count is "
							+ columnCount + ".");
				}
			}

			@Override
			public int getSqlType(int index) {
				if (index <= columnCount && index > 0) {
					return sqlTypes[index - 1];
				} else {
					throw new DartCoreRuntimeException("The column index "
							+ index + " is illegal! Column count is "
							+ columnCount + ".");
				}
			}

			@Override
			public int getColumnSize(int index) {
				if (index <= columnCount && index > 0) {
					return colSizes[index - 1];
				} else {
					throw new DartCoreRuntimeException("The column index "
							+ index + " is illegal! Column count is "
							+ columnCount + ".");
				}
			}

			@Override
			public String getSqlTypeName(int index) {
				if (index <= columnCount && index > 0) {
					return sqlTypeNames[index - 1];
				} else {
					throw new DartCoreRuntimeException("The column index "
							+ index + " is illegal! Column count is "
							+ columnCount + ".");
				}
			}
		};
	}
	
	/**
	 * Example with BufferSize 3: after the constructor, cursor is -1 and globalCursor is 0; three
	 * calls reach rows 1 to 3, and the fourth raises cursor to 3, loads rows 4 to 6 starting at
	 * globalCursor 4, and resets cursor to 0.
	 */
	public boolean next() {
		cursor++;
		globalCursor++;
		if(cursor<0){
			return false;
		} else if(cursor>=dataItems.size()){
			try {
				dataItems = getBlock(globalCursor,BufferSize,false);
				cursor = 0;
				// An empty block means no row has number globalCursor, so the result is exhausted,
				// and getObject throws because slot 0 does not exist.
				if(dataItems.size() != 0){
					return true;
				}else {
					return false;
				}
			} catch (SQLException e) {
				// The SQLException is wrapped in an unchecked exception because this method
				// declares no checked exception.
				throw new DartCoreRuntimeException("Get Data Block Error",e);
			}
		} else {
			return true;
		}
	}

	public String getString(int index) {
		return sqlTypeHandler.getAsString(sqlTypes[index -1], getObject(index));
	}

	public Object getObject(int index) {
		if(cursor<dataItems.size() && cursor >= 0){
			if(index>0 && index<=columnCount){
				Object data = dataItems.get(cursor)[index-1];
				// A SQL null comes back as an empty string, so this method never returns null, and
				// getString converts that empty string.
				return data == null? "":data;
			}else{
				throw new DartCoreRuntimeException("The column index "+index+" is illegal!");
			}
		}else {
			throw new DartCoreRuntimeException("Current cursor "+cursor+" is illegal!");
		}
	}

	/**
	 * A reload is only needed when the block in memory does not start at row 1 (globalCursor -
	 * cursor is the row number of its first item); otherwise the first block is still in memory.
	 */
	public void beforeFirst() {
			if(globalCursor - cursor != 1){
				try {
					dataItems = getBlock(1,BufferSize,false);
				} catch (SQLException e) {
					throw new DartCoreRuntimeException("Get Data Block Error",e);
				}
			}
			// With globalCursor 0 and cursor -1, the next call to next() lands on row 1 at slot 0
			// of the first block.
			cursor = -1;	
			globalCursor = 0;
	}

	public void close() {
		// The list is cleared rather than set to null, and columnCount 0 makes every metadata
		// index check fail.
		dataItems.clear();
		columnNames = null;
		columnCount = 0;
		cursor = -1;
		globalCursor = 0;
	}

	@Override
	public boolean absolute(int cursor) {
		// Example: with a 3-row block starting at row 4, globalCursor 5 and cursor 1, absolute(6)
		// gives gap 1 and cursor 2 within the block, while absolute(7) reloads starting at row 7
		// and sets cursor to 0.
		if(isInCurrentPage(cursor)){
			int gap = cursor - this.globalCursor;
			this.globalCursor = cursor;
			this.cursor += gap;
			return true;
		}else {
			try {
				globalCursor = cursor;
				dataItems = getBlock(globalCursor,BufferSize,false);
				this.cursor = 0;
				// On false, globalCursor names a row that does not exist and the block is empty,
				// so getObject throws until another move succeeds.
				if(dataItems.size() != 0){
					return true;
				}else {
					return false;
				}
			} catch (SQLException e) {
				throw new DartCoreRuntimeException("Get Data Block Error",e);
			}
		}
	}
	/**
	 * Maps a one-based row number to a block slot by applying the same gap to cursor as to
	 * globalCursor, then checks that the slot lies inside the block.
	 */
	private boolean isInCurrentPage(int cursor){
		int gap = cursor - this.globalCursor;
		int newCursor = gap + this.cursor;
		return newCursor< dataItems.size() && newCursor >=0;
	}
	/**
	 * Returns only what setRowCount stored, which is 0 until it is called; loading blocks never
	 * counts the rows.
	 */
	@Override
	public int getRowCount() {
		return rowCount;
	}

	@Override
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

}
