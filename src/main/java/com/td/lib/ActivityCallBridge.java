package com.td.lib;

/**
 * Lets one activity call back another one that registered itself (a child tells its tab host).
 */
public class ActivityCallBridge {
	private static ActivityCallBridge instance;
	private OnMethodCallback callback;

	public interface OnMethodCallback {
		void doMethod();
	}

	private ActivityCallBridge() {
	}

	public static synchronized ActivityCallBridge getInstance() {
		if (instance == null) {
			instance = new ActivityCallBridge();
		}
		return instance;
	}

	public void setOnMethodCallback(OnMethodCallback callback) {
		this.callback = callback;
	}

	public void invokeMethod() {
		if (callback != null) {
			callback.doMethod();
		}
	}
}
