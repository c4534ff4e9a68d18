/*
 * Describes one database reached over JDBC and loads its structure once, when the object is built.
 * The constructor stores the connection settings and calls init(). init() uses dbType to fetch a
 * connection factory, a metadata extractor and a SQL type handler from the shared settings. It
 * then borrows one connection and fills the inherited relationSpaces from the extractor. After
 * that, execQuery builds query result objects by reflection and gives each one the SQL text, the
 * same connection factory and the type handler, so running the query is left to the result class.
 */
package cn.edu.pelderex.dart.core.resregistry.model.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.connection.IConnectionFactory;
import cn.edu.pelderex.dart.core.resregistry.metadata.IDbResSqlTypeHandler;
import cn.edu.pelderex.dart.core.resregistry.metadata.IMetaDataExtractor;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IDbResUtil;
import cn.edu.pelderex.dart.core.resregistry.result.IDbResQueryResult;
import cn.edu.pelderex.dart.core.resregistry.result.impl.NullDbResQueryResult;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * <p/>
 * <b>Description:</b> This class is used to present a
 * database resource. A database resource is a group of
 * inter-related data logically put together for different
 * users. This resources provide entry point for accessing
 * these source and contain or links to the meta data about
 * the resource.
 *
 */

public class JdbcDbRes extends BaseDbRes implements IDbRes {

	private static final long serialVersionUID = -5984254613776314268L;

	private static final Log log = LogFactory.getLog(JdbcDbRes.class);
	
	protected String driverClass;
	
	protected String jdbcUrl;
	
	protected String user;
	
	protected String pwd;
	
	protected String dbType;
	
	/**
	 * Not serialized. This field and the two below are assigned only in init(), so a copy read
	 * back from a stream holds null here until init() runs again.
	 */
	protected transient IConnectionFactory connFactory;
	

	protected transient IMetaDataExtractor mdExtractor;
	
	protected transient IDbResSqlTypeHandler sqlTypeHandler;
	
	/**
	 * Get jdbc driver class
	 * 
	 * 
	 * @return
	 * String
	 */
	public String getDriverClass() {
		return driverClass;
	}
	/**
	 * Set jdbc driver class name
	 * 
	 * 
	 * @param driverClass
	 * void
	 */
	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}
	/**
	 * Get jdbc url
	 * 
	 * 
	 * @return
	 * String
	 */
	public String getJdbcUrl() {
		return jdbcUrl;
	}
	/**
	 * Set jdbc url
	 * 
	 * 
	 * @param jdbcUrl
	 * void
	 */
	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}
	
	/**
	 * Construct the database resource
	 * 
	 * 
	 * @param dbres
	 * @param dbType
	 * @param driverClass
	 * @param url
	 * @param user
	 * @param pwd
	 * @param includeFilters
	 * @param excludeFilters
	 */
	public JdbcDbRes(QName dbres, String dbType, String driverClass, String url, String user,
			String pwd, Collection<String> includeFilters, Collection<String> excludeFilters) {
		super(dbres);
		this.driverClass = driverClass;
		this.jdbcUrl = url;
		this.user = user;
		this.pwd = pwd;
		this.dbType = dbType;
		// Every field is assigned before init(), because init() passes this object to the metadata
		// extractor and reads dbType and the connection settings.
		this.includeFilters = includeFilters;
		this.excludeFilters = excludeFilters;
		// If the metadata cannot be read, construction ends with DartCoreRuntimeException, so no
		// instance exists without its relation spaces.
		init();
	}
	
	protected void init() {
		IDbResUtil dbResUtil = DartCoreSettings.getInstance().getDbResUtil();
		// All three helpers are chosen by dbType. The data source must be set on the factory
		// before the first connection is taken below.
		this.connFactory = dbResUtil.getConnectionFactory(dbType);
		connFactory.setDataSource(driverClass, jdbcUrl, user, pwd);
		this.mdExtractor = dbResUtil.getMetaDataExtractor(dbType);
		this.sqlTypeHandler = dbResUtil.getDbResSqlTypeHandler(dbType);
		Connection conn = null;
		try {
			// A single connection serves the whole metadata extraction.
			conn = connFactory.retrieveConnection();
			if (log.isDebugEnabled()) {
				log.debug("Extract meta data from JDBC data resource: " + this.dbResQName);
			}
			// Replaces the inherited relationSpaces with whatever the extractor builds for this
			// resource.
			this.relationSpaces = mdExtractor.extractMetaData(conn, this);
		} catch (SQLException e) {
			throw new DartCoreRuntimeException("Retrieve JDBCRes metadata error.", e);
		}catch(Exception e){
			// Any other failure of the extractor ends construction the same way.
			log.debug("Oracle DB Error: "+e.toString());
			throw new DartCoreRuntimeException("Retrieve JDBCRes metadata error.", e);
		} finally {
			// Runs on success and failure alike. conn is still null if retrieveConnection itself
			// threw, and then there is nothing to return to the factory.
			if (conn != null) {
				this.connFactory.returnConnection(conn);
			}
		}
	}
	
	public IConnectionFactory getConnFactory() {
		return this.connFactory;
	}
	
	/**
	 * Class.getInterfaces lists only the interfaces the class itself declares. A class that gets
	 * IDbResQueryResult from a superclass, or through a sub-interface, is therefore reported as
	 * unsupported.
	 */
	private boolean isSupportedResultType(Class resultType) {
		for (Class inter : resultType.getInterfaces()) {
			if (inter.equals(IDbResQueryResult.class)) {
				return true;
			}
		}
		return false;
	}
	
	public IDbResQueryResult execQuery(String sql, Class resultType) {
		// A null query gives a NullDbResQueryResult instead of an exception and never touches the
		// connection factory.
		if (sql == null) {
			return new NullDbResQueryResult();
		}
		IConnectionFactory connF = this.getConnFactory();
		if (isSupportedResultType(resultType)) {
			if (log.isDebugEnabled()) {
				log.debug("Create DbResQueryResult: " + resultType.getName());
			}
			try {
				// The result class must declare a constructor taking exactly (String,
				// IConnectionFactory, IDbResSqlTypeHandler). For example, a class with only a
				// no-argument constructor ends in NoSuchMethodException, which is wrapped below.
				Constructor cons = resultType.getDeclaredConstructor(
						new Class[] {String.class, IConnectionFactory.class, IDbResSqlTypeHandler.class});
				return (IDbResQueryResult) cons.newInstance(new Object[]{sql, connF, this.sqlTypeHandler});
			} catch (SecurityException e) {
				throw new DartCoreRuntimeException("Exec Query Error.", e);
			} catch (NoSuchMethodException e) {
				throw new DartCoreRuntimeException("Exec Query Error.", e);
			} catch (IllegalArgumentException e) {
				throw new DartCoreRuntimeException("Exec Query Error.", e);
			} catch (InstantiationException e) {
				throw new DartCoreRuntimeException("Exec Query Error.", e);
			} catch (IllegalAccessException e) {
				throw new DartCoreRuntimeException("Exec Query Error.", e);
			} catch (InvocationTargetException e) {
				throw new DartCoreRuntimeException("Exec Query Error.", e);
			}
		} else {
			// Reached for any type that fails isSupportedResultType, before any constructor
			// lookup.
			throw new DartCoreRuntimeException("Exec Query Error. The ResultType " + resultType.getName() + " is not supported!");
		}
	}
	
	public String getDbType() {
		return this.dbType;
	}
	public String getPwd() {
		return pwd;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	
	public IDbResSqlTypeHandler getSqlTypeHandler() {
		return this.sqlTypeHandler;
	}
}
