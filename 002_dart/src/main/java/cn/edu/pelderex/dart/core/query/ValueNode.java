/*
 * Holds what the SQL translation needs to know about one SPARQL variable or resource: the relation
 * columns it maps to, filter expressions against constants, operators relating it to other value
 * nodes, and flags for selection, key role, value type and default SQL type. SqlAtomic.addColumn
 * reads the constant expressions for every column added for the node.
 * SqlAtomic.addOpsBetweenValueNodes reads the node-to-node operators to build comparisons between
 * columns. The class does not override equals or hashCode, so maps and sets keyed by ValueNode
 * match nodes by identity.
 */
package cn.edu.pelderex.dart.core.query;

import cn.edu.pelderex.dart.core.resregistry.model.IRelationColumn;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValueNode implements IValueNode {

	private static final Log log = LogFactory.getLog(ValueNode.class);
	// The variables in sparql maybe transformed into several relation columns.
	// We need only one column to get value
	private Set<IRelationColumn> relationColumns = new HashSet<IRelationColumn>();
	// Used when the sparql variable has some operator with it.
	private HashMap<ValueNode, List<String>> opWithValueNode;
	private boolean selected = false;
	// The URI or BNode.
	private Resource node;
	// The default sql type
	private int defaultSqlType;

	private String valueType;
	
	private boolean isKeyNode;
	
	/**
	 * Each entry is the text that follows a column in a where condition; being a set, an
	 * expression added twice is kept once and order is not kept.
	 */
	private Set<String> opWithConstant;
	
	/**
	 * The resource must not be null, since toString and the logging calls dereference it.
	 */
	public ValueNode(Resource r) {
		this.opWithConstant = new HashSet<String>();
		this.opWithValueNode = new HashMap<ValueNode, List<String>>();
		this.node = r;
	}
	
	/**
	 * True when either collection holds anything, whether constant filters or operators against
	 * other nodes.
	 */
	public boolean hasOperator(){
		if(opWithConstant.isEmpty()&&opWithValueNode.isEmpty())
			return false;
		return true;
	}
	
	public void addOpWithConstant(String exp){
		opWithConstant.add(exp);
	}

	/**
	 * Returns a fresh array, so changing it does not change this node.
	 */
	public String[] getOpsWithConstant(){
		return opWithConstant.toArray(new String[opWithConstant.size()]);
	}
	
	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public void addRelationColumn(IRelationColumn rc) {
		this.relationColumns.add(rc);
	}

	public IRelationColumn[] getRelationColumns() {
		return this.relationColumns.toArray(new IRelationColumn[this.relationColumns.size()]);
	}

	public void setSelected(boolean isSelected) {
		this.selected = isSelected;
	}

	public boolean isSelected() {
		return this.selected;
	}

	@Override
	public String toString() {
		return this.node.toString();
	}

	public void logAbstractQueryPlan() {
		log.info(new StringBuilder(" ValueNode: ").append(this.node).toString());
		log.info(" Join columns: ");
		for (Iterator<IRelationColumn> iter = this.relationColumns.iterator(); iter.hasNext();) {
			log.info(iter.next());
		}
		log.debug(" Expressions: ");
		for (Iterator<String> iter = this.opWithConstant.iterator(); iter.hasNext();) {
			log.info(iter.next());
		}
	}


	public void setKeyNode(boolean isKey) {
		this.isKeyNode = isKey;
	}

	public boolean isKeyNode() {
		return isKeyNode;
	}

	/**
	 * Lists every node this one has at least one operator with, in no fixed order.
	 */
	public IValueNode[] getConcernedValueNode() {
		Set<ValueNode> vns = opWithValueNode.keySet();
		return vns.toArray(new ValueNode[vns.size()]);
	}
	
	/**
	 * A node with no recorded operator gives an empty array rather than null.
	 */
	public String[] getOpsWithValueNode(IValueNode vn) {
		if(opWithValueNode.containsKey(vn)){
			List<String> ops = opWithValueNode.get(vn);
			return ops.toArray(new String[ops.size()]);
		}
		return new String[0];
	}

	/**
	 * Operators for one partner node are kept in a list, so duplicates and insertion order are
	 * kept.
	 */
	public void addOpWithValueNode(ValueNode vn,String op) {
		if(opWithValueNode.containsKey(vn)){
			List<String> ops = opWithValueNode.get(vn);
			ops.add(op);
		}else{
			List<String> ops = new ArrayList();
			ops.add(op);
			opWithValueNode.put(vn, ops);
		}
	}

	public int getDefaultSqlType() {
		return defaultSqlType;
	}

	public void setDefaultSqlType(int defaultSqlType) {
		this.defaultSqlType = defaultSqlType;
	}
}
