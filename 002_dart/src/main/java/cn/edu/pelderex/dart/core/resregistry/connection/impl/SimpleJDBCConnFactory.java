/*
 * Hands out JDBC connections from a commons-dbcp BasicDataSource that setDataSource must first
 * configure with driver class, URL and credentials; until then retrieveConnection throws.
 * Returning a connection closes it, which for a DBCP pooled connection gives it back to the pool.
 */
package cn.edu.pelderex.dart.core.resregistry.connection.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SimpleJDBCConnFactory implements IConnectionFactory {
	private static final Log log = LogFactory.getLog(SimpleJDBCConnFactory.class);

	BasicDataSource dataSource = new BasicDataSource();
	/**
	 * Set only by setDataSource; it guards retrieveConnection so the BasicDataSource is never used
	 * unconfigured.
	 */
	boolean isInited = false;

	public Connection retrieveConnection() throws SQLException {
		if (isInited)
			return dataSource.getConnection();
		else
			throw new DartCoreRuntimeException("DataSource not inited.");
	}

	public void returnConnection(Connection conn) {
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			log.error("Close db connection error!", e);
		}
	}

	public void setDataSource(String className, String jdbcUrl, String user,
			String pwd) {
		dataSource.setDriverClassName(className);
		dataSource.setUrl(jdbcUrl);
		dataSource.setUsername(user);
		dataSource.setPassword(pwd);
		isInited = true;
	}

}
