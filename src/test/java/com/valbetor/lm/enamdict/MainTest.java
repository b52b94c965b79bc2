/*
 * Drives Main's screen through Robolectric: the two progress bars, the data, viewer and launcher
 * buttons, the overwrite and result dialogs, and the back key. Each test gets a fresh Main built
 * through setup(), with the primary root removed before and after, and most data is written under
 * the secondary root. Install tests tap the data button and then wait through Device.awaitInstall,
 * which drains the main looper, joins the install thread and drains again, so the result dialog
 * and final bar state exist before the assertions run.
 */
package com.valbetor.lm.enamdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private static final String PRI = Main.getDestDirPathPri();
	/**
	 * The size HONMON.ebz must have to count as present; one byte short leaves the data bar at 0.
	 */
	private static final long HONMON_SIZE = 39830038;

	private ActivityController<Main> controller;
	private Main main;
	private String sec;

	@Before
	public void start() {
		Device.removePrimaryRoot();
		sec = Main.getDestDirPathSec();
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	@After
	public void clean() {
		Device.removePrimaryRoot();
	}

	/**
	 * The pause and resume cycle lets files written or packages installed after setup show up in
	 * the bar before it is read.
	 */
	private int bar(int id) {
		controller.pause().resume();
		return ((ProgressBar) main.findViewById(id)).getProgress();
	}

	private void tap(int id) {
		main.findViewById(id).performClick();
	}

	private String text(int id) {
		return main.getString(id);
	}

	/**
	 * Must follow the tap that started the install, since it waits for that install before
	 * checking the success title, both file sizes under root, the full data bar and the hidden
	 * spinner.
	 */
	private void assertInstalled(String root) throws Exception {
		Device.awaitInstall(main);
		assertEquals(text(R.string.data_alert_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(2048, new File(root + "/enamdict/CATALOGS").length());
		assertEquals(HONMON_SIZE, new File(root + "/enamdict/enamdict/DATA/HONMON.ebz").length());
		assertEquals(100, ((ProgressBar) main.findViewById(R.id.progbar_data)).getProgress());
		assertEquals(View.GONE, main.findViewById(R.id.spin_data).getVisibility());
	}

	@Test
	public void dataBarNeedsBothFilesAtTheirSizesUnderOneRoot() throws Exception {
		// Each case before the last must not fill the bar: HONMON one byte short, then CATALOGS
		// full only under the primary root while the one beside the full HONMON under sec is
		// empty, so both files must be right under one root.
		assertEquals(0, bar(R.id.progbar_data));
		Device.writeData(sec, HONMON_SIZE - 1);
		assertEquals(0, bar(R.id.progbar_data));
		Device.writeFile(PRI + "/enamdict/CATALOGS", 2048);
		Device.writeFile(sec + "/enamdict/CATALOGS", 0);
		Device.writeFile(sec + "/enamdict/enamdict/DATA/HONMON.ebz", HONMON_SIZE);
		assertEquals(0, bar(R.id.progbar_data));
		Device.writeData(sec, HONMON_SIZE);
		assertEquals(100, bar(R.id.progbar_data));
	}

	@Test
	public void viewerBarNeedsTheViewerAtTheMinimumVersion() {
		assertEquals(0, bar(R.id.progbar_viewer));
		// Version 36 is below the minimum; 37 is the first that fills the bar.
		Device.installViewer(36);
		assertEquals(0, bar(R.id.progbar_viewer));
		Device.installViewer(37);
		assertEquals(100, bar(R.id.progbar_viewer));
	}

	@Test
	public void installExtractsTheArchiveAndRefusesASecondRun() throws Exception {
		new File(PRI).mkdirs();
		tap(R.id.button_data);
		assertEquals(View.VISIBLE, main.findViewById(R.id.spin_data).getVisibility());
		// A second tap while the install runs is refused with a toast rather than starting another
		// install.
		tap(R.id.button_data);
		assertEquals(text(R.string.data_toast_please_wait), ShadowToast.getTextOfLatestToast());
		// The install goes to whichever root it could write, so the check follows the primary root
		// only if it is a folder afterwards.
		assertInstalled(new File(PRI).isDirectory() ? PRI : sec);
	}

	@Test
	public void presentDataIsOverwrittenOnYes() throws Exception {
		Device.writeData(sec, HONMON_SIZE);
		// With the primary root blocked, the install must go to sec, where data already sits,
		// which brings up the overwrite prompt.
		Device.blockRoot(PRI);
		tap(R.id.button_data);
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.data_alert_overwrite), shadowOf(overwrite).getMessage());
		// Deleting CATALOGS before Yes shows the file is written again by the install, not left
		// over from before.
		new File(sec + "/enamdict/CATALOGS").delete();
		overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertInstalled(sec);
	}

	@Test
	public void installFailsWhenNeitherRootCanBeWritten() throws Exception {
		// With both roots plain files no data folder can be made, so the install ends with the
		// fail message and the spinner hidden.
		Device.blockRoot(PRI);
		Device.blockRoot(sec);
		tap(R.id.button_data);
		Device.awaitInstall(main);
		assertEquals(text(R.string.data_alert_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(View.GONE, main.findViewById(R.id.spin_data).getVisibility());
	}

	@Test
	public void viewerButtonOpensTheStoreUnlessTheViewerIsRecentEnough() {
		// With no viewer the button opens the store's details page, at version 36 it does the
		// same, and at 37 it starts nothing and toasts "v" plus the version name "1.37" before the
		// installed text.
		tap(R.id.button_viewer);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.mostlyunix.lexiqon"), store.getData());
		Device.installViewer(36);
		tap(R.id.button_viewer);
		assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
		Device.installViewer(37);
		tap(R.id.button_viewer);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("v1.37 " + text(R.string.viewer_toast_already_installed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewerButtonToastsWhenNothingOpensTheStore() {
		// With checkActivities on, the store intent has no activity to answer it, and Main must
		// report that with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(R.id.button_viewer);
		assertEquals(text(R.string.viewer_toast_no_market), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launcherButtonStartsTheViewerOnlyWhenReady() throws Exception {
		Device.installViewer(37);
		// Without data the button only shows a long toast and Main stays; once data is in place it
		// sends the search intent and finishes Main.
		tap(R.id.button_launcher);
		assertEquals(text(R.string.launcher_toast_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertFalse(main.isFinishing());
		Device.writeData(sec, HONMON_SIZE);
		tap(R.id.button_launcher);
		Intent search = shadowOf(main).getNextStartedActivity();
		assertEquals("com.mostlyunix.lexiqon.LQMEDIA_SEARCH", search.getAction());
		assertTrue(search.getBooleanExtra("lqmedia_search_wakeup", false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backMovesTheTaskBackAndKeepsMain() {
		// Back moves the task behind others instead of finishing Main.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}
}
