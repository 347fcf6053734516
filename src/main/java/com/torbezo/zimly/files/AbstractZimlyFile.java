/*
 * Base node of an in-memory file tree: a node built with a non-null parent adds itself to that
 * parent's child list, and paths are rebuilt from parent links on each call.
 */
package com.torbezo.zimly.files;

public abstract class AbstractZimlyFile {

	protected AbstractZimlyFile(String name, ZimlyDirectory parent) throws Exception {
		mName = name;
		mParent = parent;

		if (parent != null) {
			parent.addFile(this);
		}
	}

	public static String getFileName(String path) {
		// With no slash the index is -1, so the whole string is returned; "a/b.mp3" gives "b.mp3".
		int sep = path.lastIndexOf("/");
		return path.substring(sep + 1);
	}

	public abstract String getTypeId();

	public String getAbsolutePath() {
		String path = new String();

		// The root gives "/", a directory "music" under it gives "/music/", and a song "a.mp3" in
		// that directory gives "/music/a.mp3".
		if (mParent == null) {
			path = "/";
		} else {
			path += mParent.getAbsolutePath();

			if (mName != null) {
				path += mName;
			}

			if (ZimlyDirectory.FILE_TYPE_DIRECTORY.equals(getTypeId())) {
				path += "/";
			}
		}

		return path;
	}

	public String getName() {
		return mName;
	}

	public ZimlyDirectory getParent() {
		return mParent;
	}

	@Override
	public String toString() {
		return String.format("{%s - %s}", getTypeId(), getAbsolutePath());
	}

	private ZimlyDirectory mParent;
	private String mName;
}
