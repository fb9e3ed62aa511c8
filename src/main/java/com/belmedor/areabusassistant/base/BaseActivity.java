/*
 * Sets up what every screen shares in onCreate: a context alias, a FinalDb and a CollectRms. It
 * also registers the activity with ActivityStackControlUtil and removes it in onDestroy.
 * getInstance reads the newest registered activity from that stack. Subclasses must call
 * super.onCreate before using finalDb or crm, because both are null until then.
 */
package com.belmedor.areabusassistant.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belmedor.areabusassistant.db.AppDBUtil;
import com.belmedor.areabusassistant.util.CollectRms;

import net.tsz.afinal.FinalDb;

/**
 * Base of the app's screens: the database, the saved settings, toasts, and the stack of open
 * screens.
 */
public class BaseActivity extends FragmentActivity {

	protected Context context;

	protected FinalDb finalDb;

	protected CollectRms crm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		finalDb = AppDBUtil.getAppDBUtil(this).getFinalDb();
		crm = new CollectRms(this);
		// Adding here and removing in onDestroy keep the stack limited to activities that have not
		// been destroyed.
		ActivityStackControlUtil.getActivityStackControlUtil().add(this);
	}

	@Override
	protected void onDestroy() {
		ActivityStackControlUtil.getActivityStackControlUtil().remove(this);
		super.onDestroy();
	}

	/** The most recently created BaseActivity that is still open, or null. */
	public static BaseActivity getInstance() {
		// The cast holds while every activity added to the stack is a BaseActivity; an empty stack
		// returns null.
		return (BaseActivity) ActivityStackControlUtil.getActivityStackControlUtil().currentActivity();
	}

	public void showShortToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		// With a null bundle the activity is started with no extras.
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
}
