package cn.edu.pelderex.dart.core.query;

/**
 * Interface of ValueNode, the assistant class for SemanticQuery
 * 
 */
public interface IValueNode {
	int getDefaultSqlType();
	void setDefaultSqlType(int t);
}
