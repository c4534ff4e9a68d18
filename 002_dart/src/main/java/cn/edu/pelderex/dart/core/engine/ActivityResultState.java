package cn.edu.pelderex.dart.core.engine;

/**
 * Define Activity Result state
 */
public enum ActivityResultState {
	/**
	 * whether this and its depended Activities are totally successful
	 */
	totallySuccess,
	/**
	 * whether this and its depended Activities are successful, but not all
	 * depended Activities are successful;
	 */
	successWithDependencyProblems,
	/**
	 * whether only part of the Activities are successful in a parallel
	 * Activity
	 */
	partiallySuccess,
	/**
	 * whether this or its depended Activities are not successful
	 */
	notSuccess;
}
