package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.engine.ActivityResultState;
import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;

import java.util.ArrayList;
import java.util.List;

/**
 * Do the acts in series. result of the former one will go to the latter one as
 * parm.
 */
public class SeriesActivity extends AbstractActivity {
	List<IActivity> acts = new ArrayList<IActivity>();

	public synchronized void appendActivity(IActivity act) {
		acts.add(act);
	}

	public synchronized void appendActivities(List<IActivity> acts) {
		this.acts.addAll(acts);
	}

	/**
	 * The output of each act is set as the parm of the next act; the first act gets null.
	 */
	protected Object execActivity() throws DartCoreActivityPerformException {
		// the acts are performed in list order
		Object obj = null;
		if (acts.isEmpty())
			return null;
		for (int i = 0; i < acts.size(); i++) {
			IActivity act = acts.get(i);
			act.setParm(obj);
			act.perform(engine);
			// Stops at the first act that did not run or ended notSuccess; the acts after it are
			// never performed.
			if ((!act.isExecuted()) || (act.getResultState() == ActivityResultState.notSuccess)) {
				setThisSuccessful(false);
				throw new DartCoreActivityPerformException("Series fail at Activity: "
						+ act.getDescription());
			} else
				obj = act.getResult();
		}
		setThisSuccessful(true);
		// the result of the last act is the result of the series
		return obj;
	}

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
		desc.append("<-- Series Activity -->:\n");
		for (IActivity activity : acts) {
			desc.append(activity.getDescription(tabSize + 1)).append("\n");
		}
		return desc.toString();
	}
}
