/*
 * Base class for activities: it runs a subclass's execActivity once, after checking that every
 * dependency has run and has not failed, and keeps the run and success flags that callers and
 * dependent activities read. perform recomputes executability, marks the activity executed, stores
 * what execActivity returns as the result, and on every path ends by waiting at the barrier if one
 * is set. getResultState combines the activity's own success flag with the states of its
 * dependencies, recursively. close resets the flags and the dependencies.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.engine.ActivityResultState;
import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.engine.IEngine;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;
import cn.edu.pelderex.dart.core.exceptions.DartCoreRuntimeException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractActivity implements IActivity {
	private static final Log log = LogFactory.getLog(AbstractActivity.class);

	Set<IActivity> dependedActivities = new HashSet<IActivity>();

	AtomicBoolean executable = new AtomicBoolean(true);

	/**
	 * It is set before execActivity is called, so it stays true even when execActivity throws, and
	 * any later perform skips; only close clears it.
	 */
	AtomicBoolean executed = new AtomicBoolean(false);

	AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Only subclasses set this, from execActivity; an activity that never sets it reports
	 * notSuccess.
	 */
	AtomicBoolean thisSuccess = new AtomicBoolean(false);

	Object result = null;

	Object parm = null;

	CyclicBarrier barrier = null;

	IEngine engine = null;

	/**
	 * Skips silently when a dependency is not ready or failed, and when the activity has already
	 * run, so calling it twice does nothing; a skipped activity still passes its barrier.
	 */
	public synchronized void perform(IEngine engine) {
		checkExecutable();
		if (!isExecutable()) {
			waitBarrier();
			return;
		}

		if (isExecuted()) {
			waitBarrier();
			return;
		}

		setExecuted(true);
		this.engine = engine;
		try {
			result = execActivity();
		} catch (DartCoreActivityPerformException e) {
			// Checked perform failures become an unchecked DartCoreRuntimeException; unchecked
			// exceptions from execActivity pass through unchanged.
			throw new DartCoreRuntimeException("Error when exec activity.", e);
		} finally {
			// The barrier is awaited on any failure too, so that parallel siblings and the caller
			// waiting on it are not left blocked.
			waitBarrier();
		}
	}

	/**
	 * Blocks until the barrier's full count of parties has arrived; interruption and a broken
	 * barrier are logged and not rethrown, so perform still returns normally.
	 */
	private void waitBarrier() {
		if (barrier != null) {
			try {

				barrier.await();
				if (log.isDebugEnabled())
					log.debug("\nActivity " + this.getDescription() + "Passed Barrier.");
			} catch (InterruptedException ex) {
				log.error("Barrier wait Error.", ex);
			} catch (BrokenBarrierException ex) {
				log.error("Barrier wait Error.", ex);
			}
		}
	}

	/**
	 * Subclasses return the activity's result here and must call setThisSuccessful(true)
	 * themselves when they succeed.
	 */
	protected abstract Object execActivity() throws DartCoreActivityPerformException;

	protected void setExecutable(boolean executable) {
		this.executable.set(executable);
	}

	public boolean isExecutable() {
		return executable.get();
	}

	protected void setExecuted(boolean executed) {
		this.executed.set(executed);
	}

	public boolean isExecuted() {
		return executed.get();
	}

	protected void setThisSuccessful(boolean success) {
		thisSuccess.set(success);
	}

	protected boolean isThisSuccessful() {
		return thisSuccess.get();
	}

	public synchronized void addDependedActivity(IActivity activity) {
		dependedActivities.add(activity);
	}

	public synchronized void addDependedActivities(Collection<IActivity> activities) {
		dependedActivities.addAll(activities);
	}

	public synchronized Collection<IActivity> getDependedActivities() {
		return dependedActivities;
	}

	/**
	 * Stops at the first dependency that has not run or that reports notSuccess. A dependency in
	 * successWithDependencyProblems still counts as usable, and an empty set makes the activity
	 * executable.
	 */
	protected void checkExecutable() {
		for (IActivity act : dependedActivities) {
			if (!act.isExecuted()) {
				this.setExecutable(false);
				return;
			} else if (act.getResultState() == ActivityResultState.notSuccess) {
				this.setExecutable(false);
				return;
			}
		}
		this.setExecutable(true);
	}

	public String getDescription() {
		return getDescription(0);
	}

	public String getDescription(int tabSize) {
		StringBuilder desc = new StringBuilder();
		for (int i = 0; i < tabSize; i++)
			desc.append("\t");
		return desc.append("<-- Abstract Activity -->").toString();
	}

	/**
	 * For example, own flag true and every dependency totallySuccess gives totallySuccess; own
	 * flag true with one dependency in another state gives successWithDependencyProblems; own flag
	 * false gives notSuccess.
	 */
	public synchronized ActivityResultState getResultState() {
		if (isThisSuccessful()) {
			if (getDependencySuccess()) {
				return ActivityResultState.totallySuccess;
			}

			return ActivityResultState.successWithDependencyProblems;
		}

		return ActivityResultState.notSuccess;
	}

	/**
	 * Recurses through each dependency's getResultState, so a problem at any depth makes this
	 * false; it is true when there are no dependencies.
	 */
	protected boolean getDependencySuccess() {
		for (IActivity act : dependedActivities) {
			if (act.getResultState() != ActivityResultState.totallySuccess) {
				return false;
			}

		}
		return true;
	}

	/**
	 * After the first close, closed stays true and later calls return at once; result, parm,
	 * barrier and engine are left as they are.
	 */
	public synchronized void close() {

		if (isClosed()) {
			return;
		}

		dependedActivities.clear();
		executable.set(true);
		executed.set(false);
		thisSuccess.set(false);

		closed.set(true);
	}

	public boolean isClosed() {
		return closed.get();
	}

	public synchronized Object getResult() {
		return result;
	}

	public synchronized void setParm(Object parm) {
		this.parm = parm;
	}

	public synchronized CyclicBarrier getBarrier() {
		return barrier;
	}

	public synchronized void setBarrier(CyclicBarrier barrier) {
		this.barrier = barrier;
	}
}
