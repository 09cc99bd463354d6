/*
 * MIDlet entry point: the first startApp records the version and the instance, shows a MainCanvas
 * and starts its thread; later calls only clear the paused flag that pauseApp sets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SabrinaMidlet extends MIDlet {
	public static SabrinaMidlet instance;
	public static Display display;
	public static boolean paused;

	public MainCanvas screen;
	
	public final void startApp () {
		if (instance==null) {
			Game.version = getAppProperty("MIDlet-Version");
			instance = this;
			this.screen = new MainCanvas();
			display = Display.getDisplay(this);
			display.setCurrent(this.screen);
			this.screen.startThread();
		} else {
			paused = false;
		}	
	}

	public final void pauseApp () {
		paused = true;
	}

	public final void destroyApp (boolean unconditional) {
	}
	
	public final void quit () {
		notifyDestroyed();
	}

}
