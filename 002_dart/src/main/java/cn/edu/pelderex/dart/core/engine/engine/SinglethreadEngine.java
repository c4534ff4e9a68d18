/*
 * Runs each executable activity directly on the caller's thread, passing this engine to perform,
 * so performActivity returns only after the activity finishes. Non-executable activities are
 * skipped, and shutdown has nothing to release.
 */
package cn.edu.pelderex.dart.core.engine.engine;

import cn.edu.pelderex.dart.core.engine.IActivity;
import cn.edu.pelderex.dart.core.engine.IEngine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SinglethreadEngine implements IEngine{
	private static final Log log = LogFactory.getLog(SinglethreadEngine.class);
	private static SinglethreadEngine instance = new SinglethreadEngine();
	
	public SinglethreadEngine(){}
	
	public static SinglethreadEngine getInstance(){
		return instance;
	}
	
	public void performActivity(IActivity activity){
		if(activity!=null){
			if(!activity.isExecutable()){
				return;
			}
		}
		activity.perform(this);
	}

	public void shutdown(){
	}

	@Override
	public boolean isMultiThread() {
		return false;
	}
}
