/*
 * Adapts the JDBC database resource so it can be built from plain connection settings, wiring its
 * connection factory, metadata extractor and SQL type handler through the shared core settings.
 */
package cn.edu.pelderex.dart.core.sparql.mock;

import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IDbResUtil;
import cn.edu.pelderex.dart.core.resregistry.model.impl.JdbcDbRes;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;

import javax.xml.namespace.QName;

public class MockJdbcDbRes extends JdbcDbRes implements IDbRes {

	private static final long serialVersionUID = 6978971952520111984L;

	public MockJdbcDbRes(QName res) {
		super(res, null, null, null, null, null, null, null);

	}

	public MockJdbcDbRes(QName dbres, String dbType, String driverClass,
			String url, String user, String pwd) {
		super(dbres, dbType, driverClass, url, user, pwd, null, null);

	}

	@Override
	protected void init() {
		IDbResUtil dbResUtil = DartCoreSettings.getInstance().getDbResUtil();
		// Each helper is looked up by dbType; the factory is fetched first so the driver, URL and
		// credentials can be bound to it.
		connFactory = dbResUtil.getConnectionFactory(dbType);
		connFactory.setDataSource(driverClass, jdbcUrl, user, pwd);
		mdExtractor = dbResUtil.getMetaDataExtractor(dbType);
		sqlTypeHandler = dbResUtil.getDbResSqlTypeHandler(dbType);

	}

}
