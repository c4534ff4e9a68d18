/*
 * Marker interface implemented by SQL plan types such as SqlInOneDbRes.
 */
package cn.edu.pelderex.dart.query;

public interface ISqlPlan {
}
