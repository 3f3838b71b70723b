/*
 * Decides at run time whether plus features apply by asking the package manager for the separate
 * plus package. Subclasses call isPlusVersion whenever they need the answer.
 */
package com.garrotra.gifinator;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Base of the app's activities. The paid plus version is a separate key app; this version is
 * "plus" only while that app is installed.
 */
public class BetterActivity extends Activity {
	private final String PLUS_PACKAGE = "com.garrotra.gifinatorplus";

	protected boolean isPlusVersion() {
		try {
			getPackageManager().getPackageInfo(PLUS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
