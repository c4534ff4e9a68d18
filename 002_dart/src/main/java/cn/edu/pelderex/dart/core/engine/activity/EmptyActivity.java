/*
 * A single shared activity that does no work and marks itself successful whenever it runs; because
 * there is one instance, added dependencies and close affect every holder.
 */
package cn.edu.pelderex.dart.core.engine.activity;

import cn.edu.pelderex.dart.core.exceptions.DartCoreActivityPerformException;

/**
 * Do nothing.
 */
public class EmptyActivity extends AbstractActivity {

	private static EmptyActivity instance = new EmptyActivity();

	private EmptyActivity() {
	}

	public static EmptyActivity getInstance() {
		return instance;
	}

	@Override
	protected Object execActivity() throws DartCoreActivityPerformException {
		setThisSuccessful(true);
		return null;
	}

	@Override
	public String getDescription(int tabSize) {
		StringBuilder desc = new StringBuilder();
		for (int i = 0; i < tabSize; i++)
			desc.append("\t");
		return desc.append("EmptyActivity, do nothing except wasting your time.").toString();
	}
}
