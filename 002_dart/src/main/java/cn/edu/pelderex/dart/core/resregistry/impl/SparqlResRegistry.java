/*
 * Extends the static registry for SPARQL use: store files are read by SparqlResRegParser instead
 * of the base parser, URIs of the form {namespace}local.a.b resolve to nested database models, and
 * resources given a temp table space feed a map from which chooseTempDbSpace picks. The base
 * class's init calls parseFile for each store file, and the parser calls back into addDbRes and
 * getDbModelByUri, so temp spaces are recorded during init.
 */
package cn.edu.pelderex.dart.core.resregistry.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.ISparqlResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IDbModel;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: SparqlResRegistry</p>
 * <p>功能描述: DXRO运行时的Registry对象, 记录临时表空间</p>
 *
 */

public class SparqlResRegistry extends StaticDartResRegistry implements ISparqlResRegistry {
	private static final Log log = LogFactory.getLog(SparqlResRegistry.class) ;
	
	public SparqlResRegistry(String storePath){
		super(storePath);
	}
	@Override
	protected void parseFile(File f) {
		try {
			SparqlResRegParser.parseStore(this, f);
		} catch (ConfigurationException e) {
			log.warn(new StringBuilder().append("[File:").append(f.getName()).append("]Persistent DbRes Reg not found or parse error!").toString(), e) ;
		} catch (FileNotFoundException e) {
			log.warn(new StringBuilder().append("[File:").append(f.getName()).append("]Persistent DbRes Reg not found or parse error!").toString(), e) ;
		}		
	}
	
	/**
	 * Example: for {ns}db.s.t the QName is (ns, db); the loop then asks the resource for child
	 * {ns}db.s and that child for {ns}db.s.t, passing the whole URI prefix each time rather than
	 * just the segment.
	 */
	public IDbModel getDbModelByUri(String uri){
		if(uri == null)
			return null;
		int qns = uri.indexOf('}');
		if(qns < 0)
			return null;
		// With no dot after '}', the rest of the string is the local part; start then passes the
		// end, the loop is skipped and the resource itself is returned.
		int qlp = uri.indexOf('.',qns);
		if(qlp < 0)
			qlp = uri.length();
		IDbRes dbres = this.getDbRes(new QName(uri.substring(1,qns),uri.substring(qns+1,qlp)));
		IDbModel dm = dbres;
		int start = qlp+1,end = uri.indexOf('.',start);
		if(end < 0)
			end = uri.length();
		while(end > start && dm != null){
			dm = dm.getChild(uri.substring(0,end));
			start=end+1;
			end = uri.indexOf('.',start);
			if(end < 0)
				end = uri.length();
		}
		// When the walk from the resource fails, it is repeated from a relation space whose isNull
		// is true; if several match, the last one iterated wins, and if none match the result
		// stays null.
		if(dm ==null && dbres!=null){//查找关系子空间
			for(IRelationSpace rs: dbres.getRelationSpaces())
				if(rs.isNull()){
					dm = rs;
				}
			start = qlp+1;
			end = uri.indexOf('.',start);
			if(end < 0)
				end = uri.length();
			while(end > start && dm != null){
				dm = dm.getChild(uri.substring(0,end));
				start=end+1;
				end = uri.indexOf('.',start);
				if(end < 0)
					end = uri.length();
			}
		}
		return dm;
	}
	
	/**
	 * Keyed by resource QName, so registering the same resource again replaces its temp space.
	 */
	private HashMap<QName,IRelationSpace> tempTableSpaces = new HashMap<QName,IRelationSpace>();
	
	/*
	 * 选择一个关系表空间作为临时relation的目标空间
	 */
	public IRelationSpace chooseTempDbSpace()
	{
		//TODO 采用负载均衡策略
		Collection<IRelationSpace> rses= tempTableSpaces.values();
		// Throws when no resource was added with a temp space; otherwise returns whichever value
		// the HashMap iterates first.
		if(rses.isEmpty())
			throw new DartCoreRuntimeException("No temp tablespace available!");
		return tempTableSpaces.values().iterator().next();
	}
	
	 /**
	  * The resource enters the base map even without a temp space. The string null, in any letter
	  * case, selects the null relation space named by the unified id, a dot and
	  * NULL_RELATION_SPACE_NAME; any other name is looked up as given.
	  */
	 public synchronized  void addDbRes(QName dbresQName, IDbRes dbRes, String tempTableSpace){
		 super.addDbRes(dbresQName, dbRes);
		 IRelationSpace rs;
		 if((tempTableSpace == null) || ("".equals(tempTableSpace)))
			return;
		 if("null".equalsIgnoreCase(tempTableSpace)) 
		 	rs = dbRes.getRelationSpace(dbRes.getUnifiedID()+ "."+ IRelationSpace.NULL_RELATION_SPACE_NAME);
		 else 		 
		 	rs = dbRes.getRelationSpace(tempTableSpace);
		 tempTableSpaces.put(dbresQName, rs);
	 }	
}
