/*
 * Keeps the front end's screen geometry, the key latch and the state of the screen on show: its
 * menu items, page line, offered HUD item and swinging cursor. pressKey latches a key and marks
 * the logic dirty. Each frame, tick reads gameLogic.state and turns the key into a menu move, a
 * chosen item or an ended page, then clears dirty once nothing waits. flush then writes the page
 * line, menu items, score and offer, and counts the fade down. Saves run writeHeader, then
 * writeInt or writeByte, then finishWrite; loads run checkHeader, then readInt or readByte in the
 * order written, then finishRead.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Screen layout, texts, menus, keys, transitions, the save record and resources of the front end.
 */
public final class Painter
{
    /**
     * Every drawing call in this class goes through this one Graphics, so it must be set before
     * any of them runs.
     */
    public static Graphics graphics;
    /**
     * Must be set before tick, setState, flush or paintFrame run; pressKey checks it for null
     * because keys can arrive before it is set.
     */
    public GameLogic gameLogic;
    public boolean splash;
    /**
     * Set by setState and by a title choice in tick, and cleared at the start of every tick, so it
     * stays true for one frame only.
     */
    public boolean fullRepaint;
    public boolean rendering;
    public boolean soundOn;
    public boolean useStages;
    public Sprite fontImage;
    /**
     * Zero-terminated: prepareFrame counts up to the first 0 char, so the array must hold one or
     * the scan runs past its end.
     */
    public char[] scoreText;
    public int[] counters = new int[8];
    public char[][] grid = new char[8][8];
    public int screenWidth;
    public int screenHeight;
    public int margin;
    public int hudX;
    public int hudY;
    public int hudWidth;
    public int hudHeight;
    public int scoreX;
    public int arenaX;
    public int arenaY;
    public int arenaWidth;
    public int arenaHeight;
    public int dirtyX;
    public int dirtyY;
    public int dirtyWidth;
    public int dirtyHeight;
    public int menuX;
    public int menuY;
    public int stageY;
    public int stagePad;
    public int pivotX;
    public int pivotY;
    public int fadeTime;
    public int fadeX;
    public int fadeY;
    /**
     * Where setMenu puts the menu cursor; menuStep is how far one up or down key moves it.
     */
    public int menuStart;
    public int menuStep;
    /**
     * The bounds of the cursor's swing: tick steps cursorOffset from cursorMin up to cursorMax and
     * then starts it again.
     */
    public int cursorMin;
    public int cursorMax;
    public int cursorX;
    public int cursorY;
    public int selectedItem;
    // The soft key latch: 6 for the left soft key, 7 for the right one.
    public int softKey;
    // The key latch, with the number keys 2, 8 and 5 taken as up, down and fire.
    public int pressedKey;

    /**
     * The default font's height sets the HUD height, the menu line height and the cursor's
     * vertical centre.
     */
    private Font font = Font.getDefaultFont();
    private PngBuilder text;
    private int textX;
    private int textTop;
    private int textBottom;
    private int lineGap;
    /**
     * Text id of the page line that flush writes; 0 means no page line.
     */
    private int pageText;
    /**
     * Text id and HUD line of the item offered on the title; fire on the title takes it when it is
     * not 0.
     */
    private int offerText;
    private int offerLine;
    /**
     * Eight slots and no bound check, so a screen holds at most eight items between two setMenu or
     * setState calls.
     */
    private int[] menuItems = new int[8];
    private int menuCount;
    /**
     * menuFirst is the first item shown, menuCurrent the index the cursor is on, and itemTop the y
     * of the first shown item.
     */
    private int menuFirst;
    private int menuCurrent;
    private int itemTop;
    /**
     * The x the cursor swings left from; cursorX is this minus cursorOffset.
     */
    private int itemX;
    private int cursorOffset;
    /**
     * Set by any key on a page screen and kept until setState clears it.
     */
    private boolean pageEnded;
    /**
     * The key now held down, so auto-repeat presses of it are ignored until releaseKey clears it.
     */
    private int heldKey;
    private int scoreLength;
    /**
     * Save state: the store name and buffer from writeHeader, and the stream over record 1 from
     * checkHeader.
     */
    private String recordName;
    private ByteArrayOutputStream recordBytes;
    private DataOutputStream recordOut;
    private DataInputStream recordIn;

    /**
     * Example: on a 176 by 220 screen with a 12 pixel font, hudHeight is 20, hudX 20, hudY 220 -
     * 10 - 20 = 190 and hudWidth 176 - 40 = 136; stageY is 55 and the pivot is at 88, 165.
     */
    public Painter()
    {
        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;
        this.margin = 10;
        // The HUD holds one line of text; the score label sits above it, inside GameLogic's frame.
        // The room left of it is the title cursor's, which the frame would cover.
        this.hudHeight = this.font.getHeight() + 8;
        this.hudX = 2 * this.margin;
        this.hudY = this.screenHeight - this.margin - this.hudHeight;
        this.hudWidth = this.screenWidth - 4 * this.margin;
        this.arenaWidth = this.screenWidth;
        this.arenaHeight = this.screenHeight;
        this.dirtyWidth = this.screenWidth;
        this.dirtyHeight = this.screenHeight;
        this.menuX = this.margin;
        this.menuY = this.screenHeight - this.margin;
        this.stageY = this.screenHeight / 4;
        this.stagePad = 4;
        this.pivotX = this.screenWidth / 2;
        this.pivotY = this.screenHeight * 3 / 4;
        // The four stage pictures are kept only where the heap has room for them.
        this.useStages = Runtime.getRuntime().totalMemory() >= 1000000;
    }

    public static void fill( int rgb )
    {
        graphics.setColor( rgb );
    }

    public static void fillRect( int x, int y, int width, int height )
    {
        graphics.fillRect( x, y, width, height );
    }

    public static void drawRect( int x, int y, int width, int height )
    {
        graphics.drawRect( x, y, width, height );
    }

    /**
     * Loads the text table behind every writeString, so it must run before any text is drawn.
     */
    public final void init()
    {
        this.text = new PngBuilder( this );
        this.text.open( "/t" );
        this.text.readTable();
    }

    /**
     * Reads the whole resource in 512-byte chunks; an IOException ends the read and returns
     * whatever bytes came before it.
     */
    public final byte[] readResource( String name )
    {
        InputStream input = this.getClass().getResourceAsStream( name );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];

        try
        {
            // read returns -1 at the end of the stream, which stops the loop.
            for (int count = input.read( chunk ); count > 0; count = input.read( chunk ))
            {
                bytes.write( chunk, 0, count );
            }

            input.close();
        }
        catch( IOException exception )
        {
        }

        return bytes.toByteArray();
    }

    /**
     * The text area that setMenuPage centres items in and that setState takes the fade centre
     * from.
     */
    public final void setClip( int x, int top, int bottom, int gap )
    {
        this.textX = x;
        this.textTop = top;
        this.textBottom = bottom;
        this.lineGap = gap;
    }

    /**
     * The id is written by flush as the page line until setState clears it.
     */
    public final void showStage( int id )
    {
        this.pageText = id;
    }

    /**
     * Empties the item list and puts the cursor back on menuStart.
     */
    public final void setMenu( int n )
    {
        this.menuCount = 0;
        this.menuCurrent = this.menuStart;
    }

    /**
     * A ninth item before the list is emptied again overflows the array.
     */
    public final void addMenuItem( int id )
    {
        this.menuItems[this.menuCount] = id;
        this.menuCount++;
    }

    /**
     * Items from p on are written one a line, their block centred in the text area.
     */
    public final void setMenuPage( int p )
    {
        // Must run after the items are added, since the block's height comes from menuCount.
        int lineHeight = this.font.getHeight() + this.lineGap;
        this.menuFirst = p;
        // The lineGap is added back because the last line has no gap under it. Example: area 40 to
        // 160, gap 4, font 12 (line height 16), three items from p = 0: (200 - 48 + 4) / 2 = 78,
        // so the block spans 78 to 122 and its middle is 100, the area's middle.
        this.itemTop = ( this.textTop + this.textBottom - ( this.menuCount - p ) * lineHeight + this.lineGap ) / 2;
        // The cursor goes on menuCurrent's row, counted from the first shown item.
        this.pointAt( this.textX, this.itemTop + ( this.menuCurrent - p ) * lineHeight );
    }

    /**
     * The cursor points 8 pixels left of the HUD, on the offer's line.
     */
    public final void offerItem( int id, int line )
    {
        this.offerText = id;
        this.offerLine = line;
        this.pointAt( this.hudX - 8, this.hudLine( line ) );
    }

    public final void pressKey( int keyCode )
    {
        // A held key acts once.
        if ( keyCode == this.heldKey )
        {
            return;
        }

        this.heldKey = keyCode;

        // The number keys become the same codes tick tests for, so 2, 8 and 5 act as up, down and
        // fire.
        if ( keyCode == '2' )
        {
            keyCode = -1;
        }
        else if ( keyCode == '8' )
        {
            keyCode = -2;
        }
        else if ( keyCode == '5' )
        {
            keyCode = -5;
        }

        // pressedKey keeps the soft key's own code too, so tick treats a soft key like any other
        // key.
        this.pressedKey = keyCode;

        if ( keyCode == -6 || keyCode == -7 )
        {
            this.softKey = -keyCode;
        }

        // Marks the logic dirty so the next frame runs tick; during a fight the key is left for
        // renderStage, which reads and clears pressedKey itself.
        if ( !GameWorld.fighting && this.gameLogic != null )
        {
            this.gameLogic.dirty = true;
        }
    }

    /**
     * Only the held key frees the latch, so the next press of that key counts again.
     */
    public final void releaseKey( int keyCode )
    {
        if ( keyCode == this.heldKey )
        {
            this.heldKey = 0;
        }
    }

    /**
     * Applies the latched key to the screen shown, swings the cursor, and ends the logic's work
     * once no key, choice or ended page waits for it.
     */
    public final void tick()
    {
        int key = this.pressedKey;
        int state = this.gameLogic.state;
        // The frame asked for whole has drawn its screen; the title may now repaint its HUD alone.
        this.fullRepaint = false;

        // On the title, fire with an offer makes the offer the choice; any other key, or fire with
        // no offer, hands the logic state -1.
        if ( key != 0 && state == 0 )
        {
            if ( key == -5 && this.offerText != 0 )
            {
                this.selectedItem = this.offerText;
                // The frame that acts on the choice draws a new screen, so it repaints whole.
                this.fullRepaint = true;
            }
            else
            {
                this.gameLogic.setState( -1, true );
            }
        }
        else if ( key != 0 && state == 102 )
        {
            // In the menu, up and down move by menuStep and are clamped to the list: with four
            // items, down from index 3 gives min(4, 3) = 3, and up from 0 gives max(-1, 0) = 0.
            if ( key == -1 )
            {
                this.menuCurrent = Math.max( this.menuCurrent - this.menuStep, 0 );
            }
            else if ( key == -2 )
            {
                this.menuCurrent = Math.min( this.menuCurrent + this.menuStep, this.menuCount - 1 );
            }
            else if ( key == -5 )
            {
                // The choice is the item's text id, not its index.
                this.selectedItem = this.menuItems[this.menuCurrent];
            }
        }
        else if ( key != 0 )
        {
            // On any other screen, any key ends the page.
            this.pageEnded = true;
        }

        // A sawtooth swing: with min 0 and max 3 the offsets go 0, 1, 2, 3, 0, so the cursor moves
        // left three pixels and then snaps back.
        if ( this.cursorOffset < this.cursorMax )
        {
            this.cursorOffset++;
        }
        else
        {
            this.cursorOffset = this.cursorMin;
        }

        this.cursorX = this.itemX - this.cursorOffset;

        // selectedItem and pageEnded stay set until setState clears them, so the logic keeps
        // getting frames until it changes screen.
        if ( key == 0 && this.selectedItem == 0 && !this.pageEnded )
        {
            this.gameLogic.dirty = false;
        }
    }

    /**
     * Clears the per-screen fields and the latched keys, starts the fade, then draws the new
     * screen's base.
     */
    public final void setState( int newState, boolean animate )
    {
        this.gameLogic.state = newState;
        this.menuCount = 0;
        this.pageText = 0;
        this.offerText = 0;
        this.selectedItem = 0;
        this.pageEnded = false;
        // A key belongs to the screen it was pressed on.
        this.pressedKey = 0;
        this.softKey = 0;
        this.fadeX = this.screenWidth / 2;
        // flush writes the page line centred on this point.
        this.fadeY = ( this.textTop + this.textBottom ) / 2;
        this.fadeTime = 0;

        if ( animate )
        {
            // flush takes one off per call, so isBusy stays true for four flushes after an
            // animated change.
            this.fadeTime = 4;
        }

        this.fullRepaint = true;
        this.gameLogic.dirty = true;
        this.cursorOffset = this.cursorMin;
        this.pointAt( this.hudX - 8, this.hudLine( 1 ) );

        if ( newState == 0 || newState == 102 )
        {
            this.gameLogic.drawMenu();
        }

        if ( newState == 0 )
        {
            this.gameLogic.drawHud();
        }

        // Page screens, states 100 and up other than the menu, start on a black screen.
        if ( newState >= 100 && newState != 102 )
        {
            fill( 0 );
            fillRect( 0, 0, this.screenWidth, this.screenHeight );
        }
    }

    public final boolean isBusy()
    {
        return this.fadeTime > 0;
    }

    public final boolean isPageEnded()
    {
        return this.pageEnded;
    }

    public final void flush()
    {
        if ( this.pageText != 0 )
        {
            // The font height is centred on fadeY.
            int pageTop = this.fadeY - this.font.getHeight() / 2;
            // Pages are not redrawn between frames, so the line is cleared to the page's black
            // before the text is written again.
            fill( 0 );
            fillRect( 0, pageTop, this.screenWidth, this.font.getHeight() );
            fill( 0xFFFFFF );
            this.writeString( this.pageText, this.fadeX, pageTop, Graphics.HCENTER | Graphics.TOP );
        }

        fill( 0xFFFFFF );

        // Draws nothing when menuFirst is not below menuCount; rows use the same spacing as
        // setMenuPage.
        for (int i = this.menuFirst; i < this.menuCount; ++i)
        {
            this.writeString( this.menuItems[i], this.textX, this.itemTop + ( i - this.menuFirst ) * ( this.font.getHeight() + this.lineGap ), Graphics.LEFT | Graphics.TOP );
        }

        // Score and offer are written only on the title.
        if ( this.gameLogic.state == 0 )
        {
            this.writeScore();

            if ( this.offerText != 0 )
            {
                this.writeString( this.offerText, this.hudX + 4, this.hudLine( this.offerLine ), Graphics.LEFT | Graphics.TOP );
            }
        }

        if ( this.fadeTime > 0 )
        {
            this.fadeTime--;
        }
    }

    /**
     * Blacks out the screen and centres the whole sprite on it.
     */
    public final void drawImage( Sprite sprite )
    {
        fill( 0 );
        fillRect( 0, 0, this.screenWidth, this.screenHeight );
        sprite.draw( this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
    }

    /**
     * Frames sit side by side in the sheet, each width pixels wide: frame 2 of width 16 starts at
     * x 32. Callers give only the horizontal anchor; TOP is always added.
     */
    public final void drawSprite( Sprite sprite, int width, int frame, int x, int y, int anchor )
    {
        // Transform 0 draws the frame as it is.
        graphics.drawRegion( sprite.image, frame * width, 0, width, sprite.getHeight(), 0, x, y, anchor | Graphics.TOP );
    }

    /**
     * Must run whenever scoreText changes, before writeScore uses the length and position it sets.
     */
    public final void prepareFrame()
    {
        this.scoreLength = 0;

        while ( this.scoreText[this.scoreLength] != 0 )
        {
            this.scoreLength++;
        }

        // The font strip's mark is drawn on scoreX, 6 pixels left of the centred label.
        this.scoreX = this.hudX + ( this.hudWidth - this.font.charsWidth( this.scoreText, 0, this.scoreLength ) ) / 2 - 6;
    }

    public final void paintFrame()
    {
        fill( 0xFFFFFF );
        // Text ids 6 onward are the stage names, one per level; on a 220-pixel arena the name sits
        // at y 73.
        this.writeString( 6 + this.gameLogic.world.level, this.arenaX + this.arenaWidth / 2, this.arenaY + this.arenaHeight / 3, Graphics.HCENTER | Graphics.TOP );
        this.writeScore();
    }

    /**
     * Starts a new record in memory; the version is its first int, which checkHeader compares on
     * load.
     */
    public final void writeHeader( String name, int version )
    {
        this.recordName = name;
        this.recordBytes = new ByteArrayOutputStream();
        this.recordOut = new DataOutputStream( this.recordBytes );
        this.writeInt( version );
    }

    /**
     * Appends four bytes, big-endian, as DataOutputStream writes them.
     */
    public final void writeInt( int value )
    {
        try
        {
            this.recordOut.writeInt( value );
        }
        catch( IOException exception )
        {
        }
    }

    public final void writeByte( byte value )
    {
        try
        {
            this.recordOut.writeByte( value );
        }
        catch( IOException exception )
        {
        }
    }

    /**
     * Nothing reaches the store until this runs.
     */
    public final void finishWrite()
    {
        byte[] bytes = this.recordBytes.toByteArray();

        try
        {
            RecordStore store = RecordStore.openRecordStore( this.recordName, true );

            // A new store gets its first record, which RMS numbers 1; later saves overwrite record
            // 1, so the store keeps one record. Any exception is dropped, so a failed save goes
            // unreported.
            if ( store.getNumRecords() == 0 )
            {
                store.addRecord( bytes, 0, bytes.length );
            }
            else
            {
                store.setRecord( 1, bytes, 0, bytes.length );
            }

            store.closeRecordStore();
        }
        catch( Exception exception )
        {
        }
    }

    /**
     * False when the record is missing or of another version.
     */
    public final boolean checkHeader( String name, int version )
    {
        try
        {
            // Opened without create, so a missing store throws and the method returns false.
            RecordStore store = RecordStore.openRecordStore( name, false );
            byte[] bytes = store.getRecord( 1 );
            store.closeRecordStore();
            this.recordIn = new DataInputStream( new ByteArrayInputStream( bytes ) );
            // On true, recordIn is left just past the version, ready for the reads in write order.
            return this.recordIn.readInt() == version;
        }
        catch( Exception exception )
        {
            return false;
        }
    }

    /**
     * Past the record's end the EOFException yields 0, so a short record reads as zeros.
     */
    public final int readInt()
    {
        try
        {
            return this.recordIn.readInt();
        }
        catch( IOException exception )
        {
            return 0;
        }
    }

    public final byte readByte()
    {
        try
        {
            return this.recordIn.readByte();
        }
        catch( IOException exception )
        {
            return 0;
        }
    }

    public final void finishRead()
    {
        this.recordIn = null;
    }

    // HUD line 0 is the label's, in the frame above the HUD; line 1 is inside the HUD.
    private int hudLine( int line )
    {
        return this.hudY - 22 + line * 26;
    }

    /**
     * The cursor keeps its current swing offset and is centred on the line's height.
     */
    private void pointAt( int x, int y )
    {
        this.itemX = x;
        this.cursorX = x - this.cursorOffset;
        this.cursorY = y + this.font.getHeight() / 2;
    }

    private void writeString( int id, int x, int y, int anchor )
    {
        // The text comes by id from the table init loaded.
        int length = this.text.readStringAt( id, 0 );
        graphics.drawChars( this.text.textBuffer, 0, length, x, y, anchor );
    }

    private void writeScore()
    {
        graphics.drawChars( this.scoreText, 0, this.scoreLength, this.scoreX + 6, this.hudLine( 0 ), Graphics.LEFT | Graphics.TOP );
    }
}
