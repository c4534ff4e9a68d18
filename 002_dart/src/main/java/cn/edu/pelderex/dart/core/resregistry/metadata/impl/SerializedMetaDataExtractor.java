/*
 * Caches relation-space metadata in a file per database resource, using Java serialization.
 * extractMetaData first reads the file and relinks the stored objects to the current resource. If
 * anything fails, such as a missing or unreadable file, it asks the wrapped extractor, writes that
 * result to the file and returns it. The file holds an int count followed by that many
 * relation-space objects, so the write and read methods must keep the same order.
 */
package cn.edu.pelderex.dart.core.resregistry.metadata.impl;

import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;
import cn.edu.pelderex.dart.core.resregistry.metadata.IMetaDataExtractor;
import cn.edu.pelderex.dart.core.resregistry.model.IDbRes;
import cn.edu.pelderex.dart.core.resregistry.model.IRelation;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;
import cn.edu.pelderex.dart.core.resregistry.model.IRelationSpace;
import cn.edu.pelderex.dart.core.utils.UnifiedID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SerializedMetaDataExtractor implements IMetaDataExtractor {
	private static final Log log = LogFactory
			.getLog(SerializedMetaDataExtractor.class);

	/**
	 * Folder for the cache files; it is created on the first write if absent.
	 */
	private String directory = null;

	/**
	 * The fallback source; when null, a failed read ends in an exception.
	 */
	private IMetaDataExtractor orgExtractor = null;

	public SerializedMetaDataExtractor(String serializeFileDir,
			IMetaDataExtractor orgExtractor) {
		this.directory = serializeFileDir;
		this.orgExtractor = orgExtractor;
	}

	/**
	 * Replaces any old file and returns its path, or null after logging any failure, so a failed
	 * write never stops extraction.
	 */
	private String storeMetaData(IDbRes dbRes, Map<String, IRelationSpace> rss) {
		String fileName = this.directory + "/" + getFileName(dbRes);
		try {
			File dir = new File(directory);
			if (!dir.exists())
				dir.mkdirs();
			File f = new File(fileName);
			if (f.exists())
				f.delete();

			ObjectOutputStream outS = new ObjectOutputStream(
					new FileOutputStream(f));
			// The count goes first so the reader knows how many objects follow.
			outS.writeInt(rss.size());
			for (IRelationSpace rs : rss.values()) {
				outS.writeObject(rs);
			}
			outS.flush();
			outS.close();
			return fileName;
		} catch (Exception e) {
			log.error("Error saving metadata to file.", e);
			return null;
		}
	}

	protected String getFileName(IDbRes dbRes) {
		String ns = dbRes.getDbResQName().getNamespaceURI();
		String lp = dbRes.getDbResQName().getLocalPart();
		ns = ns.replaceAll("http://", "_");
		ns = ns.replaceAll("/", "_");
		return ns + "_" + lp;
	}

	/**
	 * Sets the back links on the read objects: each space points to the given dbRes, each relation
	 * to its space and each column to its relation.
	 */
	private void completeLink(Map<String, IRelationSpace> rss, IDbRes dbRes) {
		for (IRelationSpace rs : rss.values()) {
			rs.setDbRes(dbRes);
			for (IRelation r : rs.getRelations()) {
				r.setRelationSpace(rs);
				for (IRelationColumn rc : r.getColumns()) {
					rc.setBaseRelation(r);
				}
			}
		}
	}

	public Map<String, IRelationSpace> extractMetaData(Connection conn,
			IDbRes dbRes) {
		try {
			Map<String, IRelationSpace> rss = new HashMap<String, IRelationSpace>();
			ObjectInputStream inS = new ObjectInputStream(
					new FileInputStream(this.directory + "/"
							+ getFileName(dbRes)));
			int rsCount = inS.readInt();
			// Objects that are not relation spaces still count toward rsCount but are skipped; the
			// kept ones are keyed again by unified ID from dbRes and the space name.
			for (int i = 0; i < rsCount; i++) {
				Object obj = inS.readObject();
				if (obj instanceof IRelationSpace) {
					IRelationSpace rs = (IRelationSpace) obj;
					rss.put(
							UnifiedID.getTableSpaceUnifiedID(dbRes,
									rs.getRelationSpaceName()), rs);
				}
			}
			this.completeLink(rss, dbRes);
			inS.close();
			log.info("Read metadata from file: " + dbRes.getDbResQName());
			return rss;
		} catch (Exception e) {
			log
					.info("Error reading metadata from file,try to extract from database,and save it.");
			if(log.isDebugEnabled()){
				log.debug(dbRes.getDbResQName(),e);
			}
			// The fresh result is returned even when writing the cache file fails.
			if (this.orgExtractor != null) {
				Map<String, IRelationSpace> rss = this.orgExtractor
						.extractMetaData(conn, dbRes);
				String savedFile = this.storeMetaData(dbRes, rss);
				if (savedFile == null) {
					log.error("Error save metadata to file.");
				} else {
					log.info("Save metadata to file: " + savedFile);
				}
				return rss;
			} else {
				log.error("Original extract not defined!!!");
				throw new DartCoreRuntimeException(
						"Original extract not defined!!!");
			}
		}
	}
}
