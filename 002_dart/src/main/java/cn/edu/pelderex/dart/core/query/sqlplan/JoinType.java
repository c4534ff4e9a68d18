/*
 * Enumerates the four join kinds used within the SQL plan package.
 */
package cn.edu.pelderex.dart.core.query.sqlplan;

public enum JoinType {
	/**
	 * Reordering these constants changes their ordinal values.
	 */
	Inner, FullOuter, LeftOuter, RightOuter;
}
