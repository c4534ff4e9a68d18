package cn.edu.pelderex.dart.core.wrapper;

/**
 * FileName: SemanticWrapperType.java
 * Description: 语义包装器的类型.
 */
public enum SemanticWrapperType {
	/**
	 * Kinds of output a semantic wrapper can produce.
	 */
	RdfWrapper, XmlWrapper, QueryResultSetWrapper
}
