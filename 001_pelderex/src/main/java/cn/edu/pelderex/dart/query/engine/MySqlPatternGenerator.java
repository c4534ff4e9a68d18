/*
 * Declares a public class in the engine package that has no fields or methods.
 */
package cn.edu.pelderex.dart.query.engine;

public class MySqlPatternGenerator {
}
