/*
 * Unpacks a bundled asset archive into the app's data folder on first launch, then starts the
 * activity named in the MAIN asset and finishes itself. onCreate shows a progress dialog and looks
 * for the marker file tas. When the marker is absent, a background thread copies data.zip out of
 * assets, extracts it with Decompress, deletes the copy and writes the marker, then messages the
 * handler, which dismisses the dialog and launches. When the marker is present it launches at
 * once. PACKAGE_NAME and DATA_DIR are static and set in onCreate, so every path built here depends
 * on onCreate having run first.
 */
package com.norrivan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Injection extends Activity {

	public static String PACKAGE_NAME;
	public static String DATA_DIR;
	public static String ZIP_FILE = "data.zip";

	public ProgressDialog progressDialog = null;

	/**
	 * Created on the activity's thread, so the dialog dismissal and the launch run there after the
	 * copy thread's single empty message.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			startActivity();

			super.handleMessage(msg);
		}

	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		PACKAGE_NAME = getPackageName();
		// Walks up two levels from the files folder: for /data/data/p/files this gives
		// /data/data/, so DATA_DIR + PACKAGE_NAME is the app's own data folder again.
		DATA_DIR = getFilesDir().getParentFile().getParent() + "/";

		progressDialog = ProgressDialog.show(this, "", "");

		if (isFirstRun()) {
			copyData.start();
		} else {
			progressDialog.dismiss();
			startActivity();
		}
	}

	/**
	 * Keeps the disk work off the main thread; the message is sent even when unpacking failed, so
	 * the app still launches, only without the marker.
	 */
	Thread copyData = new Thread() {
		public void run() {

			writeDefaultData();
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * Finishes this activity whether or not the class was found, so a bad MAIN name just closes
	 * it.
	 */
	public void startActivity() {
		Intent intent = new Intent();
		try {
			String mainActivityName = getMainActivityName();
			intent.setClass(Injection.this, Class.forName(mainActivityName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Injection.this.finish();
	}

	public boolean isFirstRun() {
		File firstRun = new File(DATA_DIR + PACKAGE_NAME + "/tas");
		return !firstRun.exists();
	}

	public String getMainActivityName() {
		String activityName = "";

		try {
			InputStream is = getAssets().open("MAIN");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();

			activityName = new String(buffer).trim();
		} catch (Exception e) {

		}

		// MAIN holding Game gives p.Game, .ui.Game gives p.ui.Game, and a full name like a.b.C is
		// kept; an unreadable asset leaves the name empty, which becomes p. here and is then
		// rejected by Class.forName.
		if (!activityName.contains(".")) {
			activityName = PACKAGE_NAME + "." + activityName;
		} else if (activityName.charAt(0) == '.') {
			activityName = PACKAGE_NAME + activityName;
		}

		return activityName;
	}

	// 把assets/data.zip文件解压到/DATA_DIR/PACKAGE_NAME/路径下
	public void writeDefaultData() {
		// Building Decompress first matters: its constructor creates the target folder, which
		// copyDataFromAsset needs for its output file.
		Decompress d = new Decompress(DATA_DIR + PACKAGE_NAME + "/" + ZIP_FILE,
				DATA_DIR + PACKAGE_NAME + "/");
		boolean unpacked = copyDataFromAsset() && d.unzip();

		File zipPackage = new File(DATA_DIR + PACKAGE_NAME + "/" + ZIP_FILE);
		// The copied archive is removed whether or not extraction succeeded.
		zipPackage.delete();
		// The marker is written only after a whole unpack, so a failed first run is retried.
		if (!unpacked) {
			return;
		}

		File firstRun = new File(DATA_DIR + PACKAGE_NAME + "/tas");
		try {
			firstRun.createNewFile();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Copies in 1024-byte chunks; any exception, such as a missing asset, returns false, and a
	 * partly written file is left for the caller to delete.
	 */
	public boolean copyDataFromAsset() {

		AssetManager am = getAssets();

		File destinationFile = new File(DATA_DIR + PACKAGE_NAME + "/"
				+ ZIP_FILE);

		try (InputStream in = am.open(ZIP_FILE);
				FileOutputStream f = new FileOutputStream(destinationFile)) {

			byte[] buffer = new byte[1024];
			int len1 = 0;
			while ((len1 = in.read(buffer)) > 0) {
				f.write(buffer, 0, len1);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	class Decompress {

		private String zipFile;
		private String targetDir;

		public Decompress(String zipFile, String targetDir) {
			this.zipFile = zipFile;
			this.targetDir = targetDir;
			dirChecker("");
		}

		public boolean unzip() {
			boolean unzipped = true;
			try (FileInputStream fis = new FileInputStream(zipFile);
					ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
							fis))) {
				ZipEntry ze;
				int count;
				byte[] buffer = new byte[2048];

				// Entry names are appended to targetDir as given; a directory entry only creates
				// folders.
				while ((ze = zis.getNextEntry()) != null) {
					if (ze.isDirectory()) {
						dirChecker(ze.getName());
						continue;
					}
					String strEntry = ze.getName();
					File entryFile = new File(targetDir + strEntry);
					// A file entry whose folder was not created earlier fails to open here; that
					// marks the unpack as failed but the loop goes on to the next entry.
					try (FileOutputStream fos = new FileOutputStream(entryFile);
							BufferedOutputStream des = new BufferedOutputStream(
									fos, buffer.length)) {

						// Each read takes at most 2048 bytes, the size of the buffer.
						while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
							des.write(buffer, 0, count);
						}

						des.flush();
					} catch (Exception e) {
						e.printStackTrace();
						unzipped = false;
					}
				}
				return unzipped;

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		public void dirChecker(String dir) {
				File f = new File(targetDir + dir);
				if (!f.isDirectory()) {
					f.mkdirs();
				}
			}
	}
}
