/*
 * Directory node holding an ordered child list, with lookup by name and slash-separated path
 * navigation. moveTo resolves an absolute or relative path to an existing directory.
 * makeSubdirectory walks the same kind of path and creates any missing directories along the way.
 * A parentless directory is a root whose name must be null or "/".
 */
package com.torbezo.zimly.files;

import java.util.ArrayList;
import java.util.List;

public class ZimlyDirectory extends AbstractZimlyFile {

	public static final String FILE_TYPE_DIRECTORY = "FILE_TYPE_DIRECTORY";

	public ZimlyDirectory(String name, ZimlyDirectory parent) throws Exception {
		super(name, parent);

		if ((parent == null) && (name != null) && !name.equals("/")) {
			throw new Exception("If parent is null, this file is root directory and its name should be null or \"/\"");
		}

		mFiles = new ArrayList<AbstractZimlyFile>();
	}

	public void addFile(AbstractZimlyFile file) {
		mFiles.add(file);
	}

	public void clear() {
		mFiles.clear();
	}

	public AbstractZimlyFile getFile(String path) {
		for (AbstractZimlyFile f : mFiles) {
			// The first child whose name matches wins, and a child directory with a null name
			// matches "/".
			if (f.getName().equals(path)) {
				return f;
			}
		}

		return null;
	}

	public List<AbstractZimlyFile> getFiles() {
		return getFiles(null);
	}

	public List<AbstractZimlyFile> getFiles(String type) {
		List<AbstractZimlyFile> files;

		if (type == null) {
			// The result is a new list, so adding to or removing from it leaves this directory
			// unchanged; a type argument keeps only children whose getTypeId is exactly equal.
			files = new ArrayList<AbstractZimlyFile>(mFiles);
		} else {
			files = new ArrayList<AbstractZimlyFile>();
			for (AbstractZimlyFile f : mFiles) {
				if (f.getTypeId().equals(type)) {
					files.add(f);
				}
			}
		}

		return files;
	}

	@Override
	public String getName() {
		// A root built with a null name still reports "/", so name lookups and comparisons see a
		// real string.
		return super.getName() == null ? "/" : super.getName();
	}

	@Override
	public String getTypeId() {
		return FILE_TYPE_DIRECTORY;
	}

	public ZimlyDirectory makeSubdirectory(String path, boolean forced) {
		ZimlyDirectory currentDir = null;
		ZimlyDirectory parentDir = this;

		// A leading slash restarts from the tree's root, found through moveTo("/").
		if (path.startsWith("/")) {
			parentDir = moveTo("/");
			path = path.substring(1);
		}

		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		// For example, "/a/b/" is trimmed to "a/b" and split into "a" and then "b".
		String[] pathAsArray = path.split("/");
		for (String f : pathAsArray) {
			currentDir = (ZimlyDirectory) parentDir.getFile(f);

			// A missing segment is created, and its constructor registers it with parentDir, so
			// the next segment is looked up inside it.
			if (currentDir == null) {
				try {
					currentDir = new ZimlyDirectory(f, parentDir);
				} catch (Exception e) {
					e.printStackTrace();
					return null; // should not happen
				}
			}
			parentDir = currentDir;
		}
		return currentDir;
	}

	public ZimlyDirectory moveTo(String path) {
		AbstractZimlyFile tmpFile;
		ZimlyDirectory tmpDir;
		ZimlyDirectory parentDir = this;

		// An absolute path first climbs parent links to the root, and "/" on its own returns that
		// root.
		if (path.startsWith("/")) {
			while (parentDir.getParent() != null) {
				tmpDir = parentDir;
				parentDir = tmpDir.getParent();
			}

			if (path.trim().equals("/")) {
				return parentDir;
			}

			path = path.substring(1);
		}

		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		String[] pathAsArray = path.split("/");
		for (String f : pathAsArray) {
			tmpFile = parentDir.getFile(f);

			// A missing segment or one that names a non-directory ends the walk and makes the
			// result null.
			if (tmpFile == null) {
				parentDir = null;
				break;
			}

			if (FILE_TYPE_DIRECTORY.equals(tmpFile.getTypeId())) {
				parentDir = (ZimlyDirectory) tmpFile;
			} else {
				parentDir = null;
				break;
			}
		}
		return parentDir;
	}

	private ArrayList<AbstractZimlyFile> mFiles;
}
