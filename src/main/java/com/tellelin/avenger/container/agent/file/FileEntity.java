/*
 * Wraps a File with a selection flag and derives display names and separator-joined folder paths.
 */
package com.tellelin.avenger.container.agent.file;

import java.io.File;
import java.util.List;

public class FileEntity {

	private File file;
	private boolean selected;

	public FileEntity(File file) {
		super();
		this.file = file;
		this.selected = false;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getShortName() {
		String name = null;
		// Only regular files lose a ".zsa" suffix: "report.pdf.zsa" gives "report.pdf", while a
		// directory named "x.zsa" keeps its name.
		if (file.isFile() && file.getName().endsWith(".zsa")) {
			name = file.getName().substring(0, file.getName().length() - ".zsa".length());
		} else {
			name = file.getName();
		}

		return name;
	}

	public static String getFolderPath(List<String> navList) {
		String path = "";
		// Each part gets a trailing separator, so ["a","b"] gives "a/b/"; a null or empty list
		// gives "".
		if (navList != null && !navList.isEmpty()) {
			StringBuilder navPath = new StringBuilder();
			for (String sub : navList) {
				navPath.append(sub + File.separator);
			}

			path = navPath.toString();
		}
		return path;
	}


}
