/*
 * Checks that with useStages off no stage pictures are kept: each page loads its picture when it
 * opens, and the sprites are freed while a page or fight shows and loaded again on the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LowMemoryTest
{
    @Test
    public void eachStagePictureIsLoadedWhenItsScreenOpens() throws Exception
    {
        Painter painter = Phone.start().world.painter;
        Phone.onEventThread( () ->
        {
            Phone.logic().stageCount = 1;
            Phone.logic().save();
            // Turned off on the event thread before the restart, so the new logic is built in
            // low-memory mode.
            painter.useStages = false;
        } );
        Phone.restart( true );
        assertNull( Phone.logic().stageImages );
        Phone.press( Phone.FIRE, 101 );
        // The sprites are freed while the page shows and are back once the title returns.
        assertNull( Phone.logic().sprites );
        assertEquals( 0xC83C3C, Phone.pixel( 88, painter.stageY + 30 ) );
        Phone.press( Phone.FIRE, 0 );
        assertNotNull( Phone.logic().sprites );
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.DOWN, 102 );
        Phone.press( Phone.FIRE, -1 );
        assertNull( Phone.logic().sprites );
        Phone.press( Phone.FIRE, 0 );
        assertNotNull( Phone.logic().sprites );
    }
}
