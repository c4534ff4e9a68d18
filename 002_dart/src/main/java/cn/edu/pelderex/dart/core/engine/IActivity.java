package cn.edu.pelderex.dart.core.engine;

import java.util.Collection;
import java.util.concurrent.CyclicBarrier;

/**
 * An Interface for all Activity.
 */
public interface IActivity {

	/**
	 * Perform this Activity on engine.
	 * 
	 * @param engine
	 *            The Engine for Activity execution.
	 */
	public void perform(IEngine engine);

	/**
	 * Set the status to closed.
	 */
	public void close();

	/**
	 * Check whether this activity executable.
	 */
	public boolean isExecutable();

	/**
	 * check whether this activity performed on an engine.
	 */
	public boolean isExecuted();

	/**
	 * Check whether close has already been called on this activity.
	 */
	public boolean isClosed();

	/**
	 * get the state of this activity after execution.
	 */
	public ActivityResultState getResultState();

	/**
	 * Get the description of this Activity.
	 */
	public String getDescription();

	/**
	 * Like getDescription, but each line is indented by tabSize tab characters.
	 */
	public String getDescription(int tabSize);

	/**
	 * The barrier this activity waits on after it performs, or null if it does not wait.
	 */
	public CyclicBarrier getBarrier();

	public void setBarrier(CyclicBarrier barrier);

	/**
	 * Add an activity this one depends on for execution.
	 * 
	 * @param act
	 *            The Activity before this activity
	 */
	public void addDependedActivity(IActivity act);

	/**
	 * Add these activities for depending.
	 * 
	 * @param acts
	 */
	public void addDependedActivities(Collection<IActivity> acts);

	/**
	 * Get a Collection of Activities this is depended.
	 */
	public Collection<IActivity> getDependedActivities();

	/**
	 * The object produced by the last perform, passed on as parm to the next activity in a series.
	 */
	public Object getResult();

	/**
	 * Give this activity its input before it is performed.
	 */
	public void setParm(Object parm);
}
