import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * The main menu and the screens it leads to, and the file chooser that the lists share.
 */
public final class MenuScreen implements CommandListener {

	public AppController app;
	public MainMenu view;
	// files chosen by the last showChooser; null when it was cancelled
	public String[] selectedFiles;

	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 2);
	private ExtrasMenu extrasMenu;

	// the file chooser
	private List chooser;
	private Command allFilesCommand = new Command("All files", Command.OK, 1);
	private Command chooseFolderCommand = new Command("Choose", Command.OK, 1);
	private Command chooserDone;
	private CommandListener chooserListener;
	private String[] chooserTypes;
	// the folder listed, null at the roots; its entries, folders first
	private String chooserPath;
	private String[] chooserEntries;
	private int chooserFolders;

	public MenuScreen(AppController a) {
		app = a;
		view = new MainMenu();
		view.addCommand(backCommand);
		view.addCommand(exitCommand);
		view.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (d == chooser) {
			chooserAction(c);
		} else if (d == view) {
			if (c == backCommand) {
				app.showPlayerDelayed();
			} else if (c == exitCommand) {
				app.closePlayer();
			} else {
				switch (view.getSelectedIndex()) {
				case 0:
					app.refreshBrowser();
					break;
				case 3:
					if (extrasMenu == null) {
						extrasMenu = new ExtrasMenu();
						extrasMenu.addCommand(backCommand);
						extrasMenu.setCommandListener(this);
					}
					app.display.setCurrent(extrasMenu);
					break;
				}
			}
		} else if (d == extrasMenu) {
			if (c == backCommand) {
				app.showMenu();
			} else {
				int i = extrasMenu.getSelectedIndex();
				Form form = (i == 0) ? new DownloadForm() : (i == 1) ? (Form) new HelpForm() : new AboutScreen();
				form.addCommand(backCommand);
				form.setCommandListener(this);
				app.display.setCurrent(form);
			}
		} else if (c == backCommand) {
			// Back from a screen of Extras
			app.display.setCurrent(extrasMenu);
		}
	}

	/**
	 * Lists the phone's roots, then a folder's subfolders and its files of the given types.
	 * Opening a folder goes in, Back goes up and, at the roots, cancels. Choosing a file, or "All
	 * files" for every file of the folder, sets selectedFiles and hands done to the listener. With
	 * no types it lists folders only and "Choose" picks the folder that is open.
	 */
	public final void showChooser(Command done, CommandListener listener, String[] types) {
		chooserDone = done;
		chooserListener = listener;
		chooserTypes = types;
		selectedFiles = null;
		if (chooser == null) {
			chooser = new List("", List.IMPLICIT);
			chooser.addCommand(backCommand);
			chooser.setCommandListener(this);
		}
		chooser.removeCommand(allFilesCommand);
		chooser.removeCommand(chooseFolderCommand);
		chooser.addCommand(types.length > 0 ? allFilesCommand : chooseFolderCommand);
		listFolder(null);
		app.display.setCurrent(chooser);
	}

	private void listFolder(String path) {
		chooserPath = path;
		chooser.deleteAll();
		chooserEntries = null;
		chooserFolders = 0;
		String[] files = null;
		if (path == null) {
			chooser.setTitle("Memory");
			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements()) {
				chooserFolders++;
				chooserEntries = MusicLibrary.resizeStrings(chooserEntries, chooserFolders);
				chooserEntries[chooserFolders - 1] = "/" + roots.nextElement();
			}
		} else {
			chooser.setTitle(path);
			FileScanner scanner = new FileScanner();
			scanner.scan(path, chooserTypes);
			chooserEntries = scanner.directories;
			files = scanner.files;
			if (chooserEntries != null) {
				chooserFolders = chooserEntries.length;
			}
		}
		for (int i = 0; i < chooserFolders; i++) {
			chooser.append(chooserEntries[i].substring(path == null ? 1 : path.length()),
					Utils.loadImage("/images/pm/pm_dir.png"));
		}
		if (files != null) {
			chooserEntries = MusicLibrary.resizeStrings(chooserEntries, chooserFolders + files.length);
			for (int i = 0; i < files.length; i++) {
				chooserEntries[chooserFolders + i] = files[i];
				chooser.append(files[i].substring(path.length()), Utils.loadImage("/images/lib/lib_music.png"));
			}
		}
	}

	private void chooserAction(Command c) {
		int i = chooser.getSelectedIndex();
		if (c == backCommand) {
			if (chooserPath == null) {
				endChooser(null);
			} else {
				// "/c/music/" goes up to "/c/", and "/c/" to the roots
				int up = chooserPath.lastIndexOf('/', chooserPath.length() - 2);
				listFolder(up > 0 ? chooserPath.substring(0, up + 1) : null);
			}
		} else if (c == allFilesCommand) {
			if (chooserPath != null) {
				String[] files = new String[chooserEntries == null ? 0 : chooserEntries.length - chooserFolders];
				for (int j = 0; j < files.length; j++) {
					files[j] = chooserEntries[chooserFolders + j];
				}
				endChooser(files);
			}
		} else if (c == chooseFolderCommand) {
			if (chooserPath != null) {
				endChooser(new String[] { chooserPath });
			}
		} else if (i >= 0 && i < chooserFolders) {
			listFolder(chooserEntries[i]);
		} else if (i >= 0) {
			endChooser(new String[] { chooserEntries[i] });
		}
	}

	private void endChooser(String[] files) {
		selectedFiles = files;
		chooserListener.commandAction(chooserDone, chooser);
	}
}
