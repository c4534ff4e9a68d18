package cn.edu.pelderex.dart.util;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;

public class GlobalTool {
	/**Connection Pool */
	public static BasicDataSource dataSource =
			new BasicDataSource();
	
	
	/**Standard out stream. setPrintStream could change this*/
	public static PrintStream out = System.out;
	
	/**used by the function generateTempRelVarName()
	 */
	public static int varCount = 0;
		
    /**
     * Concatenates with "-" separators, e.g. ("a","p","b") gives "a-p-b"; hyphens inside the parts
     * make the result ambiguous.
     */
    public static String genericJoinUri(String subUri,
    		String predicateUri, String objUri){
    	
    	String content="";
    	content +=subUri+"-"+predicateUri+"-"+objUri;
    	
    	return content;
    	
	}
    
    /**
     * Generate a temporary name for semantic join in SemanticRegistry
     * @return temporary rel name
     */
    public static String generateTempRelVarName() {
    	// Names are unique only within one run, since the counter is static and starts at 0
    	// ("my_var_0", "my_var_1", ...).
    	return "my_var_"+ getNextVarCount();		
    }
    
    /**
     * Retrieve a pooled connection for the database
     * @param className DriverClass name
     * @param jdbcUrl   jdbc url for the database
     * @param user      user name for the database
     * @param pwd       user pwd for the database
     * @return the connection corresponding to the database
     * @throws SQLException 
     */
    public static Connection retrieveConnection(String className,
    		String jdbcUrl, String user,String pwd) throws SQLException {
    	
    	// Every call overwrites the settings of the one shared pool, so callers that use different
    	// databases affect each other.
    	GlobalTool.dataSource.setDriverClassName(className);
    	GlobalTool.dataSource.setUrl(jdbcUrl);
    	GlobalTool.dataSource.setUsername(user);
    	GlobalTool.dataSource.setPassword(pwd);
    	
    	return GlobalTool.dataSource.getConnection();
    	
    }
    
    /**
     * Print message
     * @param message 
     */
    public static void PrintMessage(String message) {
    	out.println(message);
    }
    
    /**
     * Set the PrintOutStream
     * @param fileName
     */
    public static void setPrintStream(String fileName) {

    	try {
			// On failure the error is printed and out keeps its previous stream; the replaced
			// stream is not closed.
			out = new PrintStream(new FileOutputStream(fileName));
		} catch (Exception ex) {
			ex.printStackTrace();
	    }
    	
    }
      
    public static int getNextVarCount() {
    	// Post-increment returns the value before incrementing; it is unsynchronized, so
    	// concurrent callers can get the same number.
    	return varCount++;
    }
    public static void PrintMessage(String fileName, String message) {

    	try {
    		// Opens the file fresh on each call, truncating earlier content, and this local stream
    		// shadows the static out; it is closed once written.
    		PrintStream out = new PrintStream(new FileOutputStream(fileName));
    		out.println(message);
    		out.close();
		}catch (Exception ex) {
			ex.printStackTrace();
	    }
    	
    }
}
