/*
 * MIDlet entry point that puts a single game canvas on the screen and runs it on its own thread.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet {
    static boolean initialized = false;
    Display display;
    MainCanvas gameCanvas;
    protected void destroyApp(boolean unconditional){
    }
    protected void pauseApp(){
    }
    protected void startApp(){
        // startApp can run again after a pause; the null checks create the display and canvas and
        // start the thread only once.
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (gameCanvas == null) {
            gameCanvas = new MainCanvas(this);
            new Thread(gameCanvas).start();
        }
        display.setCurrent(gameCanvas);
    }
}
