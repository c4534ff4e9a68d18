package cn.edu.pelderex.dart.core.sparql;

/**
 * Type of a join between two relations.
 */
public enum JoinType {
	INNER, FULL, LEFT, RIGHT;
	
	/**
	 * Swaps LEFT and RIGHT for when the operands change places. INNER and FULL do not depend on
	 * side, so they return themselves.
	 */
	public JoinType reverse() {
		if (this == LEFT)
			return RIGHT;
		if (this == RIGHT)
			return LEFT;
		return this;
	}
}
