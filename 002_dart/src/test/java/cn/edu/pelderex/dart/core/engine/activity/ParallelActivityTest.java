package cn.edu.pelderex.dart.core.engine.activity;

import static org.testng.Assert.assertTrue;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.engine.engine.MultithreadEngine;
import cn.edu.pelderex.dart.core.engine.engine.SinglethreadEngine;

import org.testng.annotations.Test;

/**
 * Parallel activities on the multithread engine, whose children share one barrier.
 */
public class ParallelActivityTest {

	/** A child that does not run, as its dependency has not run or it ran before, still passes the barrier. */
	@Test(timeOut = 10000)
	public void childThatDoesNotRunPassesTheBarrier() {
		// Its dependency never runs, so this activity is not ready to run.
		ParallelActivity notReady = new ParallelActivity();
		notReady.addDependedActivity(new ParallelActivity());
		ParallelActivity ran = new ParallelActivity();
		// It has been performed once already, so as a child below it does not run again.
		ran.perform(SinglethreadEngine.getInstance());
		for (IActivity child : new IActivity[] { notReady, ran }) {
			ParallelActivity parallel = new ParallelActivity();
			parallel.addActivity(new ParallelActivity());
			parallel.addActivity(child);
			// If the child that does not run skipped the barrier, its sibling would wait there and
			// the ten-second timeout would fail the test.
			parallel.perform(MultithreadEngine.getInstance());
			assertTrue(parallel.isExecuted());
		}
	}
}
