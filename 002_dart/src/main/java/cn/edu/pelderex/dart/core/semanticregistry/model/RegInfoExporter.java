/*
 * Declares a public class with no fields or methods of its own.
 */
package cn.edu.pelderex.dart.core.semanticregistry.model;

public class RegInfoExporter {

}
