/*
 * Checks two IDbResSqlTypeHandler implementations against a live scratch database. Before each
 * test, scratch() recreates dart_b_scratch and opens a connection. After each test, dropScratch()
 * drops it, so no table made in one test reaches the next. One test builds a table per handler
 * from the handlers' column type strings. The other binds a null, a two-part stream and an OTHER
 * value through each handler, then reads them back through plain JDBC and through the handler.
 */
package cn.edu.pelderex.dart.core.resregistry.metadata.impl;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.expectThrows;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.sparql.testng.TestDatabases;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * The type handlers on MariaDB, used as the temp-table copy uses them: column types for the
 * CREATE TABLE, values bound into the insert, values read back.
 */
public class SqlTypeHandlerTest {
	/**
	 * Both tests loop over this array, so every check runs once per handler; in the create test
	 * the index also names each handler's table.
	 */
	private final IDbResSqlTypeHandler[] handlers = { new SimpleSqlTypeHandler(), new MySqlSqlTypeHandler() };
	private Connection conn;

	@BeforeMethod
	public void scratch() throws Exception {
		TestDatabases.recreate("dart_b_scratch");
		conn = TestDatabases.connect();
		// connect() opens the server with no default database, so the catalog is set here for the
		// unqualified table names used in the tests.
		conn.setCatalog("dart_b_scratch");
	}

	/**
	 * With alwaysRun the scratch database is dropped and the connection closed even when the test
	 * or the setup before it failed.
	 */
	@AfterMethod(alwaysRun = true)
	public void dropScratch() throws Exception {
		conn.createStatement().execute("DROP DATABASE IF EXISTS dart_b_scratch");
		conn.close();
	}

	@Test
	public void createTableWithBooleanDoubleRealAndTimeColumns() throws Exception {
		// types and display sizes as the driver reports them for such columns
		int[] types = { Types.BOOLEAN, Types.DOUBLE, Types.REAL, Types.DATE, Types.TIME, Types.TIMESTAMP };
		// Each size pairs with the type at the same index, e.g. 22 for DOUBLE and 19 for
		// TIMESTAMP.
		long[] sizes = { 1, 22, 12, 10, 8, 19 };
		for (int h = 0; h < handlers.length; h++) {
			// Tables t0 and t1 keep the two handlers' tables apart in the one scratch database.
			StringBuilder sql = new StringBuilder("create table t").append(h).append(" ( ");
			for (int i = 0; i < types.length; i++)
				sql.append("c").append(i).append(" ").append(handlers[h].getCreateString(types[i], sizes[i]))
						.append(i < types.length - 1 ? ", " : ")");
			// Nothing is asserted: the test passes if the server accepts every generated CREATE
			// TABLE.
			conn.createStatement().execute(sql.toString());
		}
	}

	@Test
	public void writeNullStreamAndOtherThenRead() throws Exception {
		// Both stream columns are BLOB, and the OTHER value goes into a plain VARCHAR(255).
		conn.createStatement().execute("create table w (s VARCHAR(20), b BLOB, l BLOB, o VARCHAR(255))");
		for (IDbResSqlTypeHandler h : handlers) {
			PreparedStatement ps = conn.prepareStatement("insert into w values (?, ?, ?, ?)");
			h.setObject(ps, 1, Types.VARCHAR, 20, null);
			h.setObject(ps, 2, Types.BLOB, 100, null);
			// available() counts only the first part
			h.setObject(ps, 3, Types.BLOB, 100, new SequenceInputStream(
					new ByteArrayInputStream("ab".getBytes()), new ByteArrayInputStream("cd".getBytes())));
			h.setObject(ps, 4, Types.OTHER, 255, "Unsupported Data");
			ps.executeUpdate();
			ps.close();

			final ResultSet rs = conn.createStatement().executeQuery("select * from w");
			rs.next();
			assertNull(rs.getString(1));
			assertNull(rs.getBytes(2));
			// Reading back "abcd" shows that the handler wrote both parts of the sequence, not
			// just the two bytes that the first part reports.
			assertEquals(new String(rs.getBytes(3)), "abcd");
			assertEquals(rs.getString(4), "Unsupported Data");
			assertNull(h.getAsString(Types.VARCHAR, h.getObject(rs, 1, Types.VARCHAR, 20, true)));
			// Asking for a column the result set lacks must come out of the handler as
			// DartCoreRuntimeException.
			expectThrows(DartCoreRuntimeException.class, () -> h.getObject(rs, "no_such_column", Types.VARCHAR, 20, true));
			rs.close();
			// Emptying w leaves only the next handler's row in the table, so rs.next() reads that
			// row.
			conn.createStatement().execute("delete from w");
		}
	}
}
