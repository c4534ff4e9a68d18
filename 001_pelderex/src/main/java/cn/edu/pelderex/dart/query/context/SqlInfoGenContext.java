/*
 * Empty class with no fields or methods, so it holds no state.
 */
package cn.edu.pelderex.dart.query.context;

public class SqlInfoGenContext {
}
