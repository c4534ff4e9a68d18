/*
 * Loads a resource registry file, collects every database resource it describes, and runs a fixed
 * SQL query against each one. initialize reads the file twice: once into a SparqlResRegistry,
 * which supplies the resources, and once as XML to read the service address. The three query
 * helpers loop over res and return arrays indexed like it, so initialize must have filled res
 * first.
 */
package cn.edu.pelderex.dart.core.sparql.testng;

import cn.edu.pelderex.dart.core.resregistry.impl.SparqlResRegParser;
import cn.edu.pelderex.dart.core.resregistry.impl.SparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResultMetaData;
import cn.edu.pelderex.dart.core.resregistry.result.impl.PagedJdbcDbResQueryResult;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.namespace.QName;

import org.apache.commons.configuration.XMLConfiguration;

public class DBTest{
	private SparqlResRegistry resReg = null;
	private String resPath = null;
	private IDbRes[] res;
	private String[] namespace;
	private String[] localpart;
	private QName[] qnames;

	private String serviceGroupAddress;

	public static void main(String[] args) throws Exception {
		DBTest test = new DBTest();
		test.resPath = "DartCore-SPARQL/etc/tuto.resreg";
		test.initialize();
		
	}

	//通过resreg文件读取数据库操作的信息
	private void initialize() throws Exception {

		// 初始化res
		//===ResReg===//
		File f = new File(resPath);

		XMLConfiguration store = new XMLConfiguration();

		// 读入ResReg
		if (f.exists()) {
			// The file must exist; otherwise resReg is still null when getAllDbRes is called
			// below.
			resReg = new SparqlResRegistry(resPath);

			SparqlResRegParser.parseStore(resReg, f);

			// The same file is also loaded as plain XML so that the serviceGroupInfo.address key
			// can be read directly.
			store.load(new FileInputStream(f), "UTF-8");
		}
		//res实例化
		res = new IDbRes[resReg.getAllDbRes().length];
		res = resReg.getAllDbRes();

		//==SemanticService info
		//核心服务层种SPARQL服务地址
		serviceGroupAddress = store.getString("serviceGroupInfo.address");

		//记录每个数据库资源的QName
		namespace = new String[res.length];
		localpart = new String[res.length];
		qnames = new QName[res.length];
		// namespace, localpart and qnames are parallel to res, with position i describing res[i].
		for (int i = 0; i < res.length; i++) {
			namespace[i] = res[i].getDbResQName().getNamespaceURI();
			localpart[i] = res[i].getDbResQName().getLocalPart();
			qnames[i] = new QName(namespace[i], localpart[i]);
		}
		
		// The return values are discarded; these calls only run each resource against the student
		// table.
		this.getSqlTypeHandlers();
		this.execQuery("select * from student",PagedJdbcDbResQueryResult.class);
		this.getMetaDatas("select * from student");
	
	}
	
	public IDbRes[] getRes() {
		return res;
	}
	
	//获取数据库类型
	public IDbResSqlTypeHandler[] getSqlTypeHandlers(){

		IDbResSqlTypeHandler[] handlers = new IDbResSqlTypeHandler[res.length];
		
		for (int i = 0; i < res.length; i++) {
			handlers[i] = res[i].getSqlTypeHandler();
		}
		
		return handlers;
	}
	
	public IDbResQueryResult[] execQuery(String sql,Class resultType) {

		IDbResQueryResult[] results = new IDbResQueryResult[res.length];
		
		for (int i = 0; i < res.length; i++) {
			results[i] = res[i].execQuery(sql, resultType); 	
		}
		return results;
	}
	
	/**
	 * Runs the query again on every resource, always with the paged JDBC result type, and keeps
	 * only each result's metadata.
	 */
	public IDbResQueryResultMetaData[] getMetaDatas(String sql){

		IDbResQueryResultMetaData[] metaDatas = new IDbResQueryResultMetaData[res.length];
		for (int i = 0; i < res.length; i++) {
			
			metaDatas[i] = res[i].execQuery(sql, PagedJdbcDbResQueryResult.class).getMetaData(); 
		
		}
		return metaDatas;
	}


}
