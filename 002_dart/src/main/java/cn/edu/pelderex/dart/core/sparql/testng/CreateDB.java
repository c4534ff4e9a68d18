/*
 * Builds two small MySQL sample schemas and fills them with rows. Each create method returns an
 * ordered SQL array: the table definition comes first (preceded by a drop only for friend), then
 * the inserts. main runs these arrays one statement at a time through two Statement objects. The
 * first database gets course, student and friend. The second gets student1, course1, choose and
 * teacher, where choose and teacher hold foreign keys into student1 and course1, so call order
 * matters as much as array order.
 */
package cn.edu.pelderex.dart.core.sparql.testng;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class CreateDB{
	   /**
	    * The array holds 13 statements: the CREATE TABLE, then 12 inserts with ids 1 to 12, which
	    * the primary key on id keeps unique. Without IF NOT EXISTS, the CREATE throws SQLException
	    * if course already exists.
	    */
	   String [] createCourse  (){
		   //创建数据库的表的SQL定义
		   String[] sqls = new String[] { 
				   "CREATE TABLE "+"`course` (" +
				   "`name` varchar(100) NOT NULL default '',"+
				  "`id` int(11) NOT NULL default '0',"+
				   "primary key(`id`))",
				   "insert into course (name,id) values('Discrete Mathematics',1)",
				   "insert into course (name,id) values('Operating System',2)",
				   "insert into course (name,id) values('Computing Theory',3)",
				   "insert into course (name,id) values('The theory of computation',4)",
				   "insert into course (name,id) values('Artificial Intelligence',5)",
				   "insert into course (name,id) values('Data Mining',6)",
				   "insert into course (name,id) values('The Computer Architecture',7)",
				   "insert into course (name,id) values('Computer Security',8)",
				   "insert into course (name,id) values('Java Programing Language',9)",
				   "insert into course (name,id) values('Distributed Database System',10)",
				   "insert into course (name,id) values('The kernel of Linux',11)",
				   "insert into course (name,id) values('Using Z',12)",
		   
			};
			return sqls;
		   
	   }
	   
	   /**
	    * No primary key is declared, so each row is one (student, course) pair, and a student's
	    * id, age, name and sex repeat on every row. For example, studentId 3 has eight rows,
	    * courseId 4 through 11. The courseId values 4 to 12 match ids from createCourse, but no
	    * foreign key enforces that match.
	    */
	   String [] createStudent  (){
		   //创建数据库的表的SQL定义
		   String[] sqls = new String[] { 
				   "CREATE TABLE "+"`student` (" +
				   "`studentId` int(11) NOT NULL default '0',"+
				   "`age` int(11) NOT NULL default '0',"+
				   "`name` varchar(100) NOT NULL default '',"+
				   "`sex` varchar(100) NOT NULL default '',"+
				   "`courseId` int(11) NOT NULL default '0')",
				   
				   "insert into student (studentId,age,name,sex,courseId) values(1,21,'Mike','male',4)",
				   "insert into student (studentId,age,name,sex,courseId) values(1,21,'Mike','male',5)",
				   "insert into student (studentId,age,name,sex,courseId) values(1,21,'Mike','male',6)",
				   "insert into student (studentId,age,name,sex,courseId) values(1,21,'Mike','male',7)",
				   
				   "insert into student (studentId,age,name,sex,courseId) values(2,23,'Anna','female',4)",
				   "insert into student (studentId,age,name,sex,courseId) values(2,23,'Anna','female',5)",
				   "insert into student (studentId,age,name,sex,courseId) values(2,23,'Anna','female',6)",
				   
				   "insert into student (studentId,age,name,sex,courseId) values(3,25,'Joe','male',4)",
				   "insert into student (studentId,age,name,sex,courseId) values(3,25,'Joe','male',5)",
				   "insert into student (studentId,age,name,sex,courseId) values(3,25,'Joe','male',6)",
				   "insert into student (studentId,age,name,sex,courseId) values(3,25,'Joe','male',7)",
				   "insert into student (studentId,age,name,sex,courseId) values(3,25,'Joe','male',8)",
				   "insert into student (studentId,age,name,sex,courseId) values(3,25,'Joe','male',9)",
				   "insert into student (studentId,age,name,sex,courseId) values(3,25,'Joe','male',10)",
				   "insert into student (studentId,age,name,sex,courseId) values(3,25,'Joe','male',11)",
				   
				   "insert into student (studentId,age,name,sex,courseId) values(4,22,'mary','female',7)",
				   "insert into student (studentId,age,name,sex,courseId) values(4,22,'mary','female',8)",
				   "insert into student (studentId,age,name,sex,courseId) values(4,22,'mary','female',9)",
				   "insert into student (studentId,age,name,sex,courseId) values(4,22,'mary','female',10)",
				   "insert into student (studentId,age,name,sex,courseId) values(4,22,'mary','female',11)",
				   "insert into student (studentId,age,name,sex,courseId) values(4,22,'mary','female',12)",
		   
			};
			return sqls;
	   }
	   /**
	    * Here studentId is the primary key, so each student has a single row; ids 4, 5 and 6 are
	    * the ones choose refers to.
	    */
	   String [] createStudent1  (){
		   //创建数据库的表的SQL定义
		   String[] sqls = new String[] { 
				   
				   "CREATE TABLE "+"`student1` (" +
				   "`studentId` int(11) NOT NULL default '0',"+
				   "`age` int(11) NOT NULL default '0',"+
				   "`name` varchar(100) NOT NULL default '',"+
				   "`sex` varchar(100) NOT NULL default '',"+
				   "primary key(`studentId`))",
				   
				   "insert into student1 (studentId,name,age,sex) values(4,'Mike',24,'male')",
				   "insert into student1 (studentId,name,age,sex) values(5,'Anna',25,'female')",
				   "insert into student1 (studentId,name,age,sex) values(6,'Joe',23,'male')",
			};
			return sqls;
	   }
	   
	   /**
	    * Each row links a student1 id to a course1 id, and the composite key allows each pair
	    * once. The foreign keys require student1 and course1 to exist, holding ids 4 to 6 and 10
	    * to 12, before this array runs. Deleting a referenced row cascades to its choose rows.
	    */
	   String [] createSelect  (){
		   //创建数据库的表的SQL定义
		   String[] sqls = new String[] { 
				   
				   "CREATE TABLE "+"`choose` (" +
				   "`studentid` int(11) NOT NULL default '0',"+
				   "`courseid` int(11) NOT NULL default '0',"+
				   "primary key(`studentid`,`courseid`),"+
				   "foreign key (`studentid`)"+
				   " references `student1`(`studentId`)"+
				   "on delete cascade,"+
				   "foreign key (`courseid`) "+
				   "references `course1`(`id`)"+
				   "on delete cascade)",
				   
				   "insert into choose (studentid,courseid) values(4,10)",
				   "insert into choose (studentid,courseid) values(5,11)",
				   "insert into choose (studentid,courseid) values(6,12)",
			};
			return sqls;
	   }
	   /**
	    * Ids 10 to 12 are the values that choose and teacher insert as courseid, so this array
	    * must run before both.
	    */
	   String [] createCourse1  (){
		   //创建数据库的表的SQL定义
		   String[] sqls = new String[] { 
				   
				   "CREATE TABLE "+"`course1` (" +
				   "`name` varchar(100) NOT NULL default '',"+
				   "`id` int(11) NOT NULL default '0',"+
				   "primary key(`id`))",
				   
				   "insert into course1 (name,id) values('Discrete Mathematics',10)",
				   "insert into course1 (name,id) values('Operating System',11)",
				   "insert into course1 (name,id) values('Computing Theory',12)",
			};
			return sqls;
	   }
	   
	   /**
	    * The first element drops the table of the connection's own database, so the array can run
	    * on either database.
	    */
	   String [] createFriend  (){
		   //创建数据库的表的SQL定义
		   String[] sqls = new String[] { 
				   
				   "DROP TABLE IF EXISTS `friend`",
				   "CREATE TABLE "+"`friend` (" +
				   "`id` int(11) NOT NULL default '0',"+
				   "`fid` int(11) NOT NULL default '0',"+
				   "primary key(`id`,`fid`))",
				   
				   "insert into friend (id,fid) values(1,2)",
				   "insert into friend (id,fid) values(2,3)",
				   "insert into friend (id,fid) values(1,3)",
				   "insert into friend (id,fid) values(3,4)",
			};
			return sqls;
	   }
	   
	   /**
	    * courseid references course1, so this must run after createCourse1; each teacher points at
	    * course 10, 11 or 12.
	    */
	   String [] createTeacher  (){
		   //创建数据库的表的SQL定义
		   String[] sqls = new String[] { 
				   
				   "CREATE TABLE "+"`teacher` (" +
				   "`name` varchar(100) NOT NULL default '',"+
				   "`id` int(11) NOT NULL default '0',"+
				   "`sex` varchar(100) NOT NULL default '',"+
				   "`age` int(11) NOT NULL default '0',"+
				   "`courseid` int(11) NOT NULL default '0',"+
				   "primary key(`id`),foreign key"+
				   " (`courseid`) references `course1`(`id`)"+
				   "  on delete cascade)",
				   
				   "insert into teacher (id,age,name,sex,courseid) values(7,45,'Steve','male',10)",
				   "insert into teacher (id,age,name,sex,courseid) values(8,46,'Lucy','female',11)",
				   "insert into teacher (id,age,name,sex,courseid) values(9,47,'Cristina','female',12)",
			};
			return sqls;
	   }
	   
	   /**
	    * Any SQLException stops every remaining statement; it is printed, and main returns
	    * normally without rethrowing.
	    */
	   public static void main(String[] args) {
		   
		   CreateDB cdb=new CreateDB();
		    //数据库驱动类  
	        String jdbcDriver = "com.mysql.jdbc.Driver";     

	       // Both connections read user and password from the same system properties,
	       // dart.jdbc.user and dart.jdbc.password, with defaults when unset; only the database
	       // name in the URL differs.
	       String jdbcUrl = "jdbc:mysql://127.0.0.1:3306/darttest1?characterEncoding=GB2312&useUnicode=true";  
	       // 数据库用户名  
	       String user = System.getProperty("dart.jdbc.user", "root");     
	       // 数据库密码  
	       String pwd = System.getProperty("dart.jdbc.password", "<db-password>");   
	       //源数据库驱动类  
	        String jdbcDriver1 = "com.mysql.jdbc.Driver";     

	       String jdbcUrl1 = "jdbc:mysql://127.0.0.1:3306/darttest2?characterEncoding=GB2312&useUnicode=true";  
	       // 数据库用户名  
	       String user1 = System.getProperty("dart.jdbc.user", "root");   
	       // 数据库密码  
	       String pwd1= System.getProperty("dart.jdbc.password", "<db-password>"); 
	       Connection conn=null;
	       Statement stat=null;
	       Connection conn1=null;
	       Statement stat1=null;
	       try {
		       // Loading the driver class registers it with DriverManager so getConnection can
		       // resolve the jdbc:mysql URL; a missing driver lands in the ClassNotFoundException
		       // branch.
		       Class.forName(jdbcDriver);    
		       conn=DriverManager.getConnection(jdbcUrl,user,pwd);
		       stat=conn.createStatement();
		       
		       Class.forName(jdbcDriver1);    
		       conn1=DriverManager.getConnection(jdbcUrl1,user1,pwd1);
		       stat1=conn1.createStatement();
			   
		        // Statements run in array order, so each CREATE TABLE precedes its inserts; a
		        // table that already exists makes the CREATE throw and skips everything after it.
		        for(String s: cdb.createCourse()){  //循环建表
			        stat.execute(s);
				   }
		        for(String s: cdb.createStudent()){  //循环建表
			       stat.execute(s);
				   }
		        for(String s: cdb.createFriend()){  //循环建表
					   stat.execute(s);
				   }
		        // student1 and course1 are filled before choose and teacher, whose foreign keys
		        // need those rows to exist.
		        for(String s: cdb.createStudent1()){  //循环建表
					   stat1.execute(s);
				   }
		        for(String s: cdb.createCourse1()){  //循环建表
					   stat1.execute(s);
				   }
		        for(String s: cdb.createSelect()){  //循环建表
					   stat1.execute(s);
				   }
		        for(String s: cdb.createTeacher()){  //循环建表
					   stat1.execute(s);
				   }
		        // friend is rebuilt on both databases. Its leading DROP TABLE IF EXISTS lets this
		        // rerun succeed on the first database, which already received friend above.
		        for(String s: cdb.createFriend()){  //循环建表
					   stat.execute(s);
					   stat1.execute(s);
				   }
	    }catch(ClassNotFoundException e){  
	    	e.printStackTrace();
	    } catch (SQLException e) {
		       e.printStackTrace();
		       System.out.println(e.getMessage());
		}
	}
}
