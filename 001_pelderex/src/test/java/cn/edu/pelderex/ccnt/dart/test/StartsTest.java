/*
 * Runs this part's command-line starts in-process and checks what they print or leave behind.
 * capture swaps System.out, System.err and GlobalTool.out for UTF-8 buffers around one run. It
 * restores all three in a finally block, so a start that throws does not leave later tests writing
 * into a buffer. lines then picks out the captured lines that begin with a prefix. The TotalTest
 * start has DartQueryThread workers, so its test joins them before reading the text. The
 * connection tests inspect the data source and pool that ConnTimeTest leaves registered after it
 * runs.
 */
package cn.edu.pelderex.ccnt.dart.test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import cn.edu.pelderex.dart.util.GlobalTool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.ObjectPool;
import org.testng.annotations.Test;

/**
 * Part 001's starts, run from 001_pelderex/run (DartCore/etc) over the database tcmct that
 * 001_pelderex/sql/tcmct.sql loads.
 */
public class StartsTest {

	interface Start {
		void run() throws Exception;
	}

	/** Runs a start with standard output and error captured; returns { out, err }. */
	private static String[] capture(Start start) throws Exception {
		// All three streams are saved first. GlobalTool.out is swapped along with System.out, so
		// text printed through that field is captured too.
		PrintStream out = System.out, err = System.err, toolOut = GlobalTool.out;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(GlobalTool.out = new PrintStream(o, true, "UTF-8"));
		System.setErr(new PrintStream(e, true, "UTF-8"));
		try {
			start.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
			GlobalTool.out = toolOut;
		}
		return new String[] { o.toString("UTF-8"), e.toString("UTF-8") };
	}

	private static List<String> lines(String text, String prefix) {
		List<String> found = new ArrayList<String>();
		// \R matches any line break, including \r\n, so the output splits the same way whatever
		// separator the start prints.
		for (String line : text.split("\\R"))
			if (line.startsWith(prefix))
				found.add(line);
		return found;
	}

	@Test(groups = "starts")
	public void totalTestDumpsTheModelsAndPrintsTheParentOfDahuang() throws Exception {
		String out = capture(() -> {
			TotalTest.main(new String[0]);
			// Joins each live DartQueryThread so that its rows are in the buffer before the output
			// is read.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof DartQueryThread)
					t.join();
		})[0];
		assertTrue(out.contains("<{http://ccnt.cn/mt}tcmct.TCM> <http://ccnt.cn/mt#parent> <{http://ccnt.cn/mt}tcmct.TCM> ."), out);
		// the rows follow the header DartQueryThread prints
		List<String> all = Arrays.asList(out.split("\\R"));
		// Everything after the dashed header line must be exactly one row. If the header is
		// missing, indexOf gives -1, the sublist then starts at 0, and the whole output is
		// compared and fails.
		assertEquals(all.subList(all.indexOf("----------------------") + 1, all.size()), Arrays.asList("泻下药"));
	}

	@Test(groups = "starts")
	public void aliasQueryPrintsTheAliasOfDahuangAndItsDatabase() throws Exception {
		String out = capture(() -> {
			TotalTest.setup();
			TotalTest.sparql(TotalTest.generateQuery());
		})[0];
		assertEquals(lines(out, "data: "), Arrays.asList("data: 大黄"));
		assertEquals(lines(out, "[database] "), Arrays.asList("[database] tcmct"));
	}

	@Test(groups = "starts")
	public void sqlTestPrintsTheRowsItFetched() throws Exception {
		String out = capture(() -> sqlTest.main(new String[0]))[0];
		assertEquals(lines(out, "data: "), Arrays.asList("data: 大黄"));
	}

	@Test(groups = "starts")
	public void connTimeTestConnectsThroughTheSettings() throws Exception {
		String url = "jdbc:mysql://127.0.0.1:3306/tcmct?useSSL=false";
		// These properties are set before ConnTimeTest runs. The user and password keep any values
		// already given on the command line, otherwise falling back to root and an empty password.
		System.setProperty("dart.jdbc.driver", "com.mysql.jdbc.Driver");
		System.setProperty("dart.jdbc.url", url);
		System.setProperty("dart.jdbc.user", System.getProperty("dart.jdbc.user", "root"));
		System.setProperty("dart.jdbc.password", System.getProperty("dart.jdbc.password", ""));
		String err = capture(() -> ConnTimeTest.main(new String[0]))[1];
		// the pooled connection stays open; a failure of either connection prints its stack trace
		assertEquals(ConnTimeTest.dataSource.getUrl(), url);
		assertEquals(ConnTimeTest.dataSource.getNumActive(), 1);
		assertFalse(err.contains("Exception"), err);
	}

	@Test(groups = "starts")
	public void connTimeTestSetsUpItsDriverPoolOnce() throws Exception {
		// its fixed MySQL account may be refused here; the pool is registered either way
		Runnable connect = () -> {
			try {
				ConnTimeTest.returnConnection(ConnTimeTest.getConnection());
			} catch (RuntimeException refused) {
			}
		};
		connect.run();
		// DBCP's PoolingDriver answers URLs with this prefix. The pool named "pool" is fetched
		// after the first connect and compared by identity after the second, so a re-registered
		// pool fails the test.
		PoolingDriver driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
		ObjectPool pool = driver.getConnectionPool("pool");
		connect.run();
		assertTrue(driver.getConnectionPool("pool") == pool);
	}
}
