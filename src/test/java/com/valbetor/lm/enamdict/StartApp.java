/*
 * Configures the device from system properties, launches the app, applies a list of taps and
 * prints the result of each step, for looking at the app by hand. The viewer is installed at the
 * given version if one is set, and an activity answering market: URIs is added if the store
 * property is set. Launching goes through IntentHandler; only when that leads to Main is Main
 * built, and main stays null otherwise, which the tap and report steps check. After the taps,
 * Main's window, if shown, is drawn with native graphics into target/screen.png.
 */
package com.valbetor.lm.enamdict;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric as the launcher does and prints what it shows; it checks nothing.
 * Run: mvn -q test -Dtest=StartApp [-Dviewer=N] [-Dstore] [-Dtap=a,b,...] (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Main on screen, or null when the launch led elsewhere.
	 */
	private Main main;

	@Test
	public void run() throws Exception {
		// Nothing answers an intent unless an installed activity does.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// An empty value means no viewer; any other value must parse as an int.
		String viewer = System.getProperty("viewer", "");
		if (!viewer.isEmpty()) {
			Device.installViewer(Integer.parseInt(viewer));
		}
		// Only whether the property is set matters, not its value.
		if (System.getProperty("store") != null) {
			// The store's stand-in: an activity that opens market: URIs.
			ComponentName store = new ComponentName("store", "store.Details");
			Device.packageManager().addActivityIfNotPresent(store);
			IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
			details.addCategory(Intent.CATEGORY_DEFAULT);
			details.addDataScheme("market");
			Device.packageManager().addIntentFilterForActivity(store, details);
		}
		launch();
		// An empty tap property splits into one empty string, which the isEmpty check skips along
		// with empty names between commas.
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (!tap.isEmpty()) {
				System.out.println("> " + tap);
				tap(tap);
				report();
			}
		}
		if (main != null) {
			View screen = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("screen saved: " + new File("target/screen.png").getAbsolutePath());
		}
	}

	/** Starts IntentHandler from the launcher, and Main when that is the intent it starts. */
	private void launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), IntentHandler.class.getName());
		Robolectric.buildActivity(IntentHandler.class, launcher).setup();
		// The application shadow records starts from every activity, so this picks up the intent
		// IntentHandler started.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// An intent naming Main gets Main built from that same intent; any other, such as the
		// viewer's search, is printed and leaves main null so later taps say Main is not on
		// screen.
		if (next.getComponent() != null && next.getComponent().getClassName().equals(Main.class.getName())) {
			main = Robolectric.buildActivity(Main.class, next).setup().get();
			System.out.println("Main: " + button(R.id.button_data) + " / " + button(R.id.button_viewer) + " / "
					+ button(R.id.button_launcher));
			report();
		} else {
			main = null;
			print(next);
		}
	}

	/**
	 * Maps a tap name to an action: start relaunches from the launcher, back sends the back key,
	 * yes and no press the latest dialog's positive or negative button, and any other name is
	 * looked up as a view id on Main and clicked.
	 */
	private void tap(String tap) throws Exception {
		// Clearing toasts first lets report print only a toast raised by this tap.
		ShadowToast.reset();
		if (tap.equals("start")) {
			launch();
		} else if (main == null) {
			System.out.println("Main is not on screen");
		} else if (tap.equals("back")) {
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} else if (tap.equals("yes") || tap.equals("no")) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog may already be dismissed, so isShowing decides whether there is
			// one to press.
			if (dialog == null || !dialog.isShowing()) {
				System.out.println("no dialog on screen");
			} else {
				dialog.getButton(tap.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			}
		} else {
			View button = main.findViewById(main.getResources().getIdentifier(tap, "id", main.getPackageName()));
			if (button == null) {
				System.out.println("no such button on Main");
			} else {
				button.performClick();
			}
		}
		// Each action on Main waits for any install it started, so the report sees the finished
		// install's dialog and bars.
		if (main != null) {
			Device.awaitInstall(main);
		}
	}

	/**
	 * Prints the latest toast, the showing dialog's title and message, every activity started
	 * since the last report, and the bar and finish state.
	 */
	private void report() {
		if (main == null) {
			return;
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
		}
		Intent started;
		// Draining the started activities here keeps a later report from printing the same intent
		// again.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			print(started);
		}
		// Unlike MainTest, bars are read without a pause and resume, so they show Main as the last
		// action left it.
		System.out.println("data bar: " + bar(R.id.progbar_data) + ", viewer bar: " + bar(R.id.progbar_viewer)
				+ ", Main finished: " + main.isFinishing() + ", task moved back: " + shadowOf(main).isTaskMovedToBack());
	}

	/**
	 * Leaves out categories, data and extras when absent, and quotes each extra's value.
	 */
	private static void print(Intent intent) {
		StringBuilder line = new StringBuilder("intent started: ").append(intent.getAction());
		if (intent.getCategories() != null) {
			line.append(" categories=").append(intent.getCategories());
		}
		Uri data = intent.getData();
		if (data != null) {
			line.append(" data=").append(data);
		}
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				line.append(' ').append(key).append("=\"").append(extras.get(key)).append('"');
			}
		}
		System.out.println(line);
	}

	private String button(int id) {
		return ((Button) main.findViewById(id)).getText().toString();
	}

	private int bar(int id) {
		return ((ProgressBar) main.findViewById(id)).getProgress();
	}
}
