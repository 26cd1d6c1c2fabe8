/*
 * Starts the app: builds the canvas and world, hands the world and its painter to the canvas, and
 * on each startApp shows the canvas and starts its repaint loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainClass extends MIDlet
{
    private Display display;
    private GameCanvas canvas;
    public GameWorld world;
    public static boolean paused;

    public MainClass()
    {
        this.display = Display.getDisplay( this );
        this.canvas = new GameCanvas( this.display );
        this.world = new GameWorld();

        this.world.midlet = this;

        this.canvas.painter = this.world.painter;
        this.canvas.world = this.world;
    }

    public final void startApp()
    {
        // Set before showing the canvas so the first logic update redraws the current state.
        paused = true;
        
        this.display.setCurrent( this.canvas );
        
        this.canvas.scheduleRepaint();
    }

    public final void pauseApp()
    {
        paused = true;
    }

    public final void destroyApp( boolean unconditional )
    {
    }
}
