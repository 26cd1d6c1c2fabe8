/*
 * Checks a single fight, the four-stage story with its ending, and loading a save against its
 * version. A single fight must leave no record store; each story stage must show its picture; a
 * record of another version must be ignored, so a restart keeps the first-start values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The fight stand-in, the story's stages, the ending and the save record.
 */
public class StoryTest
{
    /**
     * The colour sampled on each stage's picture, indexed by stage minus 1.
     */
    private static final int[] PICTURES = { 0xC83C3C, 0x3CC83C, 0x3C3CC8, 0xC8C83C };

    private Painter painter;

    @Before
    public void startAfresh() throws Exception
    {
        this.painter = Phone.fresh();
    }

    @Test
    public void fightDrawsTheArenaAndASingleFightWonSavesNothing() throws Exception
    {
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.FIRE, -1 );
        BufferedImage screen = Phone.screen();
        // The arena's ground at the corner and the HUD box's edge.
        assertEquals( 0x3C1E50, screen.getRGB( 2, 2 ) & 0xFFFFFF );
        assertEquals( 7567760, screen.getRGB( this.painter.hudX + this.painter.hudWidth - 2, this.painter.hudY + 2 ) & 0xFFFFFF );
        boolean stageName = false;

        // Scans a 76 by 12 box around the centre, a third of the 220-pixel height down, for white
        // text of the stage name.
        for (int x = 50; x < 126; ++x)
        {
            for (int y = 220 / 3; y < 220 / 3 + 12; ++y)
            {
                stageName |= ( screen.getRGB( x, y ) & 0xFFFFFF ) == 0xFFFFFF;
            }
        }

        assertTrue( stageName );
        // Up during a fight changes nothing; fire then wins it.
        Phone.press( Phone.UP, -1 );
        Phone.press( Phone.FIRE, 0 );
        assertFalse( GameWorld.fighting );
        // No record store exists, so the single fight saved nothing.
        assertNull( RecordStore.listRecordStores() );
    }

    @Test
    public void storyClearsTheFourStagesThenShowsTheEndingAndOffersTheReplay() throws Exception
    {
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.FIRE, 100 );

        for (int stage = 1; stage <= 4; ++stage)
        {
            Phone.press( Phone.FIRE, -1 );
            Phone.press( Phone.FIRE, 101 );
            assertEquals( stage, Phone.logic().stage );
            assertEquals( PICTURES[stage - 1], Phone.pixel( 88, this.painter.stageY + 30 ) );
            // After the fourth stage the ending, state 103, shows instead of the next stage page.
            Phone.press( Phone.FIRE, stage < 4 ? 100 : 103 );
        }

        Phone.press( Phone.FIRE, 0 );
        // The level wrapped from 4 to 4 % 4 = 0.
        assertEquals( 0, Phone.midlet.world.level );
        Phone.press( Phone.FIRE, 101 );
    }

    @Test
    public void aNewStartLoadsTheSaveUnlessItIsOfAnotherVersion() throws Exception
    {
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.FIRE, 100 );
        Phone.press( Phone.FIRE, -1 );
        Phone.press( Phone.FIRE, 101 );
        Phone.restart( true );
        // The cleared stage survives the restart: level 1 is next and one stage is counted.
        assertEquals( 1, Phone.midlet.world.level );
        assertEquals( 1, Phone.logic().stageCount );
        // A whole record, as save writes it, but of version 130: stage 3 next, 2 cleared.
        Phone.onEventThread( () ->
        {
            this.painter.writeHeader( "Rabocop", 130 );

            // 8 * 4 + 8 * 8 = 96 zero bytes fill the body before the three trailing bytes.
            for (int i = 0; i < 8 * 4 + 8 * 8; ++i)
            {
                this.painter.writeByte( ( byte )0 );
            }

            this.painter.writeByte( ( byte )2 );
            this.painter.writeByte( ( byte )2 );
            this.painter.writeByte( ( byte )0 );
            this.painter.finishWrite();
        } );
        Phone.restart( true );
        // The other version makes the load fail, so the level and stage count are back at 0.
        assertEquals( 0, Phone.midlet.world.level );
        assertEquals( 0, Phone.logic().stageCount );
    }
}
