package com.valbetor.lm.enamdict;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's part, for the tests and StartApp: the viewer's package entry (a stand-in: the
 * viewer is another app and is not rebuilt), data files under a root, and waiting for an install.
 */
final class Device {

	static ShadowPackageManager packageManager() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	/** The viewer installed at this version code, its activity answering its search intent. */
	static void installViewer(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = Main.VIEWER_PKG;
		info.versionCode = versionCode;
		info.versionName = "1." + versionCode;
		packageManager().installPackage(info);
		ComponentName viewer = new ComponentName(Main.VIEWER_PKG, Main.VIEWER_CLS);
		packageManager().addActivityIfNotPresent(viewer);
		IntentFilter search = new IntentFilter("com.mostlyunix.lexiqon.LQMEDIA_SEARCH");
		search.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager().addIntentFilterForActivity(viewer, search);
	}

	/** Writes both data files under root: CATALOGS at its size, HONMON.ebz at honmonSize. */
	static void writeData(String root, long honmonSize) throws IOException {
		writeFile(root + "/enamdict/CATALOGS", 2048);
		writeFile(root + "/enamdict/enamdict/DATA/HONMON.ebz", honmonSize);
	}

	static void writeFile(String path, long size) throws IOException {
		new File(path).getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			file.setLength(size);
		}
	}

	/** A plain file at root, so that no data folder can be made there. */
	static void blockRoot(String root) {
		new File(root).getParentFile().mkdirs();
		try {
			new FileOutputStream(root).close();
		} catch (IOException e) {
			// This root can't be written already.
		}
	}

	/** Removes the primary root, which lies outside Robolectric's temporary folders. */
	static void removePrimaryRoot() {
		delete(new File(Main.getDestDirPathPri()));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Runs the UI thread's queue, waits for a running install to end, then runs what it posted. */
	static void awaitInstall(Main main) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Field field = Main.class.getDeclaredField("mInstallThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(main);
		if (thread != null) {
			thread.join();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
