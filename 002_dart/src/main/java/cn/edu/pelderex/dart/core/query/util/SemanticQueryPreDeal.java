/*
 * Prepares a semantic query before planning. preDeal widens the ontology class URIs named in the
 * query model with all their subclasses, fetches the semantic registry entries for those URIs and
 * can narrow them to the entries a selector returns. It then writes join key properties into the
 * query model itself, so the model passed in is changed in place. addQueryProp and
 * createKeyValueNode name new resources from two counters held on the instance, so the names stay
 * distinct across calls on the same object.
 */
package cn.edu.pelderex.dart.core.query.util;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.ontology.IOntologySchema;
import cn.edu.pelderex.dart.core.ontology.model.IOntoClass;
import cn.edu.pelderex.dart.core.query.SemanticQuery;
import cn.edu.pelderex.dart.core.semanticregistry.IDartSemanticRegistry;
import cn.edu.pelderex.dart.core.semanticregistry.IJoinKeyProp;
import cn.edu.pelderex.dart.core.semanticregistry.IRelation2Ontology;
import cn.edu.pelderex.dart.core.utils.DartCoreSettings;
import cn.edu.pelderex.dart.core.utils.ModelParser;
import cn.edu.pelderex.dart.core.utils.ModelToString;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 预处理SPARQL查询，获取相关的semreg和onto
 */
public class SemanticQueryPreDeal {
	private final static Log log = LogFactory.getLog(SemanticQueryPreDeal.class);

	/**
	 * 预处理sparql查询
	 * 
	 * @param query
	 *            SPARQL查询
	 * @param keyPropURL
	 * 			  创建keyProp的前缀
	 * @param semregSelector
	 * 			  semreg筛选器
	 * @return SemanticQuery
	 */
	public SemanticQuery preDeal(Model query, String keyPropURL, ISemregSelector semregSelector) {
		// 获取semreg和onto
		IDartSemanticRegistry semreg = DartCoreSettings.getInstance().getDartSemanticRegistry();
		IOntologySchema onto = DartCoreSettings.getInstance().getDartOntoSchema();

		// 读取URL
		String[] uris = ModelParser.parseOntoURI(query);
		ArrayList<String> uriList = new ArrayList<String>();
		// Each URI is followed at once by its subclasses, depth first; the list is not
		// deduplicated, so a class reached twice appears twice.
		for (String uri : uris) {
			uriList.add(uri);

			// 是否有子节点并有序加入URL序列中
			Model tempModel = ModelFactory.createDefaultModel();
			IOntoClass ontoClass = onto.getOntoClass(tempModel
					.createResource(uri));
			extendSubOntoUris(ontoClass, uriList);
		}
		uris = uriList.toArray(new String[uriList.size()]);

		if (log.isDebugEnabled()) {
			log.debug("Useful ontologis : ");
			for (String uri : uris) {
				log.debug(uri);
			}
		}

		// 获取semreg
		IRelation2Ontology[] r2os_parsed = semreg.getSemRegByOntologyURIs(uris,
				true);

		// 通过筛选器筛选semreg
		IRelation2Ontology[] r2os = null;
		ArrayList<IRelation2Ontology> r2os_array = new ArrayList<IRelation2Ontology>();
		// With a selector, only the registry entries that are also in the selector's list are
		// kept, in the registry's order; without a selector, every entry is used.
		if (semregSelector != null) {
			List<IRelation2Ontology> r2os_selected = semregSelector.getSemReg();
			for (IRelation2Ontology r2o : r2os_parsed) {
				if (r2os_selected.contains(r2o)) {
					r2os_array.add(r2o);
				}
			}
			r2os = r2os_array.toArray(new IRelation2Ontology[r2os_array.size()]);
		} else {
			r2os = r2os_parsed;
		}

		// 获取joinKeyProp，并添加到query中
		for (String uri : uris) {
			IJoinKeyProp[] props = semreg.getJoinKeyPropsByOntologyURI(uri);
			for (IJoinKeyProp kp : props) {
				for (String uri2 : uris) {
					if (!uri2.equals(uri)
							&& kp.getConcernedOntology().contains(uri2)) {
						addQueryProp(query, uri, kp.getPropURI(), onto,
								keyPropURL);
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Query after preProcess:");
			log.debug(ModelToString.getResultAsString(query, ""));
		}

		return new SemanticQuery(query, onto, r2os);
	}

	/**
	 * 添加子节点类并有序加入序列中
	 * 
	 * @param ontoClass
	 *            本体类
	 * @param uriList
	 *            URI列表
	 */
	private void extendSubOntoUris(IOntoClass ontoClass,
			ArrayList<String> uriList) {
		// Pre-order walk: for A with subclasses B, which has C, and D, the list gets B, C, D
		// appended after A.
		if (ontoClass.hasSubOntos()) {
			for (IOntoClass subOnto : ontoClass.getSubOntos()) {
				uriList.add(subOnto.getResource().getURI());
				extendSubOntoUris(subOnto, uriList);
			}
		}
	}

	/**
	 * Counters for generated value node and instance names; they grow for the life of this object
	 * and are never reset.
	 */
	private int keyValueNodeIndex = 0;
	private int keyInstanceNodeIndex = 0;

	/**
	 * 添加需要的keyProp信息
	 * 
	 * @param query
	 *            查询
	 * @param ontoURI
	 *            本体URI
	 * @param propURI
	 *            属性URI
	 * @param onto
	 *            本体信息
	 * @param keyPropURL
	 * 			  创建keyProp的前缀
	 */
	private void addQueryProp(Model query, String ontoURI, String propURI,
			IOntologySchema onto, String keyPropURL) {
		Resource ontoType = query.createResource(ontoURI);
		ResIterator resIter = query.listSubjectsWithProperty(
				DartCoreConstants.RDF_TYPE, ontoType);
		Property keyProp = query.createProperty(propURI);

		Resource ontoRes = null;
		// Only the first subject typed with this class is examined.
		if (resIter.hasNext()) {
			ontoRes = resIter.nextResource();
			StmtIterator stmtIter = ontoRes.listProperties(keyProp);
			// 如果已经有keyProp的statement，则说明keyProp和构建先前已经加入到query中。
			if (stmtIter.hasNext()) {
				if (log.isDebugEnabled()) {
					log.debug("The KeyProp is already added!");
				}
				return;
			}
		} else {
			// No subject has this class yet, so a new instance resource is made, named keyPropURL
			// followed by ?key_var_ins_0 on the first call, and typed with the class.
			ontoRes = query.createResource(keyPropURL + "?key_var_ins_"
					+ (keyInstanceNodeIndex++));
			ontoRes.addProperty(DartCoreConstants.RDF_TYPE, ontoType);
		}
		log.info("Add Key Prop: " + ontoRes + " --> " + keyProp);
		// Each added key property points at a newly created value node.
		ontoRes.addProperty(keyProp, createKeyValueNode(query, keyPropURL));
	}

	/**
	 * 创建vn
	 * 
	 * @param query
	 * @param keyPropURL
	 * @return 新建的值节点资源
	 */
	private Resource createKeyValueNode(Model query, String keyPropURL) {
		// Names run key_var_vn_0, key_var_vn_1 and so on after keyPropURL; the node is typed as a
		// Dart value node and flagged as not selected.
		Resource vn = query.createResource(keyPropURL + "?key_var_vn_"
				+ (keyValueNodeIndex++));
		vn.addProperty(DartCoreConstants.RDF_TYPE,
				DartCoreConstants.RDF_DART_VALUE_NODE);
		vn.addProperty(DartCoreConstants.RDF_DART_VALUE_NODE_IS_SELECTED, false);
		return vn;
	}
}
