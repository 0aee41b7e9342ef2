import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * PlayerCanvas shows a custom playback UI and visualizer.
 */
public final class PlayerCanvas extends Canvas implements Runnable, CommandListener
{
    /* ===================== Fields =================== */
    // the app controller
    public AppController app;
    // Counter for steps of animation
    private byte tickCounter;
    // This field is set to true if rewinding in progress
    private boolean seeking = false;
    // The value of quantity key press
    private byte repeatCount = 0;
    // active video playing
    public boolean active;
    // y coordinate of the bottom of video visualizer
    public int bottomY;
    // x and y coordinates of the video visualizer when video active
    public int visualX, visualY;
    // x and y coordinates of the current time and playing position text when video active
    public int rightAlignX, rightAlignY, leftAlignX, bottomTextY;
    // height and width of video image
    private int imageHeight, imageWidth;
    // menu items
    public final String[] menuItems = { "Minimize", "Information", "Playlist", "Main menu", "Help", "About", "Exit"};
    // flag for start/stop of the canvas thread
    public boolean running = false;
    private Thread thread;
    // Playback engine
    public PlaybackEngine engine;
    // layers
    private LayerManager layers;
    private Sprite backgroundSprite, timelineSprite, playSprite, controlSprite, shuffleSprite, repeatSprite, keylockSprite, videoSprite;
    // key lock flag
    private boolean keyLocked = false;
    // Audio visualizer
    private Visualizer visualizer;
    // x and y coordinates of the audio visualizer
    private int visualLeft = 0, visualTop = 0;
    // current time text
    private String elapsedText;
    // playing position text
    private String positionText;
    // Texts about track
    private String titleText, artistText, albumText, fallbackText;
    // filename of the last track
    private String lastTrack;
    // keypress flag
    private boolean keyPending = false;
    // current state of play button
    private String playLabel = "Play";
    private int stopX = 0, menuX = 0, stopY = 0, menuY = 0, playY = 0;
    // state of play button: 0-not pressed, 1-pressed
    private byte playPressed = 0;
    // alignment margins
    private int rightMarginX = 0, leftMarginX = 0;
    // coordinates
    private int timeY = 0, trackY = 0, fallbackX = 0, titleX = 0, fallbackY = 0, titleY = 0, artistX = 0, albumX = 0, artistY = 0, albumY = 0;
    // fonts
    private Font labelFont, trackFont, titleFont, artistFont, albumFont;
    // menu list
    private List menuList;
    // commands
    private Command selectCommand, backCommand;
    // tag form
	private TrackDetailsForm tagForm;
    // help form
    private Form helpForm;
    // about screen
    private AboutScreen aboutScreen;


    /* ===================== Constructor ===================== */
    public PlayerCanvas(AppController m)
    {
        super();
        // set fullscreen mode
        setFullScreenMode(true);
		// save reference to the app controller
		app = m;
		// reset animation step counter
		tickCounter = 0;
		// create commands
		selectCommand=new Command("Select",Command.OK,0);
		backCommand= new Command("Back", Command.BACK, 1);
		// load fonts
		labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		trackFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        artistFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		albumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // init and setup engine
		engine = new PlaybackEngine(this.getHeight(), this.getWidth());
        // setup image layers
		initLayers();
        // calculate coordinates
        trackY = playSprite.getY() - trackFont.getHeight() + 1;
        timeY = trackY;
        leftMarginX = engine.leftMargin + 2;
        rightMarginX = engine.screenWidth - engine.rightMargin - 2;
        titleX = engine.leftMargin + 2;
        artistX = titleX;
        albumX = titleX;
        fallbackX = titleX;
        bottomTextY = engine.screenHeight - engine.bottomHeight - trackFont.getHeight() - 2;
        rightAlignY = bottomTextY;
        leftAlignX = leftMarginX;
        rightAlignX = rightMarginX;
        visualLeft = engine.leftMargin  + 2;
        visualTop = trackY - visualizer.height - 1;
        visualX = visualLeft;
        visualY = bottomTextY - visualizer.height;
        // Rounds both visualizer tops up to an even row, so the visualizer can grow by one pixel
        // into the space below it.
        if (visualTop % 2 != 0) visualTop++;
        if (visualY % 2 != 0) visualY++;
        // Height between the timeline and the audio visualizer; the three track text lines are
        // centred vertically within it.
        int visualContainerHeight = visualTop - engine.topMargin - engine.timelineHeight - 2;
        int titlePanelHeight = titleFont.getHeight() + artistFont.getHeight() + albumFont.getHeight();
        // If the three text lines are taller than the space, the difference is negative and the
        // block starts above the centre.
        titleY = engine.topMargin + engine.timelineHeight + (visualContainerHeight - titlePanelHeight) / 2;
        artistY = titleY + titleFont.getHeight();
        albumY = artistY + artistFont.getHeight();
        fallbackY = engine.topMargin + engine.timelineHeight + (visualContainerHeight - titleFont.getHeight()) / 2;
        bottomY = visualY - 1;
        // calculate video image placement
        int marginTop = 0;
        // Centres the video image in the space above bottomY and lifts it 10 pixels; if that goes
        // above the top edge it is pinned to row 0.
        int imageTop = (bottomY - imageHeight) / 2 - 10;
        if (imageTop < 0) imageTop = marginTop;
        int imageLeft = (engine.screenWidth - imageWidth) / 2;
        // Forces an odd top row, the opposite parity to the even visualTop and visualY set above;
        // a pinned 0 becomes -1.
        if (imageTop % 2 == 0) imageTop--;
        videoSprite.setPosition(imageLeft, imageTop);
        // update images for repeat and shuffle based on config
        playSprite.setFrame(app.playback.volumeLevel);
        // Frame 2 means "on" for the repeat and shuffle sprites; toggleRepeat and toggleShuffle
        // read the state back from the frame.
        if (app.playback.repeat) repeatSprite.setFrame(2);
        if (app.playback.shuffle) shuffleSprite.setFrame(2);
    }

    /* ===================== start/stop thread ===================== */

    /**
     * Starts the PlayerCanvas: flags it running, ensures fullscreen,
     * and starts an internal worker thread.
     */
    public final void start()
    {
        // flag to run
        running = true;
        // Asks for full screen again on each start, since a visit to another screen may have
        // cleared it.
        setFullScreenMode(true);
        (thread = new Thread(this)).start();
    }

    /**
     * Stops the PlayerCanvas: just stops the canvas thread
     */
    public final void stop()
    {
        // flag to stop
        running = false;
    }

    /**
     * Updates the UI (repaint) if something about it is changed
     */
    private void refreshDisplay()
    {
        // setActive changes the visible sprites, so a change in video state needs a full repaint,
        // not just a strip.
        boolean prev = active;
        setActive(app.playback.videoControl != null);
        // switch of video playing, player state changed during the time of animation delay
        if (prev != active)
		{
            // update whole canvas
            repaint();
        }
        else
		{
            if (!active)
            {
                // update whole canvas
                repaint();
            }
            else
            {
                // update only lower part of the canvas, if video playing
                repaint(0, visualY, engine.screenWidth, engine.screenHeight - visualY);
            }
        }
    }

    /* ===================== MAIN CYCLE ===================== */

    public final void run()
    {
        while (running & thread == Thread.currentThread())
        {
            refreshDisplay();
            // increases animation counter
            tickCounter++;
            // calls GC every fifth tick
            if (tickCounter == 5)
            {
                tickCounter = 0;
                System.gc();
            }
            // An interrupt only ends the sleep early; the loop ends only when stop() clears
            // running or a later start has started another.
            try
            {
                // pause 300ms between frames
                Thread.sleep(300L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /* ===================== Menus and forms ===================== */

    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand)
        {
            // close submenu
            app.showPlayerDelayed();
            menuList.deleteAll();
            menuList=null;
            tagForm = null;
            helpForm = null;
            aboutScreen = null;
        }
        else if(c==selectCommand)
        {
            // The menu has 7 entries, so the byte cast does not lose data; -1 (nothing selected)
            // matches no case.
            byte selected = (byte) menuList.getSelectedIndex();
            if (selected == 0)
            {
                // minimize
                app.startTicker();
                menuList.deleteAll();
                menuList = null;
                tagForm = null;
                // Passing null to setCurrent asks the platform to put the MIDlet in the
                // background.
                app.display.setCurrent(null);
                return;
            }
            switch (selected)
            {
                case 1:
					// information
					tagForm = new TrackDetailsForm(app.playback.currentFile, app.display, app.openAsK750);
                    tagForm.addCommand(backCommand);
					tagForm.setCommandListener(this);
					return;
                case 2:
					// playlist
                    minimize();
					menuList.deleteAll();
					menuList=null;
					tagForm = null;
					return;
				case 3:
					// main menu
					app.startTicker();
					menuList.deleteAll();
					menuList=null;
					tagForm = null;
					return;
				case 4:
                    // help
                    helpForm = new Form("Help");
                    helpForm.append(new StringItem("Management of a player:\n",
                            "[Fire/5]-play/pause\n[Left/4]-previous track (seek back)\n[Right/6]-next track (seek forward)\n[Up/2]-up volume\n[Down/8]-down volume\n[1]-now playlist\n[3]-exit\n[7]-shuffle\n[9]-repeat\n[0]-main menu\n[*]-minimize\n[#]-blocking of the keyboard\n"));
                    helpForm.addCommand(backCommand);
                    helpForm.setCommandListener(this);
                    app.display.setCurrent(helpForm);
					return;
                case 5:
					// about
                    aboutScreen = new AboutScreen();
                    aboutScreen.addCommand(backCommand);
					aboutScreen.setCommandListener(this);
					app.display.setCurrent(aboutScreen);
					return;
				case 6:
					// exit
					app.display.setCurrent(this);
					menuList.deleteAll();
					menuList=null;
					tagForm = null;
					app.closePlayer();
					return;
			}
		}
	}

    /**
     * Updates texts about track
     */
    private void updateTexts()
    {
        // Compares references, not contents, so the texts are rebuilt only when currentFile points
        // to a new String object.
        if (lastTrack != app.playback.currentFile)
        {
            //if track just switched
            String str = app.playback.title, trunc = "..";
            // truncates title string with an ellipsis if it does not fit horizontally
            int width = titleFont.stringWidth(str);
            if (titleX + width > engine.screenWidth - engine.rightMargin)
            {
                // Removes characters until the text plus ".." fits. The "..." added after it is
                // one dot wider than what was measured. An empty string here would throw.
                while (titleX + titleFont.stringWidth(str + trunc) >=
                        (engine.screenWidth - engine.rightMargin))
                    str = str.substring(0, str.length() - 1);
                str += "...";
            }
            titleText = str;
            str = app.playback.artist;
            width = artistFont.stringWidth(str);
            if (artistX + width > engine.screenWidth - engine.rightMargin)
            {
                while (artistX + artistFont.stringWidth(str + trunc) >=
                        (engine.screenWidth - engine.rightMargin))
                    str = str.substring(0, str.length() - 1);
                str = str.trim() + "...";
            }
            artistText = str;
            str = app.playback.album;
            width = albumFont.stringWidth(str);
            if (albumX  + width > engine.screenWidth - engine.rightMargin)
            {
                while (albumX + albumFont.stringWidth(str + trunc) >=
                        (engine.screenWidth - engine.rightMargin))
                    str = str.substring(0, str.length() - 1);
                str = str.trim() + "...";
            }
            albumText = str;
            str = app.playback.currentDisplayName;
            width = titleFont.stringWidth(str);
            if (fallbackX + width > engine.screenWidth - engine.rightMargin)
            {
                while (fallbackX + titleFont.stringWidth(str + trunc) >=
                        (engine.screenWidth - engine.rightMargin))
                    str = str.substring(0, str.length() - 1);
                str = str.trim() + "...";
            }
            fallbackText = str;
            //update name of the previous track
            lastTrack = app.playback.currentFile;
        }
    }

    /**
     * Repaints the whole canvas
     * @param g LCDUI Graphics context
     */
    public final void paint(Graphics g)
    {
        // Turns the backlight off while the canvas is hidden.
        if (!isShown())
        {
            // flash light 0 ms
            if (app.manageBacklight)
            {
                app.display.flashBacklight(0);
            }
            return;
        }
        // Uses a non-short-circuit &, so isStarted() is called every time. The backlight is kept
        // on only while video plays and flash control is enabled.
        if (active & app.playback.isStarted())
        {
            // keep backlight on while video plays
            if (app.manageBacklight)
            {
                app.display.flashBacklight(1000);
            }
        }
        else
        {
            // flash light 0 ms
            if (app.manageBacklight)
            {
                app.display.flashBacklight(0);
            }
        }
        // activate/deactivate screen
        setActive(app.playback.videoControl != null);
        keylockSprite.setVisible(keyLocked);
        // draw layers
        layers.paint(g, 0, 0);
        // update texts
        elapsedText = app.playback.getPositionText();
        g.setColor(70,94,116);
        // draw current time
        g.setFont(trackFont);
        // When currentIndex is already at or past count, it is shown as it stands and not
        // incremented, so the number never goes above the total.
        positionText = (app.browser.selectedIndex < app.browser.count ?
                ((app.browser.selectedIndex + 1) + "/" + app.browser.count) :
                (app.browser.selectedIndex + "/" + app.browser.count));
		// update visualizer data
		visualizer.update(app.playback.currentPosition, app.playback.duration);
        if (!active)
        {
            // update labels
            g.drawString(elapsedText,
                    rightMarginX - trackFont.stringWidth(elapsedText), timeY, Graphics.TOP |
                    Graphics.LEFT);
            g.drawString(positionText, leftMarginX, trackY, Graphics.TOP | Graphics.LEFT);
            // visualization panel
            updateTexts();
            drawTrackInfo(g);
            // draw visualizer
			g.drawImage(visualizer.image, visualLeft, visualTop, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // draw current time and position for video
            g.drawString(elapsedText,
                    rightAlignX - trackFont.stringWidth(elapsedText), rightAlignY,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(positionText, leftAlignX, bottomTextY, Graphics.TOP | Graphics.LEFT);
            // draw visualizer for video sound
            g.drawImage(visualizer.image, visualX, visualY, Graphics.TOP | Graphics.LEFT);
        }
        //draw menu texts
        g.setFont(labelFont);
        g.setColor(127,156,175);
        g.drawString("Stop", stopX, stopY, Graphics.TOP | Graphics.LEFT);
        g.drawString("Menu", menuX, menuY, Graphics.TOP | Graphics.LEFT);
        playLabel = (app.playback.isStarted() ? "Pause" : "Play");
        // playPressed adds 1 to x while the play key is held, and playY is raised by one in
        // keyPressed, so the label shifts by one pixel diagonally.
        g.drawString(playLabel, playPressed + (engine.screenWidth - labelFont.stringWidth(playLabel)) / 2, playY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTrackInfo(Graphics g)
    {
        // If title, artist and album are all empty, the filename-based fallback text is drawn on
        // one line instead.
        if (titleText.length() + artistText.length() + app.playback.album.length() > 0)
        {
            // draw title
            g.setFont(titleFont);
            g.drawString(titleText,
                    titleX, titleY, Graphics.TOP | Graphics.LEFT);
            // draw artist
            g.setFont(artistFont);
            g.drawString(artistText,
                    artistX, artistY, Graphics.TOP | Graphics.LEFT);
            // draw album
            g.setFont(albumFont);
            g.drawString(albumText,
                    albumX, albumY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // draw fallback
            g.setFont(titleFont);
            g.drawString(fallbackText, fallbackX, fallbackY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* ===================== KEYPAD CONTROL ===================== */

    public final void keyPressed(int key)
    {
        // Each new press or release resets the hold counter that keyRepeated counts on.
        repeatCount = 0;
        if (keyLocked) return;
		// gets game action
        int action = getGameAction(key);
        // keyReleased acts only if the press was seen here. Key 0, the locked state, and presses
        // made on another screen never reach it.
        keyPending = true;
        // Key 0 or code -11 acts on press, not release, and ends any seek in progress.
        if((key==Canvas.KEY_NUM0) | (key == -11))
        {
            keyPending=false;
			app.startTicker();
            controlSprite.setFrame(0);
            if (seeking)
            {
                app.playback.endSeek();
                seeking = false;
            }
		}
        else if ((key == Canvas.KEY_NUM5) | (action == Canvas.FIRE))
        {
            // shows pressed state for play button
            controlSprite.setFrame(1);
            playY++;
            playPressed = 1;
        }
        else if ((key == Canvas.KEY_NUM4) | (action == Canvas.LEFT))
        {
            // shows pressed state for back button
            controlSprite.setFrame(2);
        }
        else if ((key == Canvas.KEY_NUM6) | (action == Canvas.RIGHT))
        {
            //shows pressed state for next button
            controlSprite.setFrame(3);
        }
        else if (key == -6)
        {
            // shows pressed state for stop button
            stopX++;
            stopY++;
        }
        else if (key == -7)
        {
            // shows pressed state for menu button
            menuX++;
            menuY++;
        }
        else if (key == KEY_NUM7)
        {
            // shows branch of state for shuffle
            shuffleSprite.nextFrame();
        }
        else if (key == KEY_NUM9)
        {
            // shows branch of state for repeat
            repeatSprite.nextFrame();
        }
        refreshDisplay();
    }

    public final void keyReleased(int key)
    {
        repeatCount = 0;
        if (keyLocked) return;
        // Clearing the flag stops one press from being handled twice.
        if (!keyPending) return;
        else keyPending = false;
        // gets game action
        int action = getGameAction(key);
        if (key == Canvas.KEY_NUM3)
        {
            // Closes player
            app.closePlayer();
            return;
        }
        else if (key==KEY_NUM1)
        {
            // playlist
            minimize();
        }
        else if (key==KEY_STAR)
        {
            // minimize
            app.startTicker();
            app.display.setCurrent(null);
        }
        else if ((key == Canvas.KEY_NUM5) | (action == Canvas.FIRE))
        {
            // toggle play/pause
            playY--;
            playPressed = 0;
            controlSprite.setFrame(0);
            togglePlayback();

        }
        else if ((key == Canvas.KEY_NUM4) | (action == Canvas.LEFT))
        {
            // step back
            controlSprite.setFrame(0);
            // A release that ends a hold-to-seek only stops the seek; a short press skips a track.
            if (!seeking) skipPrevious();
            else
            {
                seeking = false;
                app.playback.endSeek();
            }

        }
        else if ((key == Canvas.KEY_NUM6) | (action == Canvas.RIGHT))
        {
            // step next
            controlSprite.setFrame(0);
            if (!seeking) skipNext();
            else
            {
                seeking = false;
                app.playback.endSeek();
            }
        }
        else if ((key == Canvas.KEY_NUM2) | (action == Canvas.UP))
        {
            // volume up
            volumeUp();
        }
        else if ((key == Canvas.KEY_NUM8) | (action == Canvas.DOWN))
        {
            // volume down
            volumeDown();
        }
        else if (key == -6)
        {
            // stop and rewind track
            stopX--;
            stopY--;
            stopPlayback();
        }
        else if (key == -7)
        {
            // show menu
            menuX--;
            menuY--;
            showMenu();
        }
        else if (key == KEY_NUM7)
        {
            // set branch of state for shuffle
            shuffleSprite.nextFrame();
            toggleShuffle();
        }
        else if (key == KEY_NUM9)
        {
            // sets branch of state for repeat
            repeatSprite.nextFrame();
            toggleRepeat();
        }
        refreshDisplay();
        // Seek state never outlives a key release.
        seeking = false;
    }

    public final void keyRepeated(int key)
    {
        repeatCount++;
        // Caps the count at 10 so it does not overflow, while the ==3 and >3 checks still work.
        if (repeatCount > 10) repeatCount = 10;
        // -36 and -37 switch tracks after three repeats and are handled even while the keypad is
        // locked.
        if (key == -36)
        {
            // key code -36 held: skip to previous track
            if (repeatCount == 3)
            {
                if (seeking)
                {
                    app.playback.endSeek();
                    seeking = false;
                }
                skipPrevious();
            }
        }
        else if (key == -37)
        {
            // key code -37 held: skip to next track
            if (repeatCount == 3)
            {
                if (seeking)
                {
                    app.playback.endSeek();
                    seeking = false;
                }
                skipNext();
            }
        }
        // While locked, only # goes on, so it can unlock.
        if (keyLocked & key != Canvas.KEY_POUND) return;
       // gets game action
        int action = getGameAction(key);
        if (key == Canvas.KEY_POUND)
        {
            // processes key repeat state for KEY_POUND
            if (repeatCount == 3)
            {
                // locks/unlocks key pad
                keyLocked = !keyLocked;
            }
        }
        else if ((key == Canvas.KEY_NUM4) | (action == Canvas.LEFT))
        {
            // processes key repeat state for LEFT
            controlSprite.setFrame(2);
            // The third repeat starts a seek, and each later repeat steps it; the release in
            // keyReleased ends it.
            if (repeatCount == 3)
            {
                // back seek
                seeking = true;
                app.playback.startSeek(false);
            }
            else
            {
                // fast back seek
                if (repeatCount > 3)
                {
                    app.playback.stepSeek();
                }
            }

        }
        else if ((key == Canvas.KEY_NUM6) | (action == Canvas.RIGHT))
        {
            // processes key repeat state for RIGHT
            controlSprite.setFrame(3);
            if (repeatCount == 3)
            {
                // next seek
                seeking = true;
                app.playback.startSeek(true);
            }
            else
            {
                // fast next seek
                if (repeatCount > 3)
                {
                    app.playback.stepSeek();
                }
            }
        }
        refreshDisplay();
    }

    public final void pointerDragged(int x, int y)
    {
    }

	public final void pointerPressed(int x, int y) {}

	public final void pointerReleased(int x, int y) {}

    /* ===================== LAYER INITIALIZATION ===================== */

    /**
     * Loads player images and initializes layers
     */
    private void initLayers()
    {
        // Any load failure is swallowed, leaving sprites null; the constructor then throws on
        // playSprite.
        try
        {
            Image img = null;
            // initialize engine
            engine.init();
            layers = new LayerManager();
            // background
            img = engine.createBackground();
            backgroundSprite = new Sprite(img);
            // timeline image
            img = PlaybackEngine.loadTimelineImage();
            timelineSprite = new Sprite(img, engine.timelineWidth, engine.timelineHeight);
            // playback panel
            img = PlaybackEngine.loadPlayImage();
            playSprite = new Sprite(img, engine.playWidth, engine.playHeight);
            // control buttons
            img = PlaybackEngine.loadControlImage();
            controlSprite = new Sprite(img, engine.controlWidth, engine.controlHeight);
            // shuffle button
            img = PlaybackEngine.loadShuffleImage();
            shuffleSprite = new Sprite(img, engine.shuffleWidth, engine.shuffleHeight);
            // repeat button
            img = PlaybackEngine.loadRepeatImage();
            repeatSprite = new Sprite(img, engine.repeatWidth, engine.repeatHeight);
            // key lock icon
            img = Utils.loadImage("/images/player/pl_keylock.png");
            keylockSprite = new Sprite(img, img.getWidth(), img.getHeight());
            // set positions
            backgroundSprite.setPosition(0, 0);
            timelineSprite.setPosition(engine.leftMargin, engine.topMargin + 1);
            int x = 0, y = 0;
            x = (engine.screenWidth - engine.playWidth) / 2;
            y = engine.screenHeight - engine.bottomHeight - engine.playHeight - 1;
            // Both the play panel and the control buttons are shifted one pixel right of centre.
            // The play panel gets an odd top row and the buttons an even one.
            x++;
            if (y % 2 == 0) y--;
            playSprite.setPosition(x, y);
            x = (engine.screenWidth - engine.controlWidth) / 2;
            y += (engine.playHeight - engine.controlHeight) / 2;
            x++;
            if (y % 2 != 0) y++;
            controlSprite.setPosition(x, y);
            x = engine.leftMargin;
            y = playSprite.getY() + (engine.playHeight - engine.shuffleHeight) / 2;
            if (y % 2 != 0) y++;
            shuffleSprite.setPosition(x, y);
            x = engine.screenWidth - engine.rightMargin - engine.repeatWidth;
            y = playSprite.getY() + (engine.playHeight - engine.repeatHeight) / 2;
            if (y % 2 != 0) y++;
            repeatSprite.setPosition(x, y);
            // img here is still the keylock image. The right edge is inset by leftMargin, not
            // rightMargin.
            x = engine.screenWidth - engine.leftMargin - img.getWidth() - 5;
            keylockSprite.setPosition(x, 12);
            // video image init
            img = Utils.loadImage("/images/player/pl_video.png");
            imageHeight = img.getHeight();
            imageWidth = img.getWidth();
            videoSprite = new Sprite(img, imageWidth, imageHeight);
            videoSprite.setVisible(false);
            // append layers
            layers.append(controlSprite);
            layers.append(playSprite);
            layers.append(shuffleSprite);
            layers.append(repeatSprite);
            layers.append(keylockSprite);
            layers.append(videoSprite);
            layers.append(timelineSprite);
            layers.append(backgroundSprite);
			// The visualizer width matches the text area: the screen minus both margins and 2
			// pixels of padding on each side.
			visualizer = new Visualizer(engine.screenWidth - engine.leftMargin - engine.rightMargin - 4);
			// Menu items
			stopX = engine.leftMargin;
            stopY = engine.screenHeight - engine.bottomHeight + (engine.bottomHeight - labelFont.getHeight()) / 2;
            menuX = engine.screenWidth - engine.rightMargin - labelFont.stringWidth("Menu");
            menuY = stopY;
            playY = stopY;
            playPressed = 0;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets active screen if video is playing
     * @param flag New state of active flag
     */
    private void setActive(boolean flag)
    {
        // Returns early when the state is unchanged, so sprite visibility is only changed on a
        // switch.
        if (active == flag) return;
        active = flag;
        videoSprite.setVisible(active);
        timelineSprite.setVisible(!active);
        controlSprite.setVisible(!active);
        playSprite.setVisible(!active);
        shuffleSprite.setVisible(!active);
        repeatSprite.setVisible(!active);
    }

    /**
     * Toggles play/pause in the engine
     */
    private void togglePlayback()
    {
        if (app.playback.isStarted()) app.playback.pause();
        else app.playback.play();
    }

    /**
     * Calls the previous method in the engine
     */
    private void skipPrevious()
    {
        app.playback.previous();
    }

    /**
     * Calls the next method in the engine
     */
    private void skipNext()
    {
        app.playback.next(false);
    }

    /**
     * Calls the stopAndRewind method in the engine
     */
    private void stopPlayback()
    {
        app.playback.stopAndRewind();
    }

    /**
     * Calls the volumeUp method in the engine
     */
    private void volumeUp()
    {
		app.playback.volumeUp();
		playSprite.setFrame(app.playback.volumeLevel);
    }

    /**
     * Calls the volumeDown method in the engine
     */
    private void volumeDown()
    {
		app.playback.volumeDown();
		playSprite.setFrame(app.playback.volumeLevel);
    }

    /**
     * Enable or disable shuffle
     */
    private void toggleShuffle()
    {
		// Runs after nextFrame, so frame 2 after the change means shuffle is on.
		app.playback.setShuffle(shuffleSprite.getFrame() == 2);
    }

    /**
     * Enable or disable repeat
     */
    private void toggleRepeat()
    {
		app.playback.repeat = (repeatSprite.getFrame() == 2);
    }

    /**
     * Creates and shows menu
     */
    private void showMenu()
    {
		// Builds a new list each time it is shown; the Back and Select handlers drop it again.
		Image img= Utils.loadImage("/images/lib/lib_sel.png");
        menuList=new List("Menu",List.IMPLICIT);
        for(int n=0;n<menuItems.length;n++) menuList.append(menuItems[n],img);
        menuList.setSelectCommand(selectCommand);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        app.display.setCurrent(menuList);
    }

    /**
     * Switches from the player to the playlist
     */
    private void minimize()
    {
		app.refreshBrowser();
    }
}
