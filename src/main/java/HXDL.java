import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the two logos in turn, hands over to the game, repaints it every
 * gameSpeed milliseconds while it is not paused (waiting for each frame to be drawn, as some frames
 * hold the screen for a while), and ends once the game sets its quit flag.
 */
public class HXDL extends MIDlet implements Runnable {

    private static final int LOGO_TIME = 1500;
    int screenWidth;
    int screenHeight;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        canvas = new GameCanvas(this);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        canvas.displayWidth = screenWidth;
        canvas.displayHeight = screenHeight;
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    public void run() {
        try {
            showLogo(-444);
            showLogo(17);
            while (!canvas.quit) {
                if (!canvas.paused) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                Thread.sleep(canvas.gameSpeed);
            }
        } catch (InterruptedException e) {
            return;
        }
        notifyDestroyed();
    }

    /** Leaves the logo on screen for a while, then moves the canvas on to the next state. */
    private void showLogo(int next) throws InterruptedException {
        canvas.repaint();
        Thread.sleep(LOGO_TIME);
        canvas.state = next;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
