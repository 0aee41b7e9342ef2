/*
 * MIDlet entry point that hands its lifecycle to AppController: the constructor builds the
 * screens, startApp starts the controller, and destroyApp saves state before shutting it down.
 */
import javax.microedition.midlet.MIDlet;

public class KDPlayer extends MIDlet {

	private AppController controller;
	
	public KDPlayer() {

		controller = new AppController(this);
		controller.initScreens();

	}

	public void startApp() {

		controller.startup();
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

		controller.saveState();
		controller.shutdown();

		controller = null;
	}

	public void quit() {

		destroyApp(true);

		notifyDestroyed();
	}

}
