package cn.edu.pelderex.dart.core.engine;

/**
 * Basic Engine Class Define a Abstract Engine, in which there are two main
 * function: performActivity(Activity) and shutdown().
 */
public interface IEngine {
	/**
	 * perform a Activity, Activity's result can be retrieved by
	 * Activity.getResult();
	 * 
	 * @param act
	 */
	void performActivity(IActivity act);

	/**
	 * Stops the engine.
	 */
	void shutdown();

	/**
	 * ParallelActivity only creates a shared barrier when this returns true.
	 */
	boolean isMultiThread();
}
