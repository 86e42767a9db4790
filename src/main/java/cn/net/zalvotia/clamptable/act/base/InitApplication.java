package cn.net.zalvotia.clamptable.act.base;

import android.app.Application;

/**
 * The application; keeps its instance for code that has no context at hand.
 */
public class InitApplication extends Application {

	private static InitApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static InitApplication getInstance() {
		return instance;
	}
}
