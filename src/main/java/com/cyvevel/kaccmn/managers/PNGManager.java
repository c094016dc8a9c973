/*
 * Collects the paths of the PNG files in one folder and hands them out through getFilePathNames.
 * The paths are sorted so that shorter ones come first and paths of equal length compare
 * alphabetically. Any failure while listing is logged and shown as an alert.
 */
package com.cyvevel.kaccmn.managers;

import android.app.Activity;

import com.cyvevel.kaccmn.BuildInPrinter.LogUtil;
import com.cyvevel.kaccmn.BuildInPrinter.UtilMain;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PNGManager {

	private ArrayList<String> list = new ArrayList<String>();
	private String selectedPath;
	private LogUtil logUtil = new LogUtil("PNGManager");
	private UtilMain mainUtil;

	public PNGManager(Activity context, String thePath) {
		logUtil.showLogStart("PNGManager()");
		mainUtil = new UtilMain(context);
		try {
			selectedPath = thePath;
			File home = new File(selectedPath);
			// listFiles returns null when the path is not a readable folder. The
			// NullPointerException that follows lands in the catch below and leaves the list
			// empty. Only names ending in ".png" or ".PNG" pass the filter.
			if (home.listFiles(new FileExtensionFilter()).length > 0) {
				for (File file : home.listFiles(new FileExtensionFilter())) {
					list.add(file.getPath());
				}
				// The folder lists its files in no set order; they are named 1, 2, 3... in the
				// order they print, so shorter names go first and 10 follows 9.
				Collections.sort(list, new Comparator<String>() {
					@Override
					public int compare(String a, String b) {
						return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
					}
				});
			}
		} catch (Exception ex) {
			logUtil.showLogError("PNGManager()", ex);
			mainUtil.showErrorAlert("PNGManager()", ex);
		}
		logUtil.showLogEnd("PNGManager()");
	}

	/**
	 * Returns the manager's own list, not a copy, so changes made by the caller affect it.
	 */
	public ArrayList<String> getFilePathNames() {
		return list;
	}

	class FileExtensionFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return (name.endsWith(".png") || name.endsWith(".PNG"));
		}
	}
}
