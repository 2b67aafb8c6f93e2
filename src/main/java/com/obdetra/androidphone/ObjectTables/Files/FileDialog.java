/*
 * Lets the user browse to a folder through a chain of AlertDialogs. Each showDialog call lists the
 * visible sub-folders of currentPath. Clicking an entry moves currentPath into that folder, or up
 * to its parent for "..", and builds a fresh dialog for the new folder. When the select option is
 * on, an OK button passes currentPath to every registered listener. Listeners and the option are
 * read each time a dialog is built, so they must be set before the dialog they should affect is
 * shown.
 */
package com.obdetra.androidphone.ObjectTables.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A folder chooser: a dialog listing the sub-folders of the current folder, with ".." to go up.
 * With the select-directory option its positive button hands the current folder to the listeners.
 */
public class FileDialog {

	/**
	 * Each listener is called once per OK press, in the order the listeners were added.
	 */
	public interface DirectorySelectedListener {
		public void directorySelected(File directory);
	}

	private static final String PARENT_DIR = "..";

	private final Activity activity;
	private final List<DirectorySelectedListener> directoryListeners = new ArrayList<DirectorySelectedListener>();
	/**
	 * The only navigation state; item clicks and the OK button both read it and item clicks change
	 * it.
	 */
	private File currentPath;
	private boolean selectDirectoryOption;

	/**
	 * A path that does not exist starts the dialog at its nearest existing parent.
	 */
	public FileDialog(Activity activity, File initialPath) {
		this.activity = activity;
		// Walks up to the nearest existing folder, so /a/b/missing.txt starts at /a/b when that is
		// a folder; the loop stops at the root even if the root is not a directory.
		currentPath = initialPath.getAbsoluteFile();
		while (!currentPath.isDirectory() && currentPath.getParentFile() != null)
			currentPath = currentPath.getParentFile();
	}

	public void addDirectoryListener(DirectorySelectedListener listener) {
		directoryListeners.add(listener);
	}

	public void setSelectDirectoryOption(boolean selectDirectoryOption) {
		this.selectDirectoryOption = selectDirectoryOption;
	}

	public void showDialog() {
		final List<String> names = new ArrayList<String>();
		File[] files = currentPath.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && !file.isHidden())
					names.add(file.getName());
			}
		}
		// Sorting happens before ".." is inserted, so ".." always heads the list; the root has no
		// parent and gets no ".." entry.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (currentPath.getParentFile() != null)
			names.add(0, PARENT_DIR);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(currentPath.getPath())
			.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// names is the same list the items were built from, so which indexes it
					// directly.
					String name = names.get(which);
					currentPath = name.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, name);
					dialog.dismiss();
					// The old dialog is dismissed and a new one is built for the new folder
					// instead of updating the list in place.
					showDialog();
				}
			})
			.setNegativeButton(android.R.string.cancel, null);
		if (selectDirectoryOption) {
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Listeners receive the folder shown at the moment of the click; the button
					// then closes the dialog as AlertDialog buttons do by default.
					for (DirectorySelectedListener listener : directoryListeners)
						listener.directorySelected(currentPath);
				}
			});
		}
		builder.show();
	}
}
