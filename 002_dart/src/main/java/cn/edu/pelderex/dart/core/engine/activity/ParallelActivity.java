/*
 * Runs a list of activities side by side: all but the first are handed to the engine, and the
 * first is performed on the calling thread. With a multi-threaded engine every child gets the same
 * barrier, sized to the child count, so the call returns only after each child has reached it.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * Do the acts in Parallel.
 */
public class ParallelActivity extends AbstractActivity {

	List<IActivity> acts = new ArrayList<IActivity>();

	public synchronized void addActivity(IActivity act) {
		acts.add(act);
	}

	public synchronized void addActivities(Collection<IActivity> acts) {
		this.acts.addAll(acts);
	}

	public int getActivityCount() {
		return acts.size();
	}

	protected Object execActivity() throws DartCoreActivityPerformException {
		if (acts.isEmpty())
			return null;
		// share one barrier among all acts when the engine is multi-threaded
		if (engine.isMultiThread()) {
			// For example, three children give a barrier of three parties, so the perform of
			// acts[0] returns only once the two handed-off children have also reached the barrier.
			CyclicBarrier barrier = new CyclicBarrier(acts.size());
			for (IActivity act : acts) {
				act.setBarrier(barrier);
			}
		}
		IActivity act = acts.get(0);

		// hand the other activities to the engine, then perform the first one here
		for (int i = 1; i < acts.size(); i++) {
			IActivity nextAct = acts.get(i);
			engine.performActivity(nextAct);
		}
		act.perform(engine);

		// Set without reading the children's result states, so a failed child does not make this
		// activity fail.
		setThisSuccessful(true);
		return formResult();
	}

	/**
	 * Do nothing, for extends only.
	 */
	protected Object formResult() {
		return null;
	}

	@Override
	public synchronized void close() {
		if (isClosed())
			return;

		for (IActivity activity : acts) {
			activity.close();
		}

		super.close();
	}

	public String getDescription(int tabSize) {
		StringBuilder tab = new StringBuilder();
		for (int i = 0; i < tabSize; i++)
			tab.append("\t");
		StringBuilder desc = new StringBuilder(tab);
		desc.append("<-- Parallel Activity -->:\n");
		for (IActivity activity : acts) {
			desc.append(activity.getDescription(tabSize + 1)).append("\n");
		}
		return desc.toString();
	}
}
