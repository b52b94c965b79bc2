/*
 * Installs a bundled dictionary data set onto external storage, checks that a separate viewer app
 * is installed at a minimum version, and launches that viewer with a search intent. Static helpers
 * (path getters, the readiness checks and startViewer) need only a Context and can be called from
 * outside this activity. Tapping the data button either starts an install or first asks, through
 * the overwrite dialog, whether to install again. The install runs on a worker thread in
 * installData, which extracts the asset zip to the primary directory and falls back to the
 * secondary one; progress and the result dialog are posted back to the UI thread. While an install
 * runs, mInstallThread is non-null, and onResume redraws the two progress bars as
 * installed/not-installed indicators.
 */
package com.valbetor.lm.enamdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Main extends Activity {

	/**
	 * Opened with ACTION_VIEW when the viewer is missing or older than MIN_LEXIQON_VERSION_CODE.
	 */
	private static final String VIEWER_URI = "market://details?id=com.mostlyunix.lexiqon";
	/**
	 * Used both in the two absolute destination paths and, joined with LM_CONTENTS_DIR_NAME, as
	 * the relative dictionary path sent to the viewer.
	 */
	protected static final String DEST_DIR_NAME = "LexiqonMedia";
	/**
	 * Read as a zip stream regardless of its extension; each extraction attempt opens it twice,
	 * once for counting and once for extracting.
	 */
	private static final String DATA_ASSET_FILENAME = "enamdict.zip.mp3";
	private static final String LM_CONTENTS_DIR_NAME = "enamdict";
	/**
	 * VIEWER_PKG and VIEWER_CLS name the component whose presence checkPackageInstalled tests.
	 */
	protected static final String VIEWER_PKG = "com.mostlyunix.lexiqon";
	protected static final String VIEWER_CLS = "com.mostlyunix.lexiqon.Andic";
	// Dialog IDs:
	private static final int ID_DIALOG_DATA_INSTALL_OVERWRITE = 0;
	private static final int ID_DIALOG_DATA_INSTALL_SUCCESS = 1;
	private static final int ID_DIALOG_DATA_INSTALL_FAIL = 2;
	// Minimum Lexiqon version code required:
	private static final int MIN_LEXIQON_VERSION_CODE = 37;
	
	// UI buttons:
	private Button mButtonData, mButtonViewer, mButtonLauncher;
	// Progress bars for UI buttons:
	private ProgressBar mProgressBarData, mProgressBarDataSpin, mProgressBarViewer;
	// Destination directory paths:
	private String mDestDirPathPri, mDestDirPathSec;
	/**
	 * Volatile because the worker thread clears it while click handlers on the UI thread read it;
	 * non-null means an install is in progress.
	 */
	private volatile Thread mInstallThread;
	
    /**
     * Fixed absolute path; getDestDirPathSec builds the same folder under the platform's external
     * storage directory, and the two may point to the same place.
     */
    protected static String getDestDirPathPri() {
        return "/sdcard/" + DEST_DIR_NAME;
    }

    protected static String getDestDirPathSec() {
    	return Environment.getExternalStorageDirectory().getPath() + "/" + DEST_DIR_NAME;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Both paths are computed once and reused by every check and by the install.
		mDestDirPathPri = getDestDirPathPri();
		mDestDirPathSec = getDestDirPathSec();
		Log.d("onCreate()", "mDestDirPathPri: "+mDestDirPathPri);
		Log.d("onCreate()", "mDestDirPathSec: "+mDestDirPathSec);
    	
		// Hook up the UI buttons.
		mButtonData = (Button) findViewById(R.id.button_data);
		mProgressBarData = (ProgressBar) findViewById(R.id.progbar_data);
		mProgressBarDataSpin = (ProgressBar) findViewById(R.id.spin_data);

		mButtonViewer = (Button) findViewById(R.id.button_viewer);
		mProgressBarViewer = (ProgressBar) findViewById(R.id.progbar_viewer);
		
		mButtonLauncher = (Button) findViewById(R.id.button_launcher);
		
		mButtonData.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	
		    	if(mInstallThread!=null){
		    		Toast.makeText(Main.this, getString(R.string.data_toast_please_wait), Toast.LENGTH_SHORT).show();
		    	}else{
			    	// Already-installed data is not overwritten silently; the dialog's Yes button
			    	// starts the install.
			    	if (!checkDataInstalled(mDestDirPathPri, mDestDirPathSec)) {
			    		installDataBackground();
			    	} else {
			    		showDialog(ID_DIALOG_DATA_INSTALL_OVERWRITE);
			    	}
		    	}
		    }
		});


		mButtonViewer.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	final boolean bFound = checkPackageInstalled(Main.this, VIEWER_PKG, VIEWER_CLS);
		    	final int versionCode = getSoftwareVersionCode(Main.this, VIEWER_PKG);
		    	// getSoftwareVersionCode returns -1 for a missing package, so that case also fails
		    	// the version test.
		    	if (bFound && versionCode >= MIN_LEXIQON_VERSION_CODE) {
		    		// Already have Lexiqon, we'll just notify of this.
		    		Toast.makeText(Main.this, "v"+getSoftwareVersion(VIEWER_PKG)+" "+getString(R.string.viewer_toast_already_installed), Toast.LENGTH_SHORT).show();
		    	} else {
		    		Intent goToMarket = new Intent(Intent.ACTION_VIEW)
		    		.setData(Uri.parse(VIEWER_URI));
		    		// A device with no activity for the VIEWER_URI intent gets a toast instead of
		    		// a crash.
		    		try{
		    			startActivity(goToMarket);
		    		} catch(ActivityNotFoundException e){
		    			Toast.makeText(Main.this, getString(R.string.viewer_toast_no_market), Toast.LENGTH_SHORT).show();
		    		}
		    	}
		    }
		});

		mButtonLauncher.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if(!checkEverythingReady(Main.this, mDestDirPathPri, mDestDirPathSec)){
		    		Toast.makeText(Main.this, getString(R.string.launcher_toast_fail), Toast.LENGTH_LONG).show();
		    	}else{
		    		startViewer(Main.this, VIEWER_PKG, VIEWER_CLS);
		    		// This activity finishes only when every check passed and the viewer was
		    		// started.
		    		finish();
		    	}
		    }
		});
    }
    
	/**
	 * Checks run in order (data, then viewer component, then viewer version) and return false at
	 * the first failure.
	 */
	protected static boolean checkEverythingReady(Context context, String destDirPathPri, String destDirPathSec) {
		if(!checkDataInstalled(destDirPathPri, destDirPathSec)){
			return false;
		}
		
		if(!checkPackageInstalled(context, VIEWER_PKG, VIEWER_CLS)){
			return false;
		}

		if(!checkSoftwareVersionCodeOK(context)){
			return false;
		}
		
		return true;
	}

	protected static boolean checkSoftwareVersionCodeOK(Context context) {
		return getSoftwareVersionCode(context, VIEWER_PKG) >= MIN_LEXIQON_VERSION_CODE;
	}

	/**
	 * Data counts as installed only when both files exist with exact byte sizes under the same
	 * root; the primary root is tried first, then the secondary. For example, if CATALOGS matches
	 * in the primary but HONMON.ebz is missing there, both files must match under the secondary
	 * root instead.
	 */
	private static boolean checkDataInstalled(String destDirPathPri, String destDirPathSec) {
		
		boolean bDataExists;
		
		// Try various locations for our data collection, first looking in the primary path
		
		final boolean pCatalog = checkFileExist(destDirPathPri+"/"+LM_CONTENTS_DIR_NAME+"/CATALOGS", 2048);
		// The contents directory name appears twice in this path, giving
		// root/enamdict/enamdict/DATA/HONMON.ebz.
		final boolean pHonmon = checkFileExist(destDirPathPri+"/"+LM_CONTENTS_DIR_NAME+"/"+LM_CONTENTS_DIR_NAME+"/DATA/HONMON.ebz", 39830038);
		
		bDataExists = pCatalog && pHonmon;
			
		if(bDataExists){
			return true;
		}
		
		// If data is not found, then look in the secondary path

		final boolean sCatalog = checkFileExist(destDirPathSec+"/"+LM_CONTENTS_DIR_NAME+"/CATALOGS", 2048);
		final boolean sHonmon = checkFileExist(destDirPathSec+"/"+LM_CONTENTS_DIR_NAME+"/"+LM_CONTENTS_DIR_NAME+"/DATA/HONMON.ebz", 39830038);
		
		bDataExists = sCatalog && sHonmon;
		
		return bDataExists;
	}

	/**
	 * Requires an exact length match, so a file that is truncated or larger than expected is
	 * treated as absent.
	 */
	private static boolean checkFileExist(String path, long sizeExpected) {
		Log.d("checkFileExist()", "path: " + path + " sizeExpected: " + sizeExpected);
		File file = new File(path);
		if (!file.exists()) {
			Log.d("checkFileExist()", "false: not exist");
			return false;
		} else if (file.length() != sizeExpected) {
			Log.d("checkFileExist()", "false: not expected size");
			return false;
		} else {
			Log.d("checkFileExist()", "true");
			return true;
		}
	}

	/**
	 * Must be called on the UI thread because it touches views; it throws IllegalStateException if
	 * an install is already running.
	 */
	private void installDataBackground(){
		if(mInstallThread!=null)throw new IllegalStateException();
		mProgressBarDataSpin.setVisibility(View.VISIBLE);
		mInstallThread = new Thread(new Runnable() {
			public void run() {
				final boolean bSuccessFin = installData();
				// The progress spinner and dialogs are views, so the result is handed back to the
				// UI thread.
				runOnUiThread(new Runnable(){
					public void run(){
						mProgressBarDataSpin.setVisibility(View.GONE);
						if(bSuccessFin){
							showDialog(ID_DIALOG_DATA_INSTALL_SUCCESS);
						}else{
							showDialog(ID_DIALOG_DATA_INSTALL_FAIL);
						}
					}
				});
				// Cleared at the end of the worker so the data button can start another install.
				mInstallThread = null;
			}
		});
		mInstallThread.start();
	}

	@SuppressWarnings("unused")
	private synchronized boolean installData() {
    	final AssetManager assetManager = getAssets();
    	try {
			InputStream is4count = assetManager.open(DATA_ASSET_FILENAME);
			InputStream is4extract = assetManager.open(DATA_ASSET_FILENAME);
			final ExtractZipListener extractZipListener = new ExtractZipListener(mProgressBarData);
			// The same listener serves both attempts; extractZipFile resets the bar to 0 at the
			// start of each.
			boolean bExtractSuccess = extractZipFile(is4count, is4extract, mDestDirPathPri, extractZipListener);
			if(!bExtractSuccess){
				// The first attempt consumed the streams, so reopen them.
				is4count.close();
				is4extract.close();
				is4count = assetManager.open(DATA_ASSET_FILENAME);
				is4extract = assetManager.open(DATA_ASSET_FILENAME);
				bExtractSuccess = extractZipFile(is4count, is4extract, mDestDirPathSec, extractZipListener);
				if(!bExtractSuccess){
					is4count.close();
					is4extract.close();
					throw new IOException();
				}
			}
			is4count.close();
			is4extract.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume so the indicators reflect changes made while the activity was
		// hidden, such as installing the viewer.
		updateUIStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("onDestroy()", "hello");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
        case KeyEvent.KEYCODE_BACK:
        	// Back sends the task to the background instead of finishing the activity, and the key
        	// is consumed by returning true.
        	moveTaskToBack(true);
        	break;
        default:
        	return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	private void updateUIStatus() {
		
    	final boolean bDataInstalled = checkDataInstalled(mDestDirPathPri, mDestDirPathSec);
    	// Progress bars act as two-state indicators: 100 when ready, 0 otherwise.
    	mProgressBarData.setProgress(bDataInstalled ? 100 : 0);

    	final boolean bFound = checkPackageInstalled(Main.this, VIEWER_PKG, VIEWER_CLS);
		if (bFound) {
			final int versionCode = getSoftwareVersionCode(Main.this, VIEWER_PKG);
			if (versionCode < MIN_LEXIQON_VERSION_CODE) {
				mProgressBarViewer.setProgress(0);
			} else {
				mProgressBarViewer.setProgress(100);
			}
		} else {
			mProgressBarViewer.setProgress(0);
		}
	}

    /**
     * The result depends only on whether getActivityInfo throws NameNotFoundException for the
     * component.
     */
    protected static boolean checkPackageInstalled(Context context, String pkgName, String clsName) {
    	final PackageManager packageManager = context.getPackageManager();
    	final Intent intent = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER);
    	try {
    		ComponentName cn = new ComponentName(pkgName, clsName);
    		packageManager.getActivityInfo(cn,
    				PackageManager.GET_META_DATA);
    		intent.setComponent(cn);
    		return true;
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }

    /**
     * Returns -1 when the package is absent, which is below MIN_LEXIQON_VERSION_CODE.
     */
    protected static int getSoftwareVersionCode(Context context, String pkgName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Lexiqon", "Package name not found", e);
            return -1;
        }
    }

    /**
     * Returns null when the package is absent; its only caller runs it after the component check
     * passed.
     */
    private String getSoftwareVersion(String pkgName) {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Lexiqon", "Package name not found", e);
            return null;
        }
    }
    
    /**
     * Starts an implicit activity for the custom search action with an empty search key and the
     * wakeup flag; the dictionary path sent is relative (DEST_DIR_NAME/LM_CONTENTS_DIR_NAME), not
     * either full destination path.
     */
    protected static void startViewer(Context context, String pkgName, String clsName) {
    	// Send word 'wakeup'.
    	Intent intent = new Intent("com.mostlyunix.lexiqon.LQMEDIA_SEARCH");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("lqmedia_search_key", "");
        intent.putExtra("lqmedia_search_dictpath", DEST_DIR_NAME+"/"+LM_CONTENTS_DIR_NAME);
        intent.putExtra("lqmedia_search_wakeup", true);
        context.startActivity(intent);
    }
    
    /**
     * Makes two passes over separate streams of the same zip: the first counts entries so progress
     * has a denominator, and the second writes them under destDirPath. Any exception in either
     * pass returns false, and files already written stay on disk. A file entry whose parent
     * directory does not exist yet makes FileOutputStream throw, which fails the whole extraction.
     */
    public boolean extractZipFile(InputStream is4count, InputStream is4extract, String destDirPath, ExtractZipListener listener) {

    	int cFiles = 0, iFilesExtracted = 0;
    	
		final File extractDir = new File(destDirPath);
		extractDir.mkdirs(); // TODO: Check we actually have write access.
    	
        if (listener != null) {
			listener.updateProgress(0);
        }
        
        // Figure out how many files we are going to actually process.
		try {
			// Counting pass only; this stream is consumed and closed here.
			ZipInputStream zipinputstream = new ZipInputStream(is4count);
			ZipEntry zipentry = zipinputstream.getNextEntry();
			while (zipentry != null) {
				cFiles++;
        		zipentry = zipinputstream.getNextEntry();
			}
			zipinputstream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
        
		Log.d("extractZipFile()", "Extracting to "+destDirPath);
		
        // Actually do the thing:
		try {
			ZipInputStream zipinputstream = new ZipInputStream(is4extract);
			ZipEntry zipentry = zipinputstream.getNextEntry();
			while (zipentry != null) {
				String entryname = zipentry.getName();
				boolean bIsDir = zipentry.isDirectory();
				Log.d("getZipFiles()", "(debug) entryname: "+entryname+" bIsDir: "+bIsDir);
				// Process each entry
				if (!bIsDir) {
					// if the entry is a file, extract it
					FileOutputStream fileoutputstream = new FileOutputStream(destDirPath + "/" + entryname);
					byte[] buf = new byte[4096];
					int len;
					// Copy from zip to file
					try {
						// read returns -1 at the end of the current entry, which ends the copy
						// loop.
						while ((len = zipinputstream.read(buf)) > 0) {
							fileoutputstream.write(buf, 0, len);
						}
					} finally {
						fileoutputstream.close();
					}
					// Closing the entry positions the stream for getNextEntry.
					zipinputstream.closeEntry();
				} else {
					// if the entry is a directory, make the directory
					File dir = new File(destDirPath + "/" + entryname);
					dir.mkdirs();
				}
				
				// Update progress.
				iFilesExtracted++;
				if (listener != null) {
					// Float arithmetic truncated to int: with cFiles = 8, after 3 entries the
					// value is 300/8 = 37.5, giving 37, and the last entry gives 100. cFiles is
					// zero only for an empty zip, and then this loop never runs.
					int iProgress = (int) (iFilesExtracted*100f/cFiles);
					listener.updateProgress(iProgress);
				}
				
				// Get next entry
				zipentry = zipinputstream.getNextEntry();
			}
			zipinputstream.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }
    
    /**
     * Forwards progress from the worker thread to the progress bar on the UI thread.
     */
    private class ExtractZipListener{
    	private ProgressBar mProgressBar;
    	
    	public ExtractZipListener(ProgressBar pb){
    		// A null bar is rejected here rather than failing later on the UI thread.
    		if(pb==null)throw new IllegalStateException();
    		mProgressBar = pb;
    	}
    	
    	public void updateProgress(int i){
    		// Copied into a final local so the anonymous Runnable can capture it.
    		final int iProgressFin = i;
    		runOnUiThread(new Runnable(){
    			public void run(){
    				Log.d("updateProgress()", "iProgressFin: " + iProgressFin);
    				mProgressBar.setProgress(iProgressFin);
    			}
    		});
    	}
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		final Dialog dialog;
		switch (id) {
		case ID_DIALOG_DATA_INSTALL_OVERWRITE:
			AlertDialog.Builder alertBuilder1 = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.data_alert_overwrite))
			.setPositiveButton(getString(R.string.alert_yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							installDataBackground();
						}
					})
					.setNegativeButton(getString(R.string.alert_no),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			dialog = alertBuilder1.create();
			break;
		case ID_DIALOG_DATA_INSTALL_SUCCESS:
			AlertDialog.Builder alertBuilder2 = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.data_alert_success))
			.setPositiveButton(getString(R.string.alert_ok),
					null);
			dialog = alertBuilder2.create();
			break;
		case ID_DIALOG_DATA_INSTALL_FAIL:
			AlertDialog.Builder alertBuilder3 = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.data_alert_fail))
			.setPositiveButton(getString(R.string.alert_ok),
					null);
			dialog = alertBuilder3.create();
			break;
		default:
			dialog = null;
			break;
		}
		
		return dialog;
	}
}
