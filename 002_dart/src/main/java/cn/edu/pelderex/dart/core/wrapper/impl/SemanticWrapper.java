/*
 * Builds an RDF model from a query result by instantiating the query graph once for each data
 * item. wrapperResult rewinds the result, and for each row addNextDataItem walks the query
 * subjects that are not value nodes. addNewResource maps each query resource to a result resource,
 * and addNewResProps copies its properties, recursing into object resources. Variable resources
 * get URIs built from their key values or the row's hash. Selected value nodes become typed
 * resources holding the cell value, and unselected ones are dropped. The query, schema and
 * value-node map must be set before wrapperResult runs.
 */
package cn.edu.pelderex.dart.core.wrapper.impl;

import cn.edu.pelderex.dart.core.DartCoreConstants;
import cn.edu.pelderex.dart.core.exceptions.DartCoreException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreResultInvalidException;
import cn.edu.pelderex.dart.core.ontology.IOntologySchema;
import cn.edu.pelderex.dart.core.query.IValueNode;
import cn.edu.pelderex.dart.core.query.ValueNode;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResult;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IQueryResultMetaData;
import cn.edu.pelderex.dart.core.query.sqlplan.result.IResultDataItem;
import cn.edu.pelderex.dart.core.query.util.Judges;
import cn.edu.pelderex.dart.core.wrapper.ISemanticWrapper;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceRequiredException;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FileName: SemanticWrapper.java
 * Description: 语义包装器,默认只支持RDF形式输出.
 *      需要设定ontoSchema, query和selected valueNodes
 */
public class SemanticWrapper implements ISemanticWrapper {
    private static final Log log = LogFactory.getLog(SemanticWrapper.class);

    private Model query;
    private IOntologySchema ontoSchema;
    /**
     * Keyed by query resource. addNewResource and generateNewResUri cast each looked-up value to
     * ValueNode.
     */
    private HashMap valueNodes = new HashMap();
    // Query resources whose properties were already added for the current data item.
    private Set<Resource> filledResources = new HashSet<Resource>();

    /**
     * 包装RDF结果.
     */
    public Model wrapperResult(IQueryResult sqr) throws SQLException,
            DartCoreException {
        // All three inputs are checked here because the row methods use them with no further
        // checks. The default empty map passes this check.
        if (query == null || ontoSchema == null || valueNodes == null)
            throw new DartCoreException("Not enough infomation for wrapper.");

        Model rdfResult = ModelFactory.createDefaultModel();

        // Rewinding first lets repeated calls on the same result each see every row. All rows go
        // into one new model, so resources whose URIs come out equal across rows merge into a
        // single resource.
        sqr.beforeFirst();
        while (sqr.next()) {
            addNextDataItem(query, sqr, rdfResult);
        }

        return rdfResult;
    }

    private Model addNextDataItem(Model query, IQueryResult sqr,
                                  Model rdfResult) throws DartCoreResultInvalidException, SQLException {
        IResultDataItem dataItem = sqr.getDataItem();
        // Cleared for each row, so every query resource gets its properties copied again with the
        // new row's values, but at most once within one row.
        filledResources.clear();
        ResIterator resIter = query.listSubjects();
        while (resIter.hasNext()) {
            Resource res = resIter.nextResource();
            // Value-node subjects are not used as starting points; they enter the result only when
            // reached as objects through addNewResProps.
            if (Judges.isValueNode(res))
                continue;
            else
                addNewResource(res, rdfResult, sqr, dataItem);
        }

        resIter.close();
        return rdfResult;
    }

    private Resource addNewResource(Resource oldRes, Model newRdfResult,
                                    IQueryResult sqr, IResultDataItem dataItem)
            throws DartCoreResultInvalidException, SQLException {
        Resource newRes;
        IQueryResultMetaData metaData = sqr.getMetaData();

        // Three cases: a variable value node becomes a per-row value resource or is dropped; any
        // other variable gets a generated URI; a non-variable resource keeps its query URI.
        if (Judges.isVar(oldRes) && Judges.isValueNode(oldRes)) {
            if (log.isDebugEnabled()) {
                log.debug("Selected ValueNode: " + oldRes.getNameSpace()
                        + " -- " + oldRes.getLocalName());
            }
            // The lookup uses the query resource itself as the key, so the map must hold each
            // value node under that exact resource.
            ValueNode vn = (ValueNode) valueNodes.get(oldRes);
            if (vn.isSelected()) {
                newRes = newRdfResult.createResource(generateNewValueNodeUri(
                        sqr, dataItem, vn, oldRes));
                // The cell is located by the column name the metadata assigns to this value node.
                // A null cell is written as the literal string NULL.
                Object data = dataItem.getData(metaData.getColumnName(vn));
                String value = (data == null) ? "NULL" : data.toString();
                newRes.addProperty(DartCoreConstants.RDF_DART_VALUE_NODE_VALUE,
                        value);
                newRes.addProperty(DartCoreConstants.RDF_TYPE,
                        DartCoreConstants.RDF_DART_VALUE_NODE);
                // Value-node resources return before addNewResProps, so only the value and type
                // properties are set on them.
                return newRes;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Unselected ValueNode: " + oldRes.getNameSpace()
                            + " -- " + oldRes.getLocalName());
                }
                // A null return makes addNewResProps leave out the link to this value node.
                return null;
            }
        } else if (Judges.isVar(oldRes)) {
            // Else if the uriref is a Var, not a original uri
            if (log.isDebugEnabled()) {
                log.debug("Var Resource: " + oldRes.getNameSpace() + " -- "
                        + oldRes.getLocalName());
            }

            newRes = newRdfResult.createResource(generateNewResUri(sqr,
                    dataItem, oldRes));
        } else {
            // Else if the uri is original uri.
            if (log.isDebugEnabled()) {
                log.debug("Normal Resource: " + oldRes.getNameSpace() + " -- "
                        + oldRes.getLocalName());
            }

            // A non-variable resource gets the same URI in every row, so properties from all rows
            // collect on one result resource, limited by the multi-valued check in addNewResProps.
            newRes = newRdfResult.createResource(oldRes.getURI());
        }

        // Iterator the properties, once per data item for each query resource
        if (filledResources.add(oldRes))
            addNewResProps(oldRes, newRdfResult, sqr, dataItem, newRes);

        return newRes;
    }

    /**
     * 获取本体的类型
     */
    private Resource getTypeOntoClassOf(Resource res) {
        if (!res.hasProperty(DartCoreConstants.RDF_TYPE))
            return null;

        // With several rdf:type statements, the loop keeps the last one the iterator yields. A
        // resource with no type gives null.
        Resource type = null;
        StmtIterator stmtIter = res.listProperties(DartCoreConstants.RDF_TYPE);
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.nextStatement();
            type = stmt.getResource();
        }
        stmtIter.close();
        return type;
    }

    /**
     * Each property of the query resource is handled in one of three ways. Literal and blank
     * objects are copied as they are. Resource objects are mapped through addNewResource and
     * linked. URI objects that cannot be read as resources are copied as they are. Every branch
     * skips a statement when the new resource already has the predicate and the schema does not
     * mark it multi-valued for the query resource's type.
     */
    private void addNewResProps(Resource oldRes, Model newRdfResult, IQueryResult sqr, IResultDataItem dataItem, Resource newRes) throws DartCoreResultInvalidException, SQLException {
        StmtIterator stmtIter = oldRes.listProperties();                                                                // 遍历本体资源的所有属性.

        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.nextStatement();
            // asNode().isURI() is false for literals and blank nodes, so both take this branch.
            if (!stmt.getObject().asNode().isURI()) {                                                                   // 如果属性值不是URI, 即不是值对象, 则直接添加属性.
                if (log.isDebugEnabled()) {
                    log.debug("Not a URI Object, not a resource.");
                }
                // 若该属性已存在于新资源中, 且本体中不是多值属性, 则不重复添加
                Property predicate = stmt.getPredicate();
                // For example, when a single-valued label was already set from an earlier row on a
                // non-variable resource, the earlier value stays and this row's value is dropped.
                if (newRes.hasProperty(predicate) && !ontoSchema.isMultipleProp(getTypeOntoClassOf(oldRes), predicate)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Not multiple Prop and already added.");
                        log.debug(oldRes + " -- " + predicate);
                    }
                } else {
                    newRes.addProperty(predicate, stmt.getObject());
                }

            } else {                                                                                                    // 如果属性值是URI, 但是否是资源, 还要另外判断
                try {
                    // 若该属性已存在于新资源中, 且本体中不是多值属性, 则不重复添加
                    Property predicate = stmt.getPredicate();
                    // The check runs before the recursion, so when a single-valued link already
                    // exists, the object resource is not built for this row at all.
                    if (newRes.hasProperty(predicate) && !ontoSchema.isMultipleProp(getTypeOntoClassOf(oldRes), predicate)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Not multiple Prop and already added.");
                        }
                    } else {
                        // Recurses into the object resource. A resource already filled for this
                        // data item is only linked, so a cycle in the query graph ends there.
                        Resource obj = stmt.getResource();                                                              // 如果是资源, 递归调用的到资源所有属性.
                        Resource newObj = addNewResource(obj, newRdfResult, sqr, dataItem);
                        if (newObj != null)
                            newRes.addProperty(stmt.getPredicate(), newObj);                                            // 在新的资源对象中添加新的资源属性.
                    }
                } catch (ResourceRequiredException e) {                                                                 // 若遇到异常, 认为URI不是资源.
                    if (log.isDebugEnabled()) {
                        log.debug("Get resource Error, maybe not a resource.", e);
                    }
                    // 若该属性已存在于新资源中, 且本体中不是多值属性, 则不重复添加
                    Property predicate = stmt.getPredicate();
                    if (newRes.hasProperty(predicate) && !ontoSchema.isMultipleProp(getTypeOntoClassOf(oldRes), predicate)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Not multiple Prop and already added.");
                        }
                    } else {
                        // The object is kept as it is, because it could not be mapped as a
                        // resource.
                        newRes.addProperty(stmt.getPredicate(), stmt.getObject());
                    }
                }
            }
        }
        stmtIter.close();
    }

    /**
     * 重新生成新值节点的URI
     *
     * @param res      the ValueNode Resource.
     */
    private String generateNewValueNodeUri(IQueryResult sqr,
                                           IResultDataItem dataItem, IValueNode vn, Resource res)
            throws DartCoreResultInvalidException {
        // The namespace must contain VAR_NAMESPACE_POSTFIX; otherwise indexOf gives -1 and
        // substring throws. The URI is the namespace text before the postfix, then the local name,
        // an underscore and the data item's hash. For example, local name price with hash 17 ends
        // in price_17.
        String oldNS = res.getNameSpace();
        int index = oldNS.indexOf(DartCoreConstants.VAR_NAMESPACE_POSTFIX);
        return oldNS.substring(0, index) + res.getLocalName() + "_"
                + (new Integer(dataItem.hashCode())).toString();
    }

    /**
     * 重新生成新资源的URI.
     */
    private String generateNewResUri(IQueryResult sqr, IResultDataItem dataItem,
                                     Resource res) throws DartCoreResultInvalidException {
        // The key collects, in statement order, the cell values of key value nodes linked from
        // this resource. It also collects the generated URIs of variable objects whose property
        // the schema marks as a key value property.
        StringBuffer keyString = new StringBuffer();
        StmtIterator stmtIter = res.listProperties();
        IQueryResultMetaData metaData = sqr.getMetaData();

        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.nextStatement();
            // Literal objects carry no key, so they are skipped.
            if (!stmt.getObject().asNode().isURI()) {
                continue;
            }
            try {
                Resource obj = stmt.getResource();
                if (Judges.isVar(obj) && Judges.isValueNode(obj)) {
                    if (log.isDebugEnabled()) {
                        log.debug("ValueNode: " + obj.getNameSpace() + " -- "
                                + obj.getLocalName());
                    }
                    ValueNode vn = (ValueNode) this.valueNodes.get(obj);
                    if (vn.isKeyNode()) {
                        Object data = dataItem.getData(metaData.getColumnName(vn));
                        String value = (data == null) ? "NULL" : data.toString();
                        keyString.append(value);
                    }
                } else if (Judges.isVar(obj)) {
                    if (ontoSchema.isKeyValueProp(
                            getTypeOntoClassOf(stmt.getSubject()), stmt
                                    .getPredicate())) {
                        // The nested resource's whole generated URI is appended, so a parent's key
                        // changes whenever a child's key changes.
                        keyString.append(generateNewResUri(sqr, dataItem, obj));
                    }
                }
            } catch (ResourceRequiredException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Get resource Error, maybe not a resource.", e);
                }
            }
        }
        stmtIter.close();
        // Rows with equal key text get equal URIs and merge into one result resource. A hash of 0,
        // which an empty key always gives, is replaced by the data item's hash, so a resource with
        // no key nodes gets a separate URI for each row.
        int hashCode = keyString.toString().hashCode();
        hashCode = (hashCode == 0) ? dataItem.hashCode() : hashCode;
        String oldNS = res.getNameSpace();
        // The URI is built by the same namespace rule as value-node URIs, with the same need for
        // the postfix in the namespace.
        int index = oldNS.indexOf(DartCoreConstants.VAR_NAMESPACE_POSTFIX);
        return oldNS.substring(0, index) + res.getLocalName() + "_"
                + (new Integer(hashCode)).toString();
    }

    /**
     * @param ontoSchema the ontoSchema to set
     */
    public void setOntoSchema(IOntologySchema ontoSchema) {
        this.ontoSchema = ontoSchema;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(Model query) {
        this.query = query;
    }

    /**
     * @param valueNodes the valueNodes to set
     */
    public void setValueNodes(HashMap valueNodes) {
        // Setting null here makes wrapperResult throw DartCoreException until a map is set again.
        this.valueNodes = valueNodes;
    }
}
