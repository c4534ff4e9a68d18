package cn.edu.pelderex.dart.core.sparql.testng;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test databases on 127.0.0.1:3306, rebuilt by the project's own CreateDB once per JVM.
 */
public class TestDatabases {
	/**
	 * Static, so every test class in one JVM shares the single build; it is read and set only
	 * under buildDartTest's lock.
	 */
	private static boolean dartTestBuilt = false;

	static {
		// The starts read their credentials from these properties; this machine's root has none.
		System.setProperty("dart.jdbc.user", System.getProperty("dart.jdbc.user", "root"));
		System.setProperty("dart.jdbc.password", System.getProperty("dart.jdbc.password", ""));
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useUnicode=true&characterEncoding=UTF-8",
				System.getProperty("dart.jdbc.user"), System.getProperty("dart.jdbc.password"));
	}

	public static void recreate(String... dbs) throws SQLException {
		Connection conn = connect();
		try {
			Statement st = conn.createStatement();
			for (String db : dbs) {
				// Any earlier contents are dropped. Database names go into the SQL exactly as
				// given.
				st.execute("DROP DATABASE IF EXISTS " + db);
				st.execute("CREATE DATABASE " + db);
			}
		} finally {
			conn.close();
		}
	}

	/** darttest1 and darttest2 as CreateDB builds them on empty databases. */
	public static synchronized void buildDartTest() throws SQLException {
		// Later calls reuse the databases as they are, even if an earlier test changed them.
		if (!dartTestBuilt) {
			recreate("darttest1", "darttest2");
			CreateDB.main(new String[0]);
			dartTestBuilt = true;
		}
	}

	/** The single number that a query such as a count gives. */
	public static int queryInt(String sql) throws SQLException {
		Connection conn = connect();
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			// Only the first column of the first row is read.
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}
}
