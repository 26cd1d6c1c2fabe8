/*
 * Runs the frame loop on a full-screen canvas: run() asks for a repaint of one screen region and
 * queues itself again with callSerially, and paint() then draws for that region. Both methods pick
 * the same branch from the same state (intro count, splash flag, the logic's dirty flag,
 * GameWorld.fighting), so the region repainted matches what paint draws. Key events go straight to
 * the painter, and paint clears them once they are used.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public Display display;
    public  GameWorld world;
    public  Painter painter;
    /**
     * Whole canvas size, read once in the constructor; the painter keeps its own game-area size,
     * placed at offsetX/offsetY.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int offsetX;
    public static int offsetY;
    /**
     * Counts blank frames: while it is nonzero paint only fills the screen with introColor, and
     * run counts it down to zero.
     */
    public int introFrames = 3;
    public static int introColor = 0;

    public final void keyPressed( int keyCode )
    {
        this.painter.pressKey( keyCode );
    }

    public final void keyReleased( int keyCode )
    {
        this.painter.releaseKey( keyCode );
    }

    public GameCanvas( Display display )
    {
        this.display = display;

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public final void scheduleRepaint()
    {
        this.repaint( 0, 0, screenWidth, screenHeight );
        // Starts the loop: callSerially runs run() after pending repaints are served, and run
        // queues itself again each time.
        this.display.callSerially( this );
    }

    public final void paint( Graphics g )
    {
        // Stored statically because Sprite.draw and the static Painter helpers draw through this
        // Graphics.
        Painter.graphics = g;

        // NOTE: A counter - a few blank frames are drawn before normal rendering starts.
        if ( this.introFrames != 0 )
        {
            Painter.fill( introColor );
            Painter.fillRect( 0, 0, screenWidth, screenHeight );
            return;
        }

        // All later drawing in this call is shifted by the game area's offset.
        g.translate( offsetX, offsetY );

        if ( this.painter.splash )
        {
            this.painter.drawImage( this.world.getScreen() );
        }
        else if ( this.world.logic != null && this.world.logic.dirty )
        {
            this.world.logic.update();
            // Keys are cleared after each logic update so one press is acted on only once.
            this.painter.pressedKey = 0;
            this.painter.softKey = 0;
            this.painter.flush();
        }
        else
        {
            if ( GameWorld.fighting )
            {
                this.world.renderStage();
            }
            else
            {
                this.world.renderMenu();
                this.painter.pressedKey = 0;
                this.painter.softKey = 0;
                this.painter.flush();
            }
        }
    }

    public final void run()
    {
        // NOTE: This is also serially-run. Tells the render code what part of the screen to draw.
        if ( this.introFrames != 0 )
        {
            // Starting from 3, the loop repaints the whole canvas blank at 2 and at 1, then at 0
            // requests only the game area, where paint now draws normally.
            this.introFrames--;

            if ( this.introFrames != 0 )
            {
                this.repaint( 0, 0, screenWidth, screenHeight );
            }
            else
            {
                this.repaint( offsetX, offsetY, this.painter.screenWidth, this.painter.screenHeight );
            }

            this.display.callSerially( this );
            return;
        }

        if ( this.painter.splash )
        {
            this.repaint( offsetX, offsetY, this.painter.screenWidth, this.painter.screenHeight );
            this.display.callSerially( this );
        }
        else if ( this.world.logic != null && this.world.logic.dirty )
        {
            // Only state 0 without a full-repaint request limits the repaint to the HUD box.
            if ( this.world.logic.state == 0 && !this.painter.fullRepaint )
            {
                this.repaint( offsetX + this.painter.hudX, offsetY + this.painter.hudY, this.painter.hudWidth, this.painter.hudHeight );
            }
            else
            {
                this.repaint( offsetX, offsetY, this.painter.screenWidth, this.painter.screenHeight );
            }

            this.display.callSerially( this );
        }
        else
        {
            if ( GameWorld.fighting )
            {
                this.repaint( offsetX + this.painter.arenaX, offsetY + this.painter.arenaY, this.painter.arenaWidth, this.painter.arenaHeight );
                this.display.callSerially( this );
            }
            else
            {
                this.repaint( offsetX + this.painter.dirtyX, offsetY + this.painter.dirtyY, this.painter.dirtyWidth, this.painter.dirtyHeight );
                this.display.callSerially( this );
            }
        }
    }
}
