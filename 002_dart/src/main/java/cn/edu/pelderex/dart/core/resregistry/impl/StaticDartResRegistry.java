/*
 * Holds database resources in memory, keyed by QName and loaded from a directory of .xml and
 * .resreg files. init resolves the store path as a file-system directory or else as a class path
 * resource, clears earlier content and hands each matching file to parseFile, which subclasses
 * override to swap the parser. init and the add methods are synchronized on the instance, while
 * getDbRes, chooseTempDb and getAllDbRes read the maps without locking.
 */
package cn.edu.pelderex.dart.core.resregistry.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.IDartResRegistry;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.util.ResSaveFileParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: StaticDartResRegistry</p>
 * <p>功能描述: DXRO的Registry对象, DXRO运行静态的资源定义
 * 
 * </p>
 */

public class StaticDartResRegistry implements IDartResRegistry {
	private static final Log log = LogFactory.getLog(StaticDartResRegistry.class) ;
	
    /**
     * Set to true only at the end of init and reset by clear.
     */
    protected boolean inited = false;
	private HashMap<QName, IDbRes> dbRegs = new HashMap<QName, IDbRes>() ;
	/**
	 * Holds those keys of dbRegs that came through addTempDbRes; chooseTempDb draws from it.
	 */
	private HashSet<QName> tempDbs = new HashSet<QName>() ;
	private String storePath ;
	
	public StaticDartResRegistry(String storePath) {
		this.storePath = storePath ;
	}
	
	/**
	 * Not synchronized itself; init calls it while already holding the lock.
	 */
	public void clear() {
		dbRegs.clear() ;
		tempDbs.clear() ;
        inited = false;
	}
	
	public synchronized void init() {
		// A null or empty path returns before clearing and leaves inited as it was, so a fresh
		// registry keeps reporting false.
		if(storePath == null || storePath.length() == 0) {
			return ;
		}
		
		clear() ;
		
		//从File或ClassPath中读入定义
		File dir = new File(storePath) ;
		
		if(!dir.exists()) {
			//从类路径中查找
			URL storeUrl = StaticDartResRegistry.class.getClassLoader().getResource(storePath) ;
			if(storeUrl == null) {
				log.info("Persistent DbRes Reg not found!") ;
				return ;
			}
			try {
				dir = new File(storeUrl.toURI()) ;
			} catch (URISyntaxException | IllegalArgumentException e) {
				// A store inside a jar has no file path.
				log.error("Get DbRes Reg from classpath error.", e) ;
			}
		}
		
		// A classpath resource that resolves to a plain file, or that cannot be converted to a
		// file, is skipped, yet inited still becomes true.
		if(dir.exists() && dir.isDirectory()) {
			// listFiles returns null on an I/O error, which leads to the early return below with
			// inited left false.
			File[] files = dir.listFiles(
					new FileFilter() {
						public boolean accept(File pathname) {
							return pathname.getName().endsWith(".xml")||pathname.getName().endsWith(".resreg");
						}
					}
			) ;
			
			if(files == null) {
				log.info("Persistent DbRes Reg not found!") ;
				return ;
			}
		
			// Files are parsed in listFiles order, which is not defined.
			for(File f : files) {
				parseFile(f) ;
			}
		}		
		inited = true;
	}

	protected void parseFile(File f) {
		try {
			ResSaveFileParser.parseStore(this, f);
		} catch (ConfigurationException e) {
			log.warn(new StringBuilder().append("[File:").append(f.getName()).append("]Persistent DbRes Reg not found or parse error!").toString(), e) ;
		} catch (FileNotFoundException e) {
			log.warn(new StringBuilder().append("[File:").append(f.getName()).append("]Persistent DbRes Reg not found or parse error!").toString(), e) ;
		}		
	}
	
	public synchronized boolean isInited(){
		return inited;
	}
	public synchronized  void addDbRes(QName dbresQName, IDbRes dbRes){
		dbRegs.put(dbresQName, dbRes) ;
	}
	/**
	 * Registers the resource as usual and also marks it as a temp database candidate.
	 */
	public synchronized  void addTempDbRes(QName dbresQName, IDbRes dbRes){
		dbRegs.put(dbresQName, dbRes) ;
		tempDbs.add(dbresQName) ;
	}
	
	public IDbRes getDbRes(QName dbResID) {
		return dbRegs.get(dbResID) ;
	}
	
	/**
	 * Returns the first QName in HashSet iteration order, or null when no temp database was added.
	 */
	public QName chooseTempDb() {
		Iterator<QName> iter = tempDbs.iterator() ;
		if(iter.hasNext())
			return iter.next() ;
		else
			return null ;
	}
	
	/**
	 * Copies the current values into a new array; an empty registry yields a zero-length array.
	 */
	public IDbRes[] getAllDbRes() {
		if(dbRegs != null) {
			Collection<IDbRes> c = dbRegs.values() ;
			return c.toArray(new IDbRes[c.size()]) ;
		} else {
			throw new DartCoreRuntimeException("Resource Registry not initialized!!!") ;
		}
	}
}
