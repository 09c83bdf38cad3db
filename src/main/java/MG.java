/*
 * Starts the application: startApp takes the Display, builds the menu canvas and shows the logo
 * splash, whose own thread later switches to the menu. Other classes change screens through the
 * static showScreen, and the back commands drop the form and the used command before returning to
 * the menu or the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class MG extends MIDlet implements CommandListener {

    static MenuCanvas menu;

    static Display display;

    static SplashCanvas splashScreen;

    Command backToMenuCommand;

    Command backToGameCommand;

    Form form;

    public MG() {
    }

    public void startApp() {
        display = Display.getDisplay(this);
        menu = new MenuCanvas(this);
        // Mode 2 is the logo splash; its own thread advances the frames and hands off to the menu
        // after 20 of them.
        splashScreen = new SplashCanvas(2);
        Thread t = new Thread(splashScreen);
        t.start();
        showScreen(splashScreen);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backToMenuCommand) {
            form = null;
            backToMenuCommand = null;
            showScreen(menu);
        } else if (c == backToGameCommand) {
            form = null;
            backToGameCommand = null;
            showScreen(MenuCanvas.game);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Works only after startApp has set display.
     */
    public static void showScreen(Displayable d) {
        display.setCurrent(d);
    }

    /**
     * destroyApp is empty, so exit only tells the platform it is finished, through
     * notifyDestroyed.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
