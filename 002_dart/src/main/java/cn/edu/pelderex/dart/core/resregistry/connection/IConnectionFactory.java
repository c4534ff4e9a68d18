package cn.edu.pelderex.dart.core.resregistry.connection;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionFactory {

	/**
	 * 
	 * @param className
	 *            驱动全名
	 * @param jdbcUrl
	 * @param user
	 * @param pwd
	 */
	void setDataSource(String className, String jdbcUrl, String user, String pwd);

	/**
	 * Fails unless setDataSource has been called first; callers hand the connection back through
	 * returnConnection.
	 */
	Connection retrieveConnection() throws SQLException;

	void returnConnection(Connection conn);

}
