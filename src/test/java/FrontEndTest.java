/*
 * Plays the front end through emulated key presses, each followed by a wait for the state it
 * should reach. The tests cover the title opening the menu, menu moves and fire, the soft key back
 * to the title, the story's stage page before a fight, replay of cleared stages, and a redraw
 * after pause and resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/**
 * The title, the menu, the pages, the replay and a resume, played with the emulator's keys.
 */
public class FrontEndTest
{
    private Painter painter;

    @Before
    public void startAfresh() throws Exception
    {
        this.painter = Phone.fresh();
    }

    @Test
    public void titleKeyOpensTheMenuWhereUpDownAndFireChoose() throws Exception
    {
        // Fire on the title opens the menu, state 102.
        Phone.press( Phone.FIRE, 102 );
        // The cursor's height on the first item, compared after two moves down.
        int story = this.painter.cursorY;
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.DOWN, 102 );
        assertTrue( this.painter.cursorY > story );
        Phone.press( Phone.UP, 102 );
        // Fire on "Single fight" starts the fight at once.
        Phone.press( Phone.FIRE, -1 );
        assertTrue( GameWorld.fighting );
        assertEquals( 0, Phone.midlet.world.menuChoice );
        // Fire wins the fight and returns to the title.
        Phone.press( Phone.FIRE, 0 );
    }

    @Test
    public void backAndTheLeftSoftKeyReturnToTheTitle() throws Exception
    {
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.DOWN, 102 );
        // Fire on the fourth item leads back to the title.
        Phone.press( Phone.FIRE, 0 );
        Phone.press( Phone.DOWN, 102 );
        // The left soft key leaves the menu for the title.
        Phone.press( Phone.LEFT_SOFT, 0 );
    }

    @Test
    public void storyShowsTheStagePageThenTheFight() throws Exception
    {
        Phone.press( Phone.DOWN, 102 );
        // The second item shows a stage page, state 100, before any fight starts.
        Phone.press( Phone.FIRE, 100 );
        assertEquals( 1, Phone.midlet.world.menuChoice );
        assertFalse( GameWorld.fighting );
        // Any key on the page starts the fight.
        Phone.press( Phone.DOWN, -1 );
        assertTrue( GameWorld.fighting );
        Phone.press( Phone.FIRE, 101 );
    }

    @Test
    public void replayShowsEachClearedStageWholeThenTheTitle() throws Exception
    {
        Phone.onEventThread( () ->
        {
            // Two stages cleared are saved, then read by a restart that keeps the save.
            Phone.logic().stageCount = 2;
            Phone.logic().save();
        } );
        Phone.restart( true );
        Phone.press( Phone.FIRE, 101 );
        // The replay's first page shows stage one's picture, the next shows stage two's, and after
        // the last the title comes back.
        assertEquals( 0xC83C3C, Phone.pixel( 88, this.painter.stageY + 30 ) );
        Phone.press( Phone.FIRE, 101 );
        assertEquals( 0x3CC83C, Phone.pixel( 88, this.painter.stageY + 30 ) );
        Phone.press( Phone.FIRE, 0 );
    }

    @Test
    public void resumeRedrawsTheScreenAndPlayGoesOn() throws Exception
    {
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.FIRE, 100 );
        Phone.press( Phone.FIRE, -1 );
        Phone.press( Phone.FIRE, 101 );
        // What another program drew over the stage picture while the game was paused.
        Phone.onEventThread( () -> Phone.display().getImage().getGraphics().fillRect( 0, 0, 176, 220 ) );
        MIDletAccess access = MIDletBridge.getMIDletAccess( Phone.midlet );
        // A pause and resume; settle waits until the pause ends and the logic has redrawn page
        // 101.
        access.pauseApp();
        access.startApp();
        Phone.settle( 101 );
        assertEquals( 0xC83C3C, Phone.pixel( 88, this.painter.stageY + 30 ) );
        Phone.press( Phone.FIRE, 100 );
    }
}
