/*
 * Supplies JDBC connections from a MySQL data source configured once through setDataSource;
 * retrieveConnection refuses until that call has happened, and returnConnection simply closes what
 * it gets.
 */
package cn.edu.pelderex.dart.core.resregistry.connection.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;

import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MySQLConnFactory implements IConnectionFactory {
	private static final Log log = LogFactory.getLog(MySQLConnFactory.class);

	MysqlConnectionPoolDataSource ds = new MysqlConnectionPoolDataSource();
	boolean dsInited = false;

	/**
	 * The driver class name is ignored here, since the MySQL data source needs only URL and
	 * credentials.
	 */
	public void setDataSource(final String className, String jdbcUrl,
			String user, String pwd) {
		ds.setUrl(jdbcUrl);
		ds.setUser(user);
		ds.setPassword(pwd);
		dsInited = true;
	}

	public Connection retrieveConnection() throws SQLException {
		if (dsInited)
			return ds.getConnection();
		else
			throw new DartCoreRuntimeException("DataSource not inited.");
	}

	public void returnConnection(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			// A failed close is logged and not rethrown, so returning a connection never fails the
			// caller.
			log.error("Close db connection error!", e);
		}
	}
}
