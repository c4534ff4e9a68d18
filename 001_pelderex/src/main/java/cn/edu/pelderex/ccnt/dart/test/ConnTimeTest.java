package cn.edu.pelderex.ccnt.dart.test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

public class ConnTimeTest  {

	public ConnTimeTest() {
		super();
	}

	/**
	 * This is shared by every caller, and setDataSource overwrites its settings in place.
	 */
	public static BasicDataSource dataSource = new BasicDataSource();
	private static PoolingDriver driver = null;

	public static void main(String args[]) {

		String className = System.getProperty("dart.jdbc.driver", "oracle.jdbc.driver.OracleDriver");
		String jdbcUrl = System.getProperty("dart.jdbc.url", "jdbc:oracle:thin:@10.214.33.111:1521:tcm");
		String user = System.getProperty("dart.jdbc.user", "tcm");
		String pwd = System.getProperty("dart.jdbc.password", "<password>");

		ConnTimeTest.setDataSource(className, jdbcUrl, user, pwd);
		
		try {
			// The pooled connection and the DriverManager connection below are both opened and
			// never closed.
			dataSource.getConnection();
			
			// The driver class must be loaded before the DriverManager call below can resolve this
			// URL.
			Class.forName(className);
			
			DriverManager.getConnection(jdbcUrl, user, pwd);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * 建立apache dbcp连接池并注册到PoolingDriver
	 */
	private static void setUpDriverPool(String name, String url) throws SQLException {
		    // First, we'll need a ObjectPool that serves as the
		    // actual pool of connections.
		    //
		    // We'll use a GenericObjectPool instance, although
		    // any ObjectPool implementation will suffice.
		if (driver == null || !Arrays.asList(driver.getPoolNames()).contains(name))
		{
		    try {
		    	ObjectPool connectionPool = new GenericObjectPool();

			    // Next, we'll create a ConnectionFactory that the
			    // pool will use to create Connections.
			    // We'll use the DriverManagerConnectionFactory,
			    // using the connect string passed in.
			    ConnectionFactory connectionFactory =
			        new DriverManagerConnectionFactory(url,null);
		    

		    // Now we'll create the PoolableConnectionFactory, which wraps
		    // the "real" Connections created by the ConnectionFactory with
		    // the classes that implement the pooling functionality.
		    new PoolableConnectionFactory(connectionFactory,
		        connectionPool,
		        null,null,false,true);
		    
	// set up the pool dataSource
            Class.forName("org.apache.commons.dbcp.PoolingDriver");

			// This lookup works only after the PoolingDriver class is loaded, because loading it
			// registers it with DriverManager.
			driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
			// Connections are handed out through the URL prefix plus this name, as getConnection
			// builds it.
			driver.registerPool(name, connectionPool);	
		    } catch (ClassNotFoundException ex){
		    	System.out.println("fuck");
		    	throw new RuntimeException(ex);
		    }
		}
		
	}

	/**
	 * Each call loads the MySQL driver and may set up a pool before asking for a pooled
	 * connection; the caller owns the result and should pass it to returnConnection.
	 */
	public static Connection getConnection() {
		Connection con = null;
		try {
			String driver = "com.mysql.jdbc.Driver";
			String url = "jdbc:mysql://localhost:3306/mysql?user=root&password=<password>";
			String poolName = "pool";
			// Load JDBC driver
			Class.forName(driver);
			setUpDriverPool(poolName, url);
			// The URL is "jdbc:apache:commons:dbcp:pool", so it resolves to the pool registered
			// just above.
			con = DriverManager
					.getConnection("jdbc:apache:commons:dbcp:" + poolName);
		} catch (ClassNotFoundException cnfe) {
				throw new RuntimeException("无法装入数据库引");

		} catch (SQLException sqle) {
			throw new RuntimeException("无法打开数据库连");
		}
		return con;
	}

	public static void returnConnection(Connection conn) {

		try {
			if (conn != null)
				conn.close();
		} catch (SQLException e) {

			e.toString();
		}

	}

	/**
	 * These settings apply to the shared static data source.
	 */
	public static void setDataSource (	String className,         
		   	  String jdbcUrl,
		   	  String user,
		   	  String pwd){
	    
		ConnTimeTest.dataSource.setDriverClassName(className);
		ConnTimeTest.dataSource.setUrl(jdbcUrl);
		ConnTimeTest.dataSource.setUsername(user);
		ConnTimeTest.dataSource.setPassword(pwd);
	}
}
