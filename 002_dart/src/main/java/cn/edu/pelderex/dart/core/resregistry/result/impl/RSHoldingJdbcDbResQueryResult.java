/*
 * Wraps one JDBC query as an IDbResQueryResult: the constructor borrows a connection from the
 * factory, runs the SQL and keeps the statement, result set and its metadata in fields that every
 * later call reads. Cursor moves and data reads go straight to the held ResultSet, and each column
 * value is converted by the type handler using that column's SQL type and display size.
 * SQLExceptions from these calls come back as unchecked DartCoreRuntimeException. The caller must
 * call close when done, which releases the result set and statement and hands the connection back
 * to the factory.
 */
package cn.edu.pelderex.dart.core.resregistry.result.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreResourceReleaseException;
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

/**
 * 此类为IDbResQueryResult的实现<br>
 * 使用JDBC Connection获得ResultSet，并将ResultSet的访问通过IDbResQueryResult接口暴露出去。
 * 
 */
public class RSHoldingJdbcDbResQueryResult implements IDbResQueryResult {
	/**
	 * Borrowed from connFac in the constructor; it is handed back only in close, or at once if the
	 * query in the constructor fails.
	 */
	private Connection conn;
	private Statement stmt;
	private ResultSet rs;
	/**
	 * Read once in the constructor; the metadata view, getObject and getString all take column
	 * types and sizes from this cached copy.
	 */
	private ResultSetMetaData rsMeta;

	private IConnectionFactory connFac;
	/**
	 * Converts raw column values; getObject uses it to read a value and getString uses it again to
	 * turn that value into text.
	 */
	private IDbResSqlTypeHandler sqlTypeHandler;

	/**
	 * 获取记录条数
	 * 
	 * @return
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * 设置记录条数
	 * 
	 * @param rowCount
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * Stays -1 until setRowCount is called, because running the query does not fill it in.
	 */
	private int rowCount = -1;

	/**
	 * 构造器
	 * 
	 * @param sql
	 *            要查询的SQL
	 * @param connFac
	 *            数据库链接工厂
	 * @param sqlTypeHandler
	 *            SQL类型处理器，在获取数据时调用
	 * @throws SQLException
	 *             查询出错
	 */
	public RSHoldingJdbcDbResQueryResult(String sql, IConnectionFactory connFac, IDbResSqlTypeHandler sqlTypeHandler)
			throws SQLException {
		this.connFac = connFac;

		// The connection is taken before the query runs; if createStatement or executeQuery throws
		// here, the connection goes back to the factory before the constructor exits.
		this.conn = connFac.retrieveConnection();
		this.sqlTypeHandler = sqlTypeHandler;

		try {
			// Scrollable, so that beforeFirst and absolute can move the cursor back.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			rs = stmt.executeQuery(sql);
			rsMeta = rs.getMetaData();
		} catch (SQLException e) {
			// The caller never receives a half-built object, so the borrowed connection is handed
			// back here before the original SQLException is rethrown.
			connFac.returnConnection(conn);
			throw e;
		}

	}

	/**
	 * 获取元数据信息
	 * 
	 * @return
	 */
	@Override
	public IDbResQueryResultMetaData getMetaData() {
		// Each call builds a new view backed by the same cached rsMeta; indexes are 1-based as in
		// JDBC, getJavaType gives the class name string and getColumnSize gives the display size.
		return new IDbResQueryResultMetaData() {

			@Override
			public int getColumnCount() {
				try {
					return rsMeta.getColumnCount();
				} catch (SQLException e) {
					throw new DartCoreRuntimeException("Get ResultSet MetaData Error.", e);
				}
			}

			@Override
			public String getColumnName(int index) {
				try {
					return rsMeta.getColumnName(index);
				} catch (SQLException e) {
					throw new DartCoreRuntimeException("Get ResultSet MetaData Error.", e);
				}
			}

			@Override
			public String getJavaType(int index) {
				try {
					return rsMeta.getColumnClassName(index);
				} catch (SQLException e) {
					throw new DartCoreRuntimeException("Get ResultSet MetaData Error.", e);
				}
			}

			@Override
			public int getSqlType(int index) {
				try {
					return rsMeta.getColumnType(index);
				} catch (SQLException e) {
					throw new DartCoreRuntimeException("Get ResultSet MetaData Error.", e);
				}
			}

			@Override
			public int getColumnSize(int index) {
				try {
					return rsMeta.getColumnDisplaySize(index);
				} catch (SQLException e) {
					throw new DartCoreRuntimeException("Get ResultSet MetaData Error.", e);
				}
			}

			@Override
			public String getSqlTypeName(int index) {
				try {
					return rsMeta.getColumnTypeName(index);
				} catch (SQLException e) {
					throw new DartCoreRuntimeException("Get ResultSet MetaData Error.", e);
				}
			}
		};
	}

	/**
	 * 同{@link ResultSet#next()}
	 * 
	 * @return
	 */
	@Override
	public boolean next() {
		try {
			return rs.next();
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Iterating ResultSet Error.", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult#getObject
	 * (int)
	 */
	@Override
	public Object getObject(int index) {
		try {
			// The column's java.sql.Types code and display size come from the cached metadata so
			// the handler can pick a conversion; the final argument is always false from this
			// class.
			return sqlTypeHandler.getObject(rs, index, rsMeta.getColumnType(index),
					rsMeta.getColumnDisplaySize(index), false);
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Get ResultSet Data Error.", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult#getString
	 * (int)
	 */
	@Override
	public String getString(int index) {
		try {
			int sqlType = rsMeta.getColumnType(index);

			// The value is read through getObject first, so a string is produced in two steps: the
			// handler reads the value from the ResultSet, then formats it for the same SQL type.
			return sqlTypeHandler.getAsString(sqlType, getObject(index));
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Get ResultSet MetaData Error.", e);
		}
	}

	/**
	 * 同{@link ResultSet#beforeFirst()}
	 */
	@Override
	public void beforeFirst() {
		try {
			rs.beforeFirst();
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Iterating ResultSet Error.", e);
		}
	}

	/**
	 * 同{@link ResultSet#absolute(int row)}
	 */
	@Override
	public boolean absolute(int cursor) {
		try {
			// Follows JDBC absolute rules: 1 is the first row and -1 the last; the result is false
			// when the cursor lands outside the rows.
			return rs.absolute(cursor);
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Iterating ResultSet Error.", e);
		}
	}

	/**
	 * 关闭ResultSet，Statement，以及Connection<br>
	 * 其中Connection，将被归还到链接池
	 * 
	 * @throws DartCoreResourceReleaseException
	 *             关闭、释放资源时出错
	 */
	@Override
	public void close() throws DartCoreResourceReleaseException {
		try {
			// Resources are released innermost first: result set, then statement, then the
			// connection goes back to connFac rather than being closed.
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			throw new DartCoreResourceReleaseException("Close ResultSet Error.", e);
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			throw new DartCoreResourceReleaseException("Close Statement Error.", e);
		}
		if (conn != null) {
			connFac.returnConnection(conn);
		}
	}
}
