/*
 * Checks where the launcher entry leads: with the viewer installed but no data it opens Main, and
 * with both data files at their sizes under the secondary root it sends the viewer's search intent
 * with an empty key, the dictionary path and the wakeup flag set.
 */
package com.valbetor.lm.enamdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentHandlerTest {

	/**
	 * Runs both before and after each test, because the primary root lies outside Robolectric's
	 * temporary folders and would otherwise carry data into the next test.
	 */
	@Before
	@After
	public void clean() {
		Device.removePrimaryRoot();
	}

	private Intent launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		IntentHandler handler = Robolectric.buildActivity(IntentHandler.class, launcher).setup().get();
		assertTrue(handler.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(handler.isFinishing());
		return shadowOf(handler).getNextStartedActivity();
	}

	@Test
	public void notReadyOpensMain() {
		Device.installViewer(37);
		assertEquals(Main.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void readySendsTheViewersSearch() throws Exception {
		Device.installViewer(37);
		Device.writeData(Main.getDestDirPathSec(), 39830038);
		Intent search = launch();
		assertEquals("com.mostlyunix.lexiqon.LQMEDIA_SEARCH", search.getAction());
		assertTrue(search.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals("", search.getStringExtra("lqmedia_search_key"));
		assertEquals("LexiqonMedia/enamdict", search.getStringExtra("lqmedia_search_dictpath"));
		assertTrue(search.getBooleanExtra("lqmedia_search_wakeup", false));
	}
}
