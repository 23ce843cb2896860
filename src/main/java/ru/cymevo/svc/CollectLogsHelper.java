/*
 * Collects the application's log files from its log directory. packLogs zips every file matching
 * the log prefix and the .log suffix into an archive in that same directory. getLogZipFile finds
 * an existing .zip with the same prefix. Both return null when the logger is null or any lookup
 * step fails.
 */
package ru.cymevo.svc;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.slf4j.Logger;

import ru.cymevo._Application;
import ru.beldelix.FileFilter;
import ru.beldelix.ZipUtils;

public class CollectLogsHelper {
	/**
	 * An allowed value of 0 or less disables the size limit. The result is the array of .log files
	 * that were zipped, not the archive. Example: allowed 1000 and files of 600 and 500 bytes, so
	 * the running total reaches 1100 on the second file and null is returned before zipping.
	 */
	public static File[] packLogs(final Context context, final Logger extendedLog, final long allowed) {
		if (extendedLog == null) {
			return null;
		}

		final _Application app = (_Application)context.getApplicationContext();

		final File dir = _Application.getLogDirectory(context);
		if (dir == null) {
			return null;
		}

		if (!dir.isDirectory()) {
			return null;
		}

		final String logFilePrefix = _Application.getLogFilePrefix();
		if (logFilePrefix == null) {
			return null;
		}

		final FileFilter logFilter = new FileFilter(logFilePrefix, ".log");

		final File[] list = dir.listFiles(logFilter);
		if (list == null) {
			return null;
		}
		if (list.length == 0) {
			return null;
		}

		if (allowed > 0) {
			long size = 0;
			for (final File f : list) {
				size += f.length();
				if (size > allowed) {
					return null;
				}
			}
			if (size > allowed) {
				return null;
			}
		}

		try {
			// A failed zip is logged and turns the whole call into null, even though the log files
			// were found.
			ZipUtils.zip(list, new File(dir, _Application.getLogZipFileName()));
		} catch (Throwable e) {
			Log.e("###", "###", e);
			return null;
		}

		return list;
	}

	/**
	 * Logs a line before any check. It then returns the first .zip that listFiles reports, or null
	 * when there is none.
	 */
	public static File getLogZipFile(final Context context, final Logger extendedLog) {
		if (extendedLog == null) {
			return null;
		}

		final _Application app = (_Application)context.getApplicationContext();

		extendedLog.info("Send logs");

		final File dir = _Application.getLogDirectory(context);
		if (dir == null) {
			return null;
		}

		if (!dir.isDirectory()) {
			return null;
		}

		final String logFilePrefix = _Application.getLogFilePrefix();
		final FileFilter logFilter = new FileFilter(logFilePrefix, ".zip");

		final File[] list = dir.listFiles(logFilter);
		if (list == null) {
			return null;
		}
		if (list.length == 0) {
			return null;
		}

		return list[0];
	}
}
