import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class NowPlayingList extends List implements CommandListener {

    // Контроллер
    public AppController controller;
    // Диалог выбора параметра сортировки
    private SortMenu selectList;
    // Команда воспроизведения композиции
    private Command playCommand;
    // Добавление композиций
    private Command addFilesCommand;
    // Удалить композицию
    private Command deleteCommand;
    // Открыть диалог сортировки треков
    private Command sortCommand;
    // Сведения о композиции
    private Command infoCommand;
    // Команды управления диалогом выбора параметра сортировки
    private Command selectCommand;
    private Command cancelCommand;
    // Возврат к меню
    private Command backCommand;
    // Форма вывода сведений о композиции
    private TrackDetailsForm trackInfoForm;
	private Command trackBackCommand;
    // Изображение для отображения пунктов
    private Image musicIcon;
    private Image allVideoIcon;
    // Индекс выбранного пункта
    private int lastSelectedIndex = 0;
	// Результат выбора добавляемых композиций в список
	private Command confirmAddCommand;


    public NowPlayingList(AppController c) {
        super("Now playing", Choice.IMPLICIT);

        this.musicIcon = Utils.loadImage("/images/lib/lib_music.png");
        this.allVideoIcon = Utils.loadImage("/images/lib/lib_allvideo.png");
        
		// Ссылка на контроллер
        this.controller = c;

        this.playCommand         = new Command("Play", Command.OK, 0);
        this.infoCommand         = new Command("Information", Command.OK, 1);
        this.addFilesCommand     = new Command("Add files", Command.OK, 2);
        this.deleteCommand       = new Command("Delete", Command.OK, 3);
        this.sortCommand         = new Command("Sort", Command.OK, 4);
        this.backCommand         = new Command("Back", Command.BACK, 1);
		// Empty label; this command is only a key that showChooser hands back to this list when
		// the choice ends.
		this.confirmAddCommand   = new Command("", Command.OK, 0);

        // Play is the select command, so choosing an item starts playback.
        this.setSelectCommand(this.playCommand);

        this.addCommand(this.infoCommand);
        this.addCommand(this.addFilesCommand);
        this.addCommand(this.deleteCommand);
        this.addCommand(this.sortCommand);
        this.addCommand(this.backCommand);

        this.setCommandListener(this);

        // Диалог выбора параметра сортировки
        this.selectList = new SortMenu();
        // Команды управления диалогом выбора параметра сортировки
        this.selectCommand = new Command("Select", Command.OK, 0);
        this.cancelCommand = new Command("Cancel", Command.BACK, 1);
        this.selectList.setSelectCommand(this.selectCommand);
        this.selectList.addCommand(this.cancelCommand);
        this.selectList.setCommandListener(this);

    }

    public final void refreshList(int newSelectIndex) {
        // Очистка списка
        if (this.size() > 0) this.deleteAll();
        // Создание нового списка
        String[] fns;
        if ((fns = this.controller.browser.getSelectedNames()) != null) {
            for (int i = 0; i < fns.length; i++) {
                if (this.controller.browser.isExcludedAt(i)) {
                    // Numbering is 1-based for display, while indexes stay 0-based.
                    this.append((i+1) + ". " + fns[i], this.allVideoIcon);
                } else {
                    this.append((i+1) + ". " + fns[i], this.musicIcon);
                }
            }
			// Определим позицию для курсора
			if (newSelectIndex >= fns.length) newSelectIndex = fns.length - 1;
			// Non-short-circuit '&': both sides are always evaluated, which is harmless here.
			if ((newSelectIndex >= 0) & (newSelectIndex < fns.length)) {
				this.setSelectedIndex(newSelectIndex, true);
			}
        }
        // Показать список
        this.controller.display.setCurrent(this);
        // Очистка памяти 
        System.gc();
    }

    private void clearPlaylist() {
        // Убираем плейлист с экрана
        this.controller.showPlayerDelayed();
        // Удаляем список из памяти
        this.deleteAll();
    }

    private void showTrackInfo(int index) {
        // Отображение информации о композиции
        String path;
        if (index >= 0) {
            path = this.controller.browser.getNameAt(index);
            if (path != null) {
                // Показать информацию о композиции
                this.trackInfoForm = new TrackDetailsForm(path, this.controller.display, this.controller.openAsK750);
				// Добавление команды Назад к сведениям о композиции
				this.trackBackCommand = new Command("Back", Command.BACK, 0);
				this.trackInfoForm.addCommand(this.trackBackCommand);
				this.trackInfoForm.setCommandListener(this);
            }
        }
        // Очистка памяти
        System.gc();
    }

    private void closeTrackInfo() {
        // Закрытие диалога вывода информации о композиции
        this.controller.display.setCurrent(this);
		this.trackInfoForm.deleteAll();
		this.trackBackCommand = null;
        this.trackInfoForm = null;
        System.gc();
    }

    private void showSortDialog() {
        // Диалог сортировки показывается только при наличии более одной композиции
        if (this.controller.browser.count > 1) {
            this.selectList.setSelectedIndex(0, true);
            this.controller.display.setCurrent(this.selectList);
        }
        // Очистка памяти
        System.gc();
    }

    private void showList() {
        this.controller.display.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Read before dispatch; -1 when the list is empty, which the range checks reject.
        int i = this.getSelectedIndex();
        if (c == this.playCommand) {
            if ((i >= 0) & (i < this.controller.browser.count)) {
                // The menu is shown first, then playback starts, and then the list is cleared.
                this.controller.showMenu();
                // Воспроизведение выбранной композиции
                this.controller.playback.playTrack(i, true);
                // Удаление списка воспроизведения после старта воспроизведения
                this.clearPlaylist();
            }
        } else if (c == this.infoCommand) {                    // Отображение информации о композиции
            showTrackInfo(i);
        } else if (c == this.trackBackCommand) {               // Закрытие диалога вывода информации о композиции
            closeTrackInfo();
        } else if (c == this.addFilesCommand) {                // Диалог добавления композиций
            // Saved so a cancelled or empty choice can restore the cursor.
            this.lastSelectedIndex = i;
            this.controller.menuScreen.showChooser(this.confirmAddCommand, this, this.controller.getFileTypes());
        } else if (c == this.confirmAddCommand) {              // Обработчик результата добавления композиций
            if (this.controller.menuScreen.selectedFiles != null) {
                if (this.controller.menuScreen.selectedFiles.length > 0) {
					this.controller.showMenu();
                    this.controller.playback.setPlaylist(this.controller.menuScreen.selectedFiles);
                    // The cursor moves to the last entry, where added tracks are expected to land.
                    this.refreshList(this.controller.browser.count-1);
                } else {
                    this.refreshList(this.lastSelectedIndex);
                }
            } else {
                this.refreshList(this.lastSelectedIndex);
            }
        } else if (c == this.deleteCommand) { // Удалить выбранную композицию
            if ((i >= 0) & (i < this.controller.browser.count)) {
				this.controller.showMenu();
                // Удаление композиции
                this.controller.browser.removeEntry(i);
                // Обновление списка композиций
                this.refreshList(i);
            }
        } else if (c == this.sortCommand) { // Открытие диалога вывода сортировки композиций
            this.showSortDialog();
        } else if (c == this.selectCommand) { // Действие в диалоге вывода сортировки композиций
            int item;
            if ((item = this.selectList.getSelectedIndex()) >= 0) {
				this.controller.showMenu();
                // Выбор сортировки
                this.controller.browser.reorder(item+1);
                // Обновление списка композиций
                this.refreshList(this.controller.browser.selectedIndex);
            }
        } else if (c == this.cancelCommand) { // Закрытие диалога вывода сортировки композиций
            this.showList();
        } else if (c == this.backCommand) { // Возврат к меню
            this.clearPlaylist();
        }
        
        // Очистка памяти
        System.gc();

    }

}
