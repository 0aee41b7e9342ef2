/*
 * Drives the main menu and the screens reached from it: Music and Video lists, playlists, settings
 * and extras, plus a file chooser reused for adding playlist files and picking scan folders. One
 * commandAction receives every command and routes it by the command or the shown Displayable to
 * musicAction, playlistAction, settingsAction or chooserAction. Most lists are rebuilt on each
 * visit, and the screen to return to is kept in fields such as tracksParent and formParent so Back
 * can go there. The chooser reports a result by setting selectedFiles and calling its listener
 * with a done command, which commandAction checks before anything else.
 */
import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main menu and the screens it leads to, and the file chooser that the lists share.
 */
public final class MenuScreen implements CommandListener {

	public AppController app;
	public MainMenu view;
	// files chosen by the last showChooser; null when it was cancelled
	public String[] selectedFiles;

	/**
	 * Shared by every screen; the Displayable passed with a command tells which screen it came
	 * from.
	 */
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 2);
	private Command infoCommand = new Command("Information", Command.ITEM, 2);
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command saveCommand = new Command("Save", Command.OK, 1);
	private ExtrasMenu extrasMenu;
	// where Back leads from the form shown
	private Displayable formParent;

	// Music and Video
	private List musicMenu, artistList, albumList, tracksList;
	// what artistList and albumList show: the very strings that the finders compare
	private String[] artists, albums;
	// the artist whose albums albumList shows; null when it shows every album
	private String artist;
	/**
	 * Library indices of the tracks in tracksList, in row order, so row i plays trackIndices[i].
	 */
	private int[] trackIndices;
	/**
	 * Where Back from tracksList leads: view for Video, musicMenu for All tracks, albumList for an
	 * album.
	 */
	private Displayable tracksParent;

	// Playlists: the menu's index is the playlist's
	private PlaylistsMenu playlistsMenu;
	private NewPlaylistBox nameBox;
	// the playlist that nameBox renames; 0 when it names a new one
	private int renaming;
	private List playlistTracks;
	/**
	 * Index of the playlist that playlistTracks shows; chosen files are added to it.
	 */
	private int playlist;
	private Command renameCommand = new Command("Rename", Command.ITEM, 3);
	private Command deleteCommand = new Command("Delete", Command.ITEM, 4);
	private Command playCommand = new Command("Play", Command.OK, 0);
	private Command addFilesCommand = new Command("Add files", Command.ITEM, 2);
	/**
	 * Never added to a screen; it only comes back from the chooser as its done command, so
	 * commandAction knows files were chosen for a playlist.
	 */
	private Command filesChosenCommand = new Command("", Command.OK, 0);

	// Settings
	private SettingsList settingsList;
	private SettingsForm settingsForm;
	private FileTypesForm fileTypesForm;
	private FolderList folderList;
	// the folder that the chooser changes
	private int changing;
	private Command addCommand = new Command("Add", Command.ITEM, 1);
	private Command changeCommand = new Command("Change", Command.ITEM, 2);
	/**
	 * Like filesChosenCommand, these blank commands only signal which chooser use has finished.
	 */
	private Command folderAddedCommand = new Command("", Command.OK, 0);
	private Command folderChangedCommand = new Command("", Command.OK, 0);

	// the file chooser
	private List chooser;
	private Command allFilesCommand = new Command("All files", Command.OK, 1);
	private Command chooseFolderCommand = new Command("Choose", Command.OK, 1);
	/**
	 * Set by showChooser for one use; endChooser hands chooserDone to chooserListener.
	 */
	private Command chooserDone;
	private CommandListener chooserListener;
	private String[] chooserTypes;
	// the folder listed, null at the roots; its entries, folders first
	private String chooserPath;
	private String[] chooserEntries;
	/**
	 * Count of folder entries at the front of chooserEntries; rows at or past it are files.
	 */
	private int chooserFolders;

	/**
	 * Only the main menu is built here; the other screens are made when first opened.
	 */
	public MenuScreen(AppController a) {
		app = a;
		view = new MainMenu();
		view.addCommand(backCommand);
		view.addCommand(exitCommand);
		view.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// On an empty List getSelectedIndex also gives -1, which the handlers treat as no row.
		int i = (d instanceof List) ? ((List) d).getSelectedIndex() : -1;
		// The done commands are checked first because endChooser sends them with the chooser as d,
		// which would otherwise go to chooserAction.
		if (c == filesChosenCommand) {
			if (selectedFiles != null) {
				app.playlistReader.addEntries(playlist, selectedFiles);
			}
			// Shown again whether or not files were chosen, so a cancel returns to the playlist.
			showPlaylist(playlist);
		} else if (c == folderAddedCommand || c == folderChangedCommand) {
			if (selectedFiles != null) {
				// The shown list changes only when the library reports that it took the folder.
				if (c == folderAddedCommand && app.library.addItem(selectedFiles[0])) {
					folderList.appendFolder(selectedFiles[0]);
				} else if (c == folderChangedCommand && app.library.insertItem(changing, selectedFiles[0])) {
					folderList.replaceFolder(changing, selectedFiles[0]);
				}
			}
			app.display.setCurrent(folderList);
		} else if (d == chooser) {
			chooserAction(c, i);
		} else if (d == view) {
			if (c == backCommand) {
				app.showPlayerDelayed();
			} else if (c == exitCommand) {
				app.closePlayer();
			} else {
				// Row 0 refreshes the browser, 1 opens the Music menu, 2 lists the excluded names
				// as Video, 3 the extras, 4 the playlists and 5 the settings; any other row does
				// nothing.
				switch (view.getSelectedIndex()) {
				case 0:
					app.refreshBrowser();
					break;
				case 1:
					if (musicMenu == null) {
						// Built once and kept, unlike the lists under it.
						musicMenu = newList("Music", new String[] { "Artists", "Albums", "All tracks" }, "/images/lib/lib_music.png");
					}
					app.display.setCurrent(musicMenu);
					break;
				case 2:
					showTracks("Video", app.library.getExcludedNames(), app.library.indices, view);
					break;
				case 4:
					showPlaylists();
					break;
				case 5:
					if (settingsList == null) {
						settingsList = new SettingsList();
						settingsList.addCommand(backCommand);
						settingsList.setCommandListener(this);
					}
					app.display.setCurrent(settingsList);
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
				// Row 0 shows a download form, 1 the help, any other row About; the cast gives the
				// nested conditional the type Form.
				showForm((i == 0) ? new DownloadForm() : (i == 1) ? (Form) new HelpForm() : new AboutScreen(), extrasMenu);
			}
		} else if (d == musicMenu || d == artistList || d == albumList || d == tracksList) {
			musicAction(c, d, i);
		} else if (d == playlistsMenu || d == nameBox || d == playlistTracks) {
			playlistAction(c, d, i);
		} else if (d == settingsList || d == settingsForm || d == fileTypesForm || d == folderList) {
			settingsAction(c, d, i);
		} else if (c == backCommand) {
			app.display.setCurrent(formParent);
		}
	}

	/**
	 * Handles Back, rows and Information on the Music screens; artists and albums hold the very
	 * strings shown, so row i maps straight back to its name.
	 */
	private void musicAction(Command c, Displayable d, int i) {
		MusicLibrary library = app.library.library;
		if (c == backCommand) {
			// Back from albums reached through an artist returns to the artist list; the
			// all-albums list returns to musicMenu.
			app.display.setCurrent((d == musicMenu) ? view : (d == tracksList) ? tracksParent
					: (d == albumList && artist != null) ? artistList : (Displayable) musicMenu);
		} else if (i < 0) {
			// an empty list
		} else if (d == musicMenu) {
			if (i == 0) {
				// Kept so a row of artistList can be looked up again later.
				artists = app.library.getArtists();
				artistList = newList("Artists", artists, "/images/lib/lib_music.png");
				artistList.addCommand(infoCommand);
				app.display.setCurrent(artistList);
			} else if (i == 1) {
				// A null artist marks albumList as the all-albums list, both for Back and for
				// picking tracks.
				artist = null;
				albums = app.library.getAlbums();
				albumList = newList("Albums", albums, "/images/lib/lib_pl.png");
				albumList.addCommand(infoCommand);
				app.display.setCurrent(albumList);
			} else {
				showTracks("All tracks", app.library.getIncludedNames(), app.library.indices, musicMenu);
			}
		} else if (d == artistList && c == infoCommand) {
			int[] tracks = library.getTrackIndicesByArtist(artists[i]);
			// without the "All" that leads getAlbumsOf
			String[] names = library.removeString(library.getAlbumsOf(artists[i]), 0);
			// getTrackIndicesByArtist may give null, counted as 0 tracks.
			showForm(new ArtistInfoForm(artists[i], names, tracks == null ? 0 : tracks.length), artistList);
		} else if (d == artistList) {
			artist = artists[i];
			albums = library.getAlbumsOf(artist);
			albumList = newList(artist, albums, "/images/lib/lib_pl.png");
			app.display.setCurrent(albumList);
		} else if (d == albumList && c == infoCommand) {
			showForm(new AlbumInfoForm(albums[i], library.findIndicesByAlbum(albums[i]).length), albumList);
		} else if (d == albumList) {
			// In an artist's album list row 0 is the All entry and gives every track of the
			// artist; other rows match both artist and album, while the all-albums list matches
			// the album only.
			int[] tracks = (artist == null) ? library.findIndicesByAlbum(albums[i])
					: (i == 0) ? library.getTrackIndicesByArtist(artist) : library.findTrackIndices(artist, albums[i]);
			showTracks(albums[i], library.getTitlesAt(tracks), tracks, albumList);
		} else {
			// What remains is a row of tracksList.
			playFrom(trackIndices, i);
		}
	}

	private void playlistAction(Command c, Displayable d, int i) {
		PlaylistData playlists = app.playlistReader;
		if (c == backCommand) {
			app.display.setCurrent((d == playlistsMenu) ? view : (Displayable) playlistsMenu);
		} else if (d == nameBox) {
			String name = nameBox.getString();
			// Code 0 updates the menu and 2 or 3 raise an alert; any other code does nothing,
			// leaving the name box shown.
			byte code = (renaming == 0) ? playlists.addPlaylist(name) : playlists.renamePlaylist(renaming, name);
			if (code == 2) {
				app.showAlert("Playlist", "Enter a name!", null, AlertType.ERROR);
			} else if (code == 3) {
				app.showAlert("Playlist", "A playlist of this name exists!", null, AlertType.ERROR);
			} else if (code == 0) {
				if (renaming == 0) {
					playlistsMenu.addPlaylistItem(name);
				} else {
					// Keeps the row's icon and changes only its text.
					playlistsMenu.set(renaming, name, playlistsMenu.getImage(renaming));
				}
				app.display.setCurrent(playlistsMenu);
			}
		} else if (d == playlistsMenu && i == 0) {
			renaming = 0;
			showNameBox(null);
		} else if (d == playlistsMenu && c == renameCommand) {
			renaming = i;
			showNameBox(playlists.names[i]);
		} else if (d == playlistsMenu && c == deleteCommand) {
			// The row is removed only when removePlaylist reports 0.
			if (playlists.removePlaylist(i) == 0) {
				playlistsMenu.delete(i);
			}
		} else if (d == playlistsMenu && c == infoCommand) {
			showForm(new PlaylistInfoForm(playlists.names[i], playlists.timestamps[i], playlists.counts[i]), playlistsMenu);
		} else if (d == playlistsMenu) {
			showPlaylist(i);
		} else if (c == addFilesCommand) {
			// The chooser returns through filesChosenCommand, handled at the top of commandAction.
			showChooser(filesChosenCommand, this, app.getFileTypes());
		} else if (i < 0) {
			// an empty playlist
		} else if (c == deleteCommand) {
			// The list is rebuilt after removal so rows and entry indices stay aligned.
			playlists.removeEntry(playlist, i);
			showPlaylist(playlist);
		} else {
			// Plays the playlist's entries in order, starting at row i.
			playFrom(playlists.getEntryIndices(playlist), i);
		}
	}

	private void settingsAction(Command c, Displayable d, int i) {
		if (c == backCommand) {
			app.display.setCurrent((d == settingsList) ? view : (Displayable) settingsList);
		} else if (d == settingsList) {
			if (i == 0) {
				settingsForm = new SettingsForm();
				settingsForm.generalGroup.setSelectedFlags(new boolean[] { app.readTags, app.autostart, app.manageBacklight });
				settingsForm.openFilesGroup.setSelectedIndex(0, app.openAsK750);
				// seekLevel is used as a row of seekTypeGroup, so it must stay within that group's
				// size.
				settingsForm.seekTypeGroup.setSelectedIndex(app.playback.seekLevel, true);
				showSettings(settingsForm);
			} else if (i == 1) {
				fileTypesForm = new FileTypesForm(Config.audioTypes, Config.videoTypes, app.getFileTypes());
				showSettings(fileTypesForm);
			} else {
				folderList = new FolderList(app.getFolders());
				folderList.addCommand(addCommand);
				folderList.addCommand(changeCommand);
				folderList.addCommand(deleteCommand);
				folderList.addCommand(backCommand);
				folderList.setCommandListener(this);
				app.display.setCurrent(folderList);
			}
		} else if (d == settingsForm) {
			// Only Save and Back are on this form and Back was handled above, so this is Save
			// copying the choices back.
			app.readTags = settingsForm.generalGroup.isSelected(0);
			app.autostart = settingsForm.generalGroup.isSelected(1);
			app.manageBacklight = settingsForm.generalGroup.isSelected(2);
			app.openAsK750 = settingsForm.openFilesGroup.isSelected(0);
			app.playback.seekLevel = (byte) settingsForm.seekTypeGroup.getSelectedIndex();
			app.display.setCurrent(settingsList);
		} else if (d == fileTypesForm) {
			app.library.fileTypes = fileTypesForm.getSelectedTypes();
			app.display.setCurrent(settingsList);
		} else if (c == addCommand) {
			// An empty type list puts the chooser into its folder-only mode with Choose.
			showChooser(folderAddedCommand, this, new String[0]);
		} else if (c == changeCommand && i >= 0) {
			changing = i;
			showChooser(folderChangedCommand, this, new String[0]);
		} else if (c == deleteCommand && app.library.removeItem(i)) {
			folderList.delete(i);
		}
	}

	// Back from a settings form is settingsAction's, as is its Save.
	private void showSettings(Form form) {
		form.addCommand(saveCommand);
		showForm(form, settingsList);
	}

	/**
	 * formParent holds only the latest form's parent, which commandAction's last Back branch
	 * returns to.
	 */
	private void showForm(Form form, Displayable parent) {
		formParent = parent;
		form.addCommand(backCommand);
		form.setCommandListener(this);
		app.display.setCurrent(form);
	}

	/**
	 * A null items array gives an empty list; every row gets the same icon.
	 */
	private List newList(String title, String[] items, String icon) {
		List list = new List(title, List.IMPLICIT);
		Image image = Utils.loadImage(icon);
		for (int i = 0; items != null && i < items.length; i++) {
			list.append(items[i], image);
		}
		list.addCommand(backCommand);
		list.setCommandListener(this);
		return list;
	}

	private void showTracks(String title, String[] names, int[] indices, Displayable parent) {
		trackIndices = indices;
		tracksParent = parent;
		tracksList = newList(title, names, "/images/lib/lib_music.png");
		app.display.setCurrent(tracksList);
	}

	// The now-playing list becomes these tracks, and the chosen one starts in the player.
	private void playFrom(int[] indices, int i) {
		// A null index list or an out-of-range row plays nothing.
		if (indices != null && i >= 0 && i < indices.length) {
			app.playback.setPlaylistOrder(indices);
			app.playback.playTrack(i, true);
			app.showPlayerDelayed();
		}
	}

	/**
	 * Rebuilt from the stored names on every visit.
	 */
	private void showPlaylists() {
		playlistsMenu = new PlaylistsMenu();
		String[] names = app.playlistReader.getPlaylistNames();
		for (int i = 0; names != null && i < names.length; i++) {
			playlistsMenu.addPlaylistItem(names[i]);
		}
		playlistsMenu.addCommand(infoCommand);
		playlistsMenu.addCommand(renameCommand);
		playlistsMenu.addCommand(deleteCommand);
		playlistsMenu.addCommand(backCommand);
		playlistsMenu.setCommandListener(this);
		app.display.setCurrent(playlistsMenu);
	}

	private void showNameBox(String name) {
		nameBox = new NewPlaylistBox();
		if (name != null) {
			nameBox.setString(name);
		}
		nameBox.addCommand(okCommand);
		nameBox.addCommand(backCommand);
		nameBox.setCommandListener(this);
		app.display.setCurrent(nameBox);
	}

	/**
	 * playCommand is the select command, so choosing a row plays from it; rows come from the
	 * playlist's entry indices.
	 */
	private void showPlaylist(int index) {
		playlist = index;
		playlistTracks = newList(app.playlistReader.names[index],
				app.library.library.getTitlesAt(app.playlistReader.getEntryIndices(index)), "/images/lib/lib_music.png");
		playlistTracks.setSelectCommand(playCommand);
		playlistTracks.addCommand(addFilesCommand);
		playlistTracks.addCommand(deleteCommand);
		playlistTracks.setCommandListener(this);
		app.display.setCurrent(playlistTracks);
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
		// Cleared first so a cancel, Back at the roots, leaves selectedFiles null.
		selectedFiles = null;
		if (chooser == null) {
			chooser = new List("", List.IMPLICIT);
			chooser.addCommand(backCommand);
			chooser.setCommandListener(this);
		}
		// The List is reused between calls with and without types, so both commands are removed
		// before the right one is added.
		chooser.removeCommand(allFilesCommand);
		chooser.removeCommand(chooseFolderCommand);
		chooser.addCommand(types.length > 0 ? allFilesCommand : chooseFolderCommand);
		listFolder(null);
		app.display.setCurrent(chooser);
	}

	/**
	 * chooserEntries keeps full paths while the rows show names relative to path.
	 */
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
				// Grows one slot per root because listRoots gives no count.
				chooserEntries = MusicLibrary.resizeStrings(chooserEntries, chooserFolders);
				// Roots get a leading slash, giving full paths such as /c/.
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
		Image icon = Utils.loadImage("/images/pm/pm_dir.png");
		for (int i = 0; i < chooserFolders; i++) {
			// Rows drop the leading slash at the roots and the path prefix elsewhere: with path
			// /c/music/ the entry /c/music/rock/ shows as rock/.
			chooser.append(chooserEntries[i].substring(path == null ? 1 : path.length()), icon);
		}
		if (files != null) {
			icon = Utils.loadImage("/images/lib/lib_music.png");
			// Files follow the folders, so a row index is also an index into chooserEntries.
			chooserEntries = MusicLibrary.resizeStrings(chooserEntries, chooserFolders + files.length);
			for (int i = 0; i < files.length; i++) {
				chooserEntries[chooserFolders + i] = files[i];
				chooser.append(files[i].substring(path.length()), icon);
			}
		}
	}

	private void chooserAction(Command c, int i) {
		if (c == backCommand) {
			if (chooserPath == null) {
				endChooser(null);
			} else {
				// "/c/music/" goes up to "/c/", and "/c/" to the roots
				int up = chooserPath.lastIndexOf('/', chooserPath.length() - 2);
				// For /c/ the only earlier slash is at 0, so up is 0 and the roots are shown.
				listFolder(up > 0 ? chooserPath.substring(0, up + 1) : null);
			}
		} else if (c == allFilesCommand) {
			// All files and Choose do nothing at the roots.
			if (chooserPath != null) {
				// Files are the entries past chooserFolders; with none the result is an empty
				// array, which is not a cancel.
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
		// Set before the callback so the listener reads this choice.
		selectedFiles = files;
		chooserListener.commandAction(chooserDone, chooser);
	}
}
