// Stand-in for PanicARKit's PARApplication: the Application that gives the AR stand-in its context.
// The app supplies an API key through setApiKey(); the stand-in checks no key and never asks.
package com.dopanic.panicarkit.lib;

import android.app.Application;

public abstract class PARApplication extends Application {
	public abstract String setApiKey();

	@Override
	public void onCreate() {
		super.onCreate();
		PARController.setContext(this);
	}
}
