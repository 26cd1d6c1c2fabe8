import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game in MicroEmulator's Headless mode, once a JVM, and plays it through the
 * emulator's own key events.
 */
public final class Phone
{
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;

    public static MainClass midlet;

    public static MainClass start() throws Exception
    {
        if ( midlet == null )
        {
            // Started once per JVM, and midlet keeps it for every test. The system class loader
            // lets the tests read the game's own statics.
            Headless.main( new String[] { "--usesystemclassloader", "MainClass" } );

            while ( MIDletBridge.getCurrentMIDlet() == null )
            {
                Thread.sleep( 10 );
            }

            midlet = ( MainClass )MIDletBridge.getCurrentMIDlet();
            settle( 0 );
        }

        return midlet;
    }

    /**
     * The game started, then started anew without a save: the title as a first start shows it.
     */
    public static Painter fresh() throws Exception
    {
        start();
        restart( false );
        return midlet.world.painter;
    }

    public static GameLogic logic()
    {
        return midlet.world.logic;
    }

    /**
     * Waits until the logic shows state and has nothing left to do, a resume included; the
     * fight counts no transition down.
     */
    public static void settle( int state ) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;

        // The fight (-1) skips the isBusy check. The wait gives up after ten seconds.
        while ( logic() == null || MainClass.paused || logic().state != state || logic().dirty || state != -1 && midlet.world.painter.isBusy() )
        {
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "state " + ( logic() == null ? "none" : logic().state + "" ) + ", wanted " + state );
            }

            Thread.sleep( 5 );
        }

        // One frame more, so the settled screen is drawn.
        onEventThread( () -> { } );
    }

    public static void press( int key, int state ) throws Exception
    {
        DisplayAccess access = MIDletBridge.getMIDletAccess( midlet ).getDisplayAccess();
        // The release clears the painter's held key, so the same key pressed next time counts
        // again.
        access.keyPressed( key );
        access.keyReleased( key );
        // One frame first, so the key is handled and settle does not pass on the screen from
        // before it.
        onEventThread( () -> { } );
        settle( state );
    }

    /**
     * Runs the task between two frames, on the thread that paints.
     */
    public static void onEventThread( Runnable task ) throws Exception
    {
        CountDownLatch done = new CountDownLatch( 1 );
        Display.getDisplay( midlet ).callSerially( () ->
        {
            task.run();
            done.countDown();
        } );
        // After ten seconds this returns whether or not the task ran.
        done.await( 10, TimeUnit.SECONDS );
    }

    /**
     * Starts the front end anew behind the splash, as a new start does: the save is read again.
     * Without keepSave the save is deleted first and the story starts from the first stage.
     */
    public static void restart( boolean keepSave ) throws Exception
    {
        GameLogic old = logic();

        // listRecordStores gives null when the suite has no stores.
        if ( !keepSave && RecordStore.listRecordStores() != null )
        {
            RecordStore.deleteRecordStore( "Rabocop" );
        }

        onEventThread( () ->
        {
            // GameWorld lives on across the restart, so its level is reset here, and only a save
            // that loads sets it again.
            midlet.world.level = 0;
            midlet.world.painter.splash = true;
        } );

        // The logic is compared by identity, so only a new GameLogic ends the wait.
        while ( logic() == old )
        {
            Thread.sleep( 5 );
        }

        settle( 0 );
    }

    /**
     * A copy of the screen, taken between two frames.
     */
    public static BufferedImage screen() throws Exception
    {
        // 176 by 220 is the emulated screen. The copy is made between frames, so it holds no
        // half-drawn frame.
        BufferedImage copy = new BufferedImage( 176, 220, BufferedImage.TYPE_INT_RGB );
        onEventThread( () -> copy.getGraphics().drawImage( display().getImage(), 0, 0, null ) );
        return copy;
    }

    public static J2SEMutableImage display()
    {
        return ( J2SEMutableImage )DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
    }

    public static int pixel( int x, int y ) throws Exception
    {
        // The mask drops the alpha, so colours compare as plain RGB.
        return screen().getRGB( x, y ) & 0xFFFFFF;
    }
}
