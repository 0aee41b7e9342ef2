/*
 * Lists one directory on a worker thread and splits its entries into directories, whose names end
 * in '/', and files whose names match the given extensions. scan blocks on join, so callers can
 * read the files and directories fields as soon as it returns. Each kept entry is first appended
 * to a '*'-delimited string and then split into an array, with each name prefixed by the scanned
 * path. A field stays null when nothing matched or when listing threw.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileScanner implements Runnable {
	
	private String initpath = null;
	private String[] extensions = null;
	public String[] directories;
	public String[] files;

	public final void scan(String path, String[] exts) {
		this.initpath = path;
		this.extensions = exts;
		Thread searching = new Thread(this);
		searching.start();
		try {
			searching.join();
		} catch (Exception ex) {
		}
		// The inputs are cleared after the thread ends, so each scan works only with its own
		// arguments.
		this.initpath = null;
		this.extensions = null;
		System.gc();
	}

	public final void run() {
		this.files = null;
		this.directories = null;
		int total_files = 0;
		int total_dirs = 0;
		String _files = "";
		String _dirs = "";
		try {
			FileConnection fconn;
			if ((fconn = (FileConnection) Connector
					.open("file://" + this.initpath,
							Connector.READ)) != null) {
				if ((fconn.isDirectory() & fconn.exists())) {
					String item;
					// Hidden entries are included; the connection is closed right after listing,
					// and the enumeration is read afterwards.
					Enumeration items = fconn.list("*", true);
					fconn.close();
					while (items.hasMoreElements()) {
						if ((item = (String) items.nextElement()).endsWith("/")) {
							total_dirs++;
							_dirs += item + '*';
						} else {
							if (matchesAnyExtension(item, this.extensions)) {
								total_files++;
								_files += item + '*';
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// The counts are reset so that no arrays are built from partial results.
			directories = null;
			files = null;
			total_files = 0;
			total_dirs = 0;
		}
		if (total_files >= 1) {
			this.files = new String[total_files];
			int fileCount = 0;
			int pos0 = 0;
			final int size = _files.length();
			// Splitting "a.mp3*c.mp3*" with path "/x/" gives "/x/a.mp3" and "/x/c.mp3".
			for (int charPos = 0; charPos < size; charPos++) {
				if (_files.charAt(charPos) == '*') {
					this.files[fileCount] = (this.initpath + _files.substring(
							pos0, charPos));
					fileCount++;
					pos0 = charPos + 1;
				}
			}
		}
		if (total_dirs >= 1) {
			this.directories = new String[total_dirs];
			int dirCount = 0;
			int pos0 = 0;
			final int size = _dirs.length();
			for (int charPos = 0; charPos < size; charPos++) {
				if (_dirs.charAt(charPos) == '*') {
					this.directories[dirCount] = (this.initpath + _dirs
							.substring(pos0, charPos));
					dirCount++;
					pos0 = (charPos + 1);
				}
			}
		}
	}

	/**
	 * Null extensions accept every file; only the filename is lower-cased, so the extensions match
	 * only if they are given in lower case.
	 */
	private static boolean matchesAnyExtension(String filename, String[] exts) {
		if (exts == null) {
			return true;
		}
		boolean found = false;
		final String lower = filename.toLowerCase();
		for (int i = 0; i < exts.length; i++) {
			if (lower.endsWith(exts[i])) {
				found = true;
				break;
			}
		}
		return found;
	}
}
