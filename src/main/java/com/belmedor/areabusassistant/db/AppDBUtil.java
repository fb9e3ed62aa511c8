/*
 * Keeps one AppDBUtil per application context and opens FinalDb instances on that context.
 */
package com.belmedor.areabusassistant.db;

import android.content.Context;

import net.tsz.afinal.FinalDb;

/**
 * Gives the app's one database.
 */
public class AppDBUtil {

	private static AppDBUtil appDBUtil;

	private final Context appContext;

	private AppDBUtil(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized AppDBUtil getAppDBUtil(Context context) {
		Context appContext = context.getApplicationContext();
		// A holder made for a different application context is replaced; holding the application
		// context means no activity is kept alive by it.
		if (appDBUtil == null || appDBUtil.appContext != appContext) {
			appDBUtil = new AppDBUtil(appContext);
		}
		return appDBUtil;
	}

	public FinalDb getFinalDb() {
		// FinalDb.create is called again on every request.
		return FinalDb.create(appContext);
	}
}
