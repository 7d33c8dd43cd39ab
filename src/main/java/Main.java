import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts: loads the sprites and the level, then shows the Stage and runs its
 * frame loop.
 */
public class Main extends MIDlet {

    public static Random random = new Random();
    public static Main midlet = null;

    public Stage stage = null;

    protected void startApp() throws MIDletStateChangeException {
        if (this.stage != null) {
            return;
        }
        midlet = this;
        try {
            this.stage = new Stage();
            Game.load(this.stage.getWidth(), this.stage.getHeight());
        } catch (IOException ex) {
            throw new MIDletStateChangeException(ex.toString());
        }
        Display.getDisplay(this).setCurrent(this.stage);
        this.stage.running = true;
        new Thread(this.stage).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.stage != null) {
            this.stage.running = false;
        }
    }

    /**
     * Prints the message and the exception, and shows an error alert over the game.
     */
    public static void alert(String message, Exception e) {
        System.out.println(message);
        e.printStackTrace();
        Display.getDisplay(midlet).setCurrent(new Alert("Error", message, null, AlertType.ERROR), midlet.stage);
    }

    /**
     * Vibrates for duration ms; MIDP has no strength.
     */
    public static void playVibra(int duration, int strength) {
        Display.getDisplay(midlet).vibrate(duration);
    }
}
