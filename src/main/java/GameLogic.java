/*
 * Drives the non-fighting screens as a state machine over integer states, drawing through the
 * shared Painter and storing progress with the painter's save methods. setState prepares a screen
 * once (stage pictures, menu items, offered items), and update, called for each logic frame, waits
 * until the painter is not busy, then moves on when a page ends or an item is picked. From state
 * 0, item 11 replays stages 1 to stageCount through state 101; the menu in state 102 leads to 100,
 * -1 or back to 0. Menu and cursor sprites are loaded lazily and released before a stage picture
 * is loaded when stages are not preloaded.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLogic
{
    public GameWorld world;
    public Painter painter;
    public boolean dirty;
    public int state;
    /**
     * Zero-terminated character array handed to the painter as its score text.
     */
    public char[] scoreLabel = new char[] { 'S', 'c', 'o', 'r', 'e', '\0' };
    public boolean initialized = false;
    public Sprite[] sprites;
    public Sprite background;
    public boolean replaying;
    /**
     * Stage number from 1; state 101 shows picture stage - 1, so only stages 1 to 4 have a
     * picture.
     */
    public int stage;
    /**
     * Saved and loaded as one byte; it bounds the stages replayed and decides whether state 0
     * offers item 11.
     */
    public int stageCount = 0;
    public Sprite stageImage;
    public Sprite[] stageImages;

    public GameLogic( GameWorld world )
    {
        this.world = world;
        this.painter = this.world.painter;
        this.painter.scoreText = this.scoreLabel;
        this.painter.fontImage = GameWorld.fontImage;
        this.painter.gameLogic = this;

        this.painter.menuStart = 0;
        this.painter.menuStep = 1;
        this.painter.cursorMin = 4;
        this.painter.cursorMax = 5;
        // load runs after painter.init and before setState(0), so state 0 already sees the loaded
        // stageCount when deciding to offer item 11.
        this.loadStageImages();
        this.painter.init();
        this.load();
        this.painter.setClip( 10, this.painter.margin, this.painter.screenHeight - this.painter.margin, 8 );

        this.setState( 0, false );
    }

    public final void save()
    {
        // Writes the record in the fixed order load reads it: header, 8 ints of counters, 8x8 grid
        // bytes, level, stageCount, sound flag.
        this.painter.writeHeader( "Rabocop", 131 );

        for (int x = 0; x < 8; ++x)
        {
            this.painter.writeInt( this.painter.counters[x] );
        }

        for (int x = 0; x < 8; ++x)
        {
            for (int y = 0; y < 8; ++y)
            {
                // Grid chars are cut to one byte and load masks with 255, so only values 0 to 255
                // round-trip; 300 comes back as 44.
                this.painter.writeByte( ( byte )this.painter.grid[x][y] );
            }
        }

        this.painter.writeByte( this.world.level );
        this.painter.writeByte( ( byte )this.stageCount );

        if ( this.painter.soundOn )
        {
            this.painter.writeByte( ( byte )1 );
        }
        else
        {
            this.painter.writeByte( ( byte )0 );
        }

        this.painter.finishWrite();
    }

    public final void load()
    {
        if ( !this.painter.checkHeader( "Rabocop", 131 ) )
        {
            // A missing or mismatched header leaves every value as it was, so the defaults stay in
            // place.
            return;
        }

        for (int x = 0; x < 8; ++x)
        {
            this.painter.counters[x] = this.painter.readInt();
        }

        for (int x = 0; x < 8; ++x)
        {
            for (int y = 0; y < 8; ++y)
            {
                this.painter.grid[x][y] = ( char )( this.painter.readByte() & 255 );
            }
        }

        // Level is read as a signed byte, so stored values above 127 come back negative.
        this.world.level = this.painter.readByte();
        this.stageCount = this.painter.readByte();

        if ( this.painter.readByte() == 1 )
        {
            this.painter.soundOn = true;
        }
        else
        {
            this.painter.soundOn = false;
        }

        this.painter.finishRead();
    }

    public final void drawHud()
    {
        this.painter.prepareFrame();
        // The frame reaches 26 pixels above the HUD box: with hudY 100 its top is 74 and its
        // height hudHeight + 26, and the font sprite sits 4 below that top.
        int hudTop = this.painter.hudY - 26;
        this.drawFrame( this.painter.hudX, hudTop, this.painter.hudWidth, this.painter.hudHeight + 26 );
        this.painter.drawSprite( GameWorld.fontImage, 8, 0, this.painter.scoreX, hudTop + 4, Graphics.HCENTER );
    }

    public final void render()
    {
        // The flag is true only while paintFrame runs.
        this.painter.rendering = true;
        this.painter.paintFrame();
        this.painter.rendering = false;
    }

    public final void setState( int newState, boolean animateTransition )
    {
        this.painter.setClip( 10, this.painter.margin, this.painter.screenHeight - this.painter.margin, 8 );

        // Asking for -1 from state 0 opens menu 102 instead, without a transition.
        if ( newState == -1 && this.state == 0 )
        {
            newState = 102;
            animateTransition = false;
        }

        this.painter.setState( newState, animateTransition );

        // The switch reads this.state, not newState, after the painter's setState call.
        switch ( this.state )
        {
        case 101:
            this.painter.fadeTime = 10;
            this.painter.fadeX = this.painter.pivotX;
            this.painter.fadeY = this.painter.pivotY;
            // Stage 1 shows text 21 and picture index 0.
            int stageText = this.stage + 20;
            int stageIdx = this.stage - 1;
            this.painter.showStage( stageText );

            if ( this.painter.useStages )
            {
                this.stageImage = this.stageImages[stageIdx];
            }
            else
            {
                // Without preloaded stages only one picture is held at a time: menu sprites and
                // world images are dropped before it is loaded.
                this.releaseSprites();

                this.world.flushImages();

                switch ( stageIdx )
                {
                case 0:

                    this.stageImage = new Sprite( "/f1.img" );
                    break;

                case 1:

                    this.stageImage = new Sprite( "/f2.img" );
                    break;

                case 2:

                    this.stageImage = new Sprite( "/f3.img" );
                    break;

                case 3:

                    this.stageImage = new Sprite( "/f4.img" );
                    break;
                }
            }

            this.painter.isPageEnded();
            int centerX = this.painter.screenWidth / 2;
            // Centres the picture: on a 128-wide screen a 100-wide image starts at x 14, and a
            // black box padded by stagePad is cleared behind it.
            int xPos = centerX - ( this.stageImage.getWidth() / 2 );
            Painter.fill( 0 );
            Painter.fillRect( xPos - this.painter.stagePad, this.painter.stageY - this.painter.stagePad, this.stageImage.getWidth() + this.painter.stagePad + 2, this.stageImage.getHeight() + this.painter.stagePad + 2 );

            this.stageImage.draw( xPos, this.painter.stageY, 0 );
            // The picture is drawn once and dropped at once; only the preloaded array keeps a
            // copy.
            this.stageImage = null;
            System.gc();
            break;

        case 103:

            this.painter.showStage( 25 );
            break;

        case 100:

            this.painter.showStage( 6 + this.world.level );
            break;

        case 102:

            this.painter.setMenu( 0 );

            this.painter.addMenuItem( 13 );
            this.painter.addMenuItem( 14 );
            this.painter.addMenuItem( 15 );
            break;

        case -1:

            this.world.releaseImages();
            break;

        case 0:

            if ( this.stageCount > 0 )
            {
                // Item 11 is offered only when stageCount is above 0.
                this.painter.offerItem( 11, 1 );
            }

            break;
        }

        if ( this.state == 100 )
        {

            this.painter.showStage( 6 + this.world.level );
        }
    }

    public final void update()
    {
        // MainClass sets paused on start and on pause; the next update re-enters the current state
        // without a transition to redraw its screen and skips all other work.
        if ( MainClass.paused )
        {
            this.setState( this.state, false );
            MainClass.paused = false;
            return;
        }

        if ( this.state == 0 || this.state == 102 )
        {
            // The cursor is redrawn on every update in states 0 and 102, even while the painter is
            // busy.
            this.drawCursor();
        }

        if ( this.painter.isBusy() )
        {

            // While the painter is busy no state changes and tick is not called.
            return;
        }

        switch ( this.state )
        {
        case 101:

            if ( this.painter.isPageEnded() )
            {

                if ( this.replaying )
                {

                    // Replay walks stage 1 up to stageCount, then returns to state 0; with
                    // stageCount 2 it shows stages 1 and 2.
                    if ( this.stage < this.stageCount )
                    {
                        this.stage++;
                        this.setState( 101, true );
                    }
                    else
                    {
                        this.replaying = false;
                        this.setState( 0, true );
                    }
                }
                else
                {
                    this.stageImage = null;
                    System.gc();

                    // Outside replay, stage 4 leads to state 103 and any other stage to 100.
                    if ( this.stage == 4 )
                    {
                        this.setState( 103, true );
                    }
                    else
                    {
                        this.setState( 100, true );
                    }
                }
            }

            break;

        case 103:

            if ( this.painter.isPageEnded() )
            {
                this.setState( 0, true );
            }

            break;

        case 100:

            if ( this.painter.isPageEnded() )
            {
                this.setState( -1, true );
            }

            break;

        case 102:

            this.painter.setMenuPage( 0 );

            if ( this.painter.selectedItem == 13 )
            {
                // menuChoice passes the pick to the world: 1 for item 13, 0 for item 14.
                this.world.menuChoice = 1;
                this.setState( 100, true );
            }

            if ( this.painter.selectedItem == 14 )
            {
                this.world.menuChoice = 0;
                this.setState( -1, true );
            }

            // Soft key 6 is handled the same as item 15 and returns to the title.
            if ( this.painter.selectedItem == 15 || this.painter.softKey == 6 )
            {
                this.setState( 0, false );
            }

            break;

        case 0:

            if ( this.painter.selectedItem == 11 )
            {
                this.replaying = true;
                this.stage = 1;
                this.setState( 101, true );
            }

            break;
        }

        // Runs once per update that gets past the pause and busy checks, after any state change.
        this.painter.tick();
    }

    public final void releaseSprites()
    {
        this.sprites = null;
        System.gc();
    }

    public final void loadSprites()
    {
        this.sprites = new Sprite[5];
        PngBuilder pngBuilder = new PngBuilder( this.painter );
        // Read without a palette, so readImage uses whatever GameWorld.palette already holds; the
        // reads below must follow the file order 0, 2, 3, 4, background.
        pngBuilder.load( "/h", false );

        // The packed file holds every slot except 1, which is a separate image.
        this.sprites[0] = pngBuilder.readImage();
        this.sprites[2] = pngBuilder.readImage();
        this.sprites[3] = pngBuilder.readImage();
        this.sprites[4] = pngBuilder.readImage();
        this.background = pngBuilder.readImage();
        System.gc();

        this.sprites[1] = new Sprite( "/e" );
    }

    public final void loadStageImages()
    {
        if ( this.painter.useStages )
        {
            this.loadSprites();
            this.stageImages = new Sprite[4];
            this.stageImages[0] = new Sprite( "/f1.img" );
            this.stageImages[1] = new Sprite( "/f2.img" );
            this.stageImages[2] = new Sprite( "/f3.img" );
            this.stageImages[3] = new Sprite( "/f4.img" );
        }
    }

    public final void drawMenu()
    {
        // Sprites are released when a stage picture is loaded on demand, so they are reloaded here
        // when needed.
        if ( this.sprites == null )
        {
            this.world.flushImages();
            this.loadSprites();
        }

        Painter.fill( 0xAFB3C5 );
        Painter.fillRect( 0, 0, this.painter.screenWidth, this.painter.screenHeight );

        // The dark lower band starts just below sprites[3], which is drawn at y 44.
        int bandY = 44;

        Painter.fill( 0x30395C );
        Painter.fillRect( 0, bandY + this.sprites[3].getHeight(), this.painter.screenWidth, this.painter.screenHeight );
        this.sprites[3].draw( 0, bandY, 0 );
        this.sprites[1].draw( this.painter.menuX, this.painter.menuY, Graphics.LEFT | Graphics.BOTTOM );
        this.sprites[0].draw( this.painter.screenWidth / 2, 3, Graphics.HCENTER | Graphics.TOP );

        this.sprites[4].draw( this.painter.screenWidth - 2, this.painter.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM );

        this.drawCursor();
    }

    public final void drawCursor()
    {
        if ( this.sprites == null )
        {
            this.world.flushImages();
            this.loadSprites();
        }

        // The cursor image is drawn 4 pixels up and left of the painter's cursor point.
        this.sprites[2].draw( this.painter.cursorX - 4, this.painter.cursorY - 4, 0 );
    }

    public final void drawFrame( int x, int y, int width, int height )
    {
        int outerColor = 0xFFFFFF;
        int shadowColor = 0x0D0E3A;
        Painter.fill( shadowColor );
        // Shadow, outline, then fill: with x 10, y 20, 50 by 30, the shadow is at 7,21 size 52x32,
        // the white outline at 9,19 size 51x31 and the fill at 10,20 size 50x30.
        Painter.fillRect( x - 3, y + 1, width + 2, height + 2 );
        Painter.fill( outerColor );
        Painter.drawRect( x - 1, y - 1, width + 1, height + 1 );
        Painter.fill( 0x737990 );
        Painter.fillRect( x, y, width, height );
    }

    public final void drawBackground()
    {
        if ( this.background == null )
        {
            // Without a loaded background the screen gets the same colour as the menu's lower
            // band.
            Painter.fill( 0x30395C );
            Painter.fillRect( 0, 0, this.painter.screenWidth, this.painter.screenHeight );

            return;
        }

        // Tiles from 0,0 in steps of the image size until both screen edges are covered; the last
        // row and column may hang past the edge.
        for (int x = 0; x < this.painter.screenWidth; x += this.background.getWidth())
        {
            for (int y = 0; y < this.painter.screenHeight; y += this.background.getHeight())
            {
                this.background.draw( x, y, 0 );
            }
        }
    }
}
