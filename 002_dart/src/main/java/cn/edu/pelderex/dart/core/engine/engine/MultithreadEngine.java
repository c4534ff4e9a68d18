/*
 * Runs each executable activity on a static cached thread pool and passes this engine into the
 * activity's perform call. performActivity returns as soon as the task is queued. Activities
 * reporting not executable are skipped silently.
 */
package cn.edu.pelderex.dart.core.engine.engine;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.engine.IEngine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultithreadEngine implements IEngine{
	private static final Log log = LogFactory.getLog(MultithreadEngine.class);
	private static MultithreadEngine instance = new MultithreadEngine();
	/**
	 * Static, so every instance shares one pool, and one shutdown stops it for all of them.
	 */
	private static ExecutorService es = Executors.newCachedThreadPool();
	
	public MultithreadEngine(){}
	
	public static MultithreadEngine getInstance(){
		return instance;
	}
	
	public void performActivity(IActivity activity){
		if(activity!=null){
			if(!activity.isExecutable()){
				return;
			}
		}
		es.execute(new ActivityRunnable(this, activity));
	}

	public void shutdown(){
		// After this call, the executor rejects further performActivity submissions.
		es.shutdown();
	}

	class ActivityRunnable implements Runnable{
		IEngine engine;
		IActivity activity; 
		
		ActivityRunnable(IEngine engine, IActivity activity){
			this.engine =  engine;
			this.activity = activity;
		}
		
		public void run(){
			activity.perform(engine);
		}
	}

	@Override
	public boolean isMultiThread() {
		return true;
	}
}
