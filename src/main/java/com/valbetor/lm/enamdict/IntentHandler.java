package com.valbetor.lm.enamdict;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Entry activity with no title bar. It opens the viewer straight away when data and viewer are
 * ready, otherwise Main, and then finishes itself.
 */
public class IntentHandler extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		manageEverything();
	}

	private void manageEverything() {
		// Check whether we are happy to start a dictionary search.
		// If so then start a dictionary search immediately.
		// Otherwise start the manager window.
		if (checkIfStartDict()) {
			Main.startViewer(this, Main.VIEWER_PKG, Main.VIEWER_CLS);
		} else {
			Intent i = new Intent(this, Main.class);
			startActivity(i);
		}

		// No transition animation, so passing through this activity is not seen.
		overridePendingTransition(0, 0);
		finish();
	}

	private boolean checkIfStartDict() {
		final String destDirPathPri = Main.getDestDirPathPri();
		final String destDirPathSec = Main.getDestDirPathSec();
		return Main.checkEverythingReady(this, destDirPathPri, destDirPathSec);
	}
}
