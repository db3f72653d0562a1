/*
 * Keeps the app's SharedPreferences file and unpacks the bundled game data archive into internal
 * storage. setDefaultConfig must run first, because it creates prefs and prefsEditor; the save
 * methods, getPrefs, needsUpgrade and getUserLanguage all rely on them, and clearPrefs empties
 * them again. A typical upgrade runs needsUpgrade, which records versionCode, then unzipGameData,
 * which cleans old files and unpacks on a background thread. It saves versionCode only after
 * success and reports start, progress, failure and completion as message codes on
 * AppActivity.messageHandler.
 */
package com.tools.routine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.zaltalin.stormofwar.AppActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataTools {
	/**
	 * Null until initPrefs runs and again after clearPrefs; every accessor dereferences it without
	 * a check.
	 */
	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor prefsEditor = null;

	/**
	 * Built when the class loads, so AppActivity.instance must already be set when DataTools is
	 * first touched.
	 */
	public static final String externalDataDir = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/examplestudio/aow/en/AppOriginalData";
	public static final String internalDataDir = AppActivity.instance.getFilesDir().getAbsolutePath()
			+ "/examplestudio/aow/en/AppOriginalData";
	public static final String externalDocsDir = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/examplestudio/aow/en/Documents";
	public static final String internalDocsDir = AppActivity.instance.getFilesDir().getAbsolutePath()
			+ "/examplestudio/aow/en/Documents";

	/**
	 * Filled by needsUpgrade and later saved by the unzip thread; stays 0 if needsUpgrade never
	 * ran or the package lookup failed.
	 */
	private static int versionCode = 0;

	private static void initPrefs() {
		prefs = AppActivity.instance.getSharedPreferences("ageofwarriors_config", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	public static SharedPreferences getPrefs() {
		return prefs;
	}

	// ===========================================================
	// SaveToSharePreference
	// ===========================================================
	public static void saveBoolean(String key, boolean value) {
		prefsEditor.putBoolean(key, value);
		// commit writes synchronously, so the value is on disk when this returns.
		prefsEditor.commit();
	}

	public static void saveInt(String key, int value) {
		prefsEditor.putInt(key, value);
		prefsEditor.commit();
	}

	public static void saveString(String key, String value) {
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}

	public static void setDefaultConfig() {
		initPrefs();

		// save default value
		boolean isHasUnzipData = prefs.getBoolean("KEY_HAS_UNZIP_DATA", false);
		// Defaults are written only while no successful unpack is recorded; after that, stored
		// user choices are left alone.
		if (!isHasUnzipData)  {
			prefsEditor.putBoolean("BUILD", true);
			prefsEditor.putBoolean("COMBAT", true);
			prefsEditor.putString("KEY_USER_SET_LANGUAGE", getDefaultLanguage());

			prefsEditor.commit();
		} 
	}

	public static String formatSize(long size) {
		return formatSize(size, false);
	}

	public static String formatSize(long size, boolean inTable) {
		float fSize = size;
		String unit = "B";
		// Each step divides by 1024 once the value exceeds 900, so 950 bytes already shows as KB.
		// For example, 1,500,000 becomes 1464.84 KB and then 1.43 MB.
		if (fSize > 900) {
			unit = "KB";
			fSize /= 1024;
		}
		if (fSize > 900) {
			unit = "MB";

			fSize /= 1024;
		}
		if (fSize > 900) {
			unit = "GB";
			fSize /= 1024;
		}
		if (fSize > 900) {
			unit = "TB";
			fSize /= 1024;
		}
		if (fSize > 900) {
			unit = "PB";
			fSize /= 1024;
		}
		StringBuilder sb = new StringBuilder();

		// Precision depends on magnitude: 1.43 MB prints "1.43MB", or "1.4MB" when inTable is
		// true. String.format uses the default locale, so the decimal separator can be a comma.
		if (fSize < 1) {
			sb.append(String.format("%.2f", fSize));
		} else if (fSize < 10) {
			if (inTable)
				sb.append(String.format("%.1f", fSize));
			else {
				sb.append(String.format("%.2f", fSize));
			}
		} else if (fSize < 100) {
			if (inTable) {
				sb.append(String.format("%.0f", fSize));
			} else {
				sb.append(String.format("%.2f", fSize));
			}
		} else {
			sb.append(String.format("%.0f", fSize));
		}
		sb.append(unit);
		return sb.toString();
	}

	public static boolean needsUpgrade() {
		PackageManager manager = AppActivity.instance.getPackageManager();

		try {
			versionCode = manager.getPackageInfo(AppActivity.instance.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
            LogTools.logException("DataTools", e);
        }

		// -1 means no version was ever stored, so a first run always reports an upgrade.
		int oldVersionCode = getPrefs().getInt("KEY_CURRENT_VERSION_CODE", -1);

		return (oldVersionCode < versionCode);
	}

	private static void cleanFiles(File file) {
		if (!file.exists())
			return;
		if (file.isFile()) {
			// Deletes only files with no dot in their name or one of the three listed .gec names;
			// all other files stay.
			if (file.getName().indexOf(".") == -1 || "glv.gec".equals(file.getName()) || "gv.gec".equals(file.getName())
					|| "rc.gec".equals(file.getName())) {
				file.delete();
			}
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				cleanFiles(files[i]);
			}
			// File.delete fails on a non-empty directory, so a directory survives whenever a kept
			// file remains inside it.
			file.delete();
		}
	}

	public static void unzipGameData() {
		// Cleared before the work starts, so if unpacking fails or is cut short, the flag stays
		// false and setDefaultConfig will again treat the data as not unpacked.
		prefsEditor.putBoolean("KEY_HAS_UNZIP_DATA", false);
		prefsEditor.commit();

		new Thread() {
			public void run() {
				try {
					cleanFiles(new File(internalDocsDir));

					// Code 8000 is sent after cleaning and before unpacking; a thrown exception
					// sends 8001 and skips the success writes below.
					AppActivity.messageHandler.sendEmptyMessage(8000);

					unzipAsset(AppActivity.instance, "gamedata.zip", AppActivity.instance.getFilesDir().getAbsolutePath(), true);
				} catch (Exception e) {
                    LogTools.logException("DataTools", e);
                    AppActivity.messageHandler.sendEmptyMessage(8001);
					return;
				}
				// Reached only after unzipAsset returns normally, and followed by 8003.
				saveBoolean("KEY_HAS_UNZIP_DATA", true);
				saveInt("KEY_CURRENT_VERSION_CODE", versionCode);

				AppActivity.messageHandler.sendEmptyMessage(8003);
			}
		}.start();
	}

	public static void unzipAsset(Context context, String zipFile, String location, boolean selfFolder)
			throws IOException {
		final int BUFFER = 20480;

		File locationDir = new File(location);
		if (!locationDir.exists()) {
			locationDir.mkdirs();
		}

		InputStream is = context.getAssets().open(zipFile);

		CheckedInputStream checkInputStream = new CheckedInputStream(is, new Adler32());

		BufferedInputStream bis = new BufferedInputStream(checkInputStream);
		ZipInputStream zis = new ZipInputStream(bis);

		ZipEntry ze;
		float totalRead = 0;
		int percentComplete = 0;
		int lastPercentComplete = 0;

		try {
			while ((ze = zis.getNextEntry()) != null) {
				byte[] buffer = new byte[BUFFER];

				if (ze.isDirectory()) {
					File f = new File(location + File.separator + ze.getName());
					// With selfFolder true every entry is rewritten; with false, existing files
					// and folders are kept as they are.
					if (selfFolder || !f.exists())
						f.mkdir();
				} else {
					File f = new File(location + File.separator + ze.getName());
					if (selfFolder || !f.exists()) {
						f.createNewFile();

						int count = 0;
						FileOutputStream foss = new FileOutputStream(f);
						CheckedOutputStream checkOutputStream = new CheckedOutputStream(foss, new Adler32());
						BufferedOutputStream bos = new BufferedOutputStream(checkOutputStream);

						try {
							while ((count = zis.read(buffer)) > 0) {
								bos.write(buffer, 0, count);

								// progress is measured against the expected total unpacked size
								totalRead += count;
								// totalRead counts bytes across all entries: after 33,351,844
								// bytes the percentage is 50.
								percentComplete = (int) ((totalRead * 100) / 66703688.0F);

								// A message goes out only when the whole percentage changes, so
								// there are at most one per step rather than one per buffer.
								if (lastPercentComplete != percentComplete) {
									AppActivity.messageHandler.sendMessage(AppActivity.messageHandler.obtainMessage(
											8002, percentComplete, 0));
									lastPercentComplete = percentComplete;
								}
							}
						} finally {
							bos.close();
						}
					}
				}
			}
		} finally {
			// Closing the zip stream also closes the checked, buffered and asset streams it wraps.
			zis.close();
		}
	}

	public static String getDefaultLanguage() {
		return LocaleHelper.resolveLanguage(Locale.getDefault().getLanguage());
	}

	public static String getUserLanguage() {
		// Falls back to the device language resolved by LocaleHelper when nothing is stored.
		return prefs.getString("KEY_USER_SET_LANGUAGE", getDefaultLanguage());
	}
	
	public static void clearPrefs() {
		// After this, every prefs method throws NullPointerException until setDefaultConfig runs
		// again.
		prefs = null;
		prefsEditor = null;
	}
}
