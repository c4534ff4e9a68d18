/*
 * Generates bulk random test data, sending identical statements to two databases. For each of
 * eight letters it creates 70 narrow tables, named letter plus 1 to 70, and one wide table, letter
 * plus 0, whose columns z0 to z70 mirror them. main must call createTables before instertData, and
 * a second createTables run fails on the existing tables.
 */
package cn.edu.pelderex.dart.core.sparql.testng;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class CreateTestData{
      String jdbcDriver="com.mysql.jdbc.Driver";
      String jdbcUrl1 = "jdbc:mysql://127.0.0.1:3306/dartdb?characterEncoding=GB2312&amp;useUnicode=true";  
      String jdbcUrl2 = "jdbc:mysql://127.0.0.1:3306/dartdb1?characterEncoding=GB2312&amp;useUnicode=true";  
      String user = System.getProperty("dart.jdbc.user", "root");     
      String pwd = System.getProperty("dart.jdbc.password", "<db-password>");    
      /**
       * Sets the number of narrow tables per letter; plus one, it gives both the wide table's
       * column count and each random array's length.
       */
      int total_table_number=70;
      /**
       * Number of rows inserted per letter into the wide table and into each narrow table that
       * gets filled.
       */
      int total_record=10;
      
      String letter[]={"A","B","C","D","E","F","G","H"};
      public void createTables(){
    	    
    	    Connection conn1=null;
 	        Statement stat1=null;
  	        Connection conn2=null;
  	        Statement stat2=null;
  	    try{
  	    	Class.forName(jdbcDriver);
            conn1 = DriverManager.getConnection(jdbcUrl1, user, pwd);
  	        stat1 = conn1.createStatement();
  	    	conn2 = DriverManager.getConnection(jdbcUrl2, user, pwd);
  	        stat2 = conn2.createStatement();
  	    	for(int i=0;i<letter.length;i++){
  	    		int count=0;
	            // star_sql gains one column per narrow table, so A0 ends with 71 varchar columns,
	            // z0 to z70, keyed on z0.
	            String star_sql ="CREATE TABLE "+letter[i]+"0"+"("+"z0"+" varchar("+100+"),";
	            while(count<total_table_number){
  	    	       count++;
  	               String sqls ="CREATE TABLE "+letter[i]+count+"("+
  	                      "z2"+" varchar("+100+") ,"+"z1"+" varchar("+100+") , "+
  	                      "primary key(z1))";
                   stat1.executeUpdate(sqls);
                   stat2.executeUpdate(sqls);
                   star_sql=star_sql+"z"+count+" varchar("+100+") ,";
               }
              star_sql=star_sql+"primary key(z0))";
              stat1.executeUpdate(star_sql);
              stat2.executeUpdate(star_sql);
  	    	
            }
    
  	    }catch(ClassNotFoundException e){  
  	    	e.printStackTrace();
  	    } catch (SQLException e) {
	        e.printStackTrace();
	        System.out.println(e.getMessage());
  	    }
      }
	   /**
	    * Returns 71 strings (total_table_number + 1), each the text of a Math.random() double in
	    * [0, 1).
	    */
	   public String[] generateRandomData(){
	        int i;
	        String random[] =new String[total_table_number+1];
	        for(i=0;i<=total_table_number;i++){
	            random[i]=String.valueOf(Math.random());
	        }
	        return random;
	    }
      
      
	public void instertData(){
    	Connection conn1=null;
 	    Statement stat1=null;
  	    Connection conn2=null;
  	    Statement stat2=null;
  	      try{
  	    	Class.forName(jdbcDriver);
	        conn1 = DriverManager.getConnection(jdbcUrl1, user, pwd);
	        stat1 = conn1.createStatement();
	    	conn2 = DriverManager.getConnection(jdbcUrl2, user, pwd);
	        stat2 = conn2.createStatement();
	        for(int j=0;j<letter.length;j++){
	    	  for(int i=0;i<total_record;i++){
	              String[] random=generateRandomData();
	              String star_sql="insert into "+letter[j]+"0 values('"+random[0]+"'"+",";
	              String sqls;
	              // count runs 1 to 69, so narrow table count gets z1 = random[count] and z2 =
	              // random[count+1], and table 70 of each letter gets no rows. The wide row takes
	              // random[0] to random[69], then random[70] below: exactly 71 values for z0 to
	              // z70.
	              for(int count=1;count<total_table_number;count++){
	                  sqls="insert into "+letter[j]+count+"(z1,z2) values('"+random[count]+"','"+random[count+1]+"')";
	                  stat1.executeUpdate(sqls);
	                  stat2.executeUpdate(sqls);
	                  star_sql=star_sql+"'"+random[count]+"',";
	              }
	              star_sql=star_sql+"'"+random[total_table_number]+"')";
	              stat1.executeUpdate(star_sql);
	    	       stat2.executeUpdate(star_sql);
	    	  }
	          
	    	}
  	      }catch(ClassNotFoundException e){  
  	    	e.printStackTrace();
  	      } catch (SQLException e) {
	        e.printStackTrace();
	        System.out.println(e.getMessage());
  	      }
	}
	
	public static void main(String[] args){
		CreateTestData cdb=new CreateTestData();
        cdb.createTables();
        cdb.instertData();
	}
}
