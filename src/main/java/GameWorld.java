/**
 * Owns the painter, the splash and the fight. The fight engine is not among these sources:
 * renderStage is a plain stand-in for it, in which the fire key wins.
 */
public final class GameWorld
{
    public static byte[] palette;
    public static Sprite fontImage;
    public static boolean fighting;
    public MainClass midlet;
    public Painter painter;
    public GameLogic logic;
    public byte level;
    public int menuChoice;
    private Sprite splash;
    private boolean splashShown;

    public GameWorld()
    {
        this.painter = new Painter();
        PngBuilder pngBuilder = new PngBuilder( this.painter );
        pngBuilder.load( "/s", true );
        fontImage = pngBuilder.readImage();
        this.splash = pngBuilder.readImage();
        this.painter.splash = true;
    }

    /**
     * The frame after the splash was first drawn, the front end is loaded behind it.
     */
    public final Sprite getScreen()
    {
        // Low-memory mode may flush the splash while the logic loads, so it is held here.
        Sprite screen = this.splash;

        // The first call only marks the splash as shown, so it reaches the screen before the logic
        // is built. Every later call builds a new GameLogic.
        if ( this.splashShown )
        {
            this.logic = new GameLogic( this );
            this.painter.splash = false;
            this.logic.dirty = true;
        }

        this.splashShown = true;
        return screen;
    }

    public final void renderMenu()
    {
        // After a resume the logic rebuilds the screen that was showing.
        if ( MainClass.paused )
        {
            this.logic.dirty = true;
        }

        // The title (0) and the menu (102) share the menu art, but only the title has the HUD, as
        // in Painter.setState.
        if ( this.logic.state == 0 || this.logic.state == 102 )
        {
            this.logic.drawMenu();
        }

        if ( this.logic.state == 0 )
        {
            this.logic.drawHud();
        }
    }

    public final void flushImages()
    {
        this.splash = null;
        System.gc();
    }

    public final void releaseImages()
    {
        // Without the stage pictures the heap is small, so the logic's sprites are let go before
        // the fight.
        if ( !this.painter.useStages )
        {
            this.logic.releaseSprites();
        }

        // While this is set, Painter.pressKey no longer wakes the logic, and the key waits here.
        fighting = true;
    }

    public final void renderStage()
    {
        this.logic.drawBackground();
        this.logic.drawHud();
        this.logic.render();

        int key = this.painter.pressedKey;
        this.painter.pressedKey = 0;

        // Only fire ends the fight. The key was cleared above, so other keys are dropped.
        if ( key != -5 )
        {
            return;
        }

        fighting = false;

        if ( this.menuChoice == 0 )
        {
            this.logic.setState( 0, true );
            return;
        }

        // Level 3 clears stage 4. stageCount keeps the highest stage cleared.
        this.logic.stage = this.level + 1;

        if ( this.logic.stageCount < this.logic.stage )
        {
            this.logic.stageCount = this.logic.stage;
        }

        // After the fourth stage the story starts again from the first.
        this.level = ( byte )( this.logic.stage % 4 );
        this.logic.save();
        this.logic.setState( 101, true );
    }
}
