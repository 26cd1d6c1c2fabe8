import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsTheTitle() throws Exception
    {
        MainClass midlet = Phone.start();
        Painter painter = midlet.world.painter;

        assertEquals( 0, Phone.logic().state );
        // The menu art: the light ground, the band, the dark ground under it.
        assertEquals( 11514821, Phone.pixel( 2, 30 ) );
        assertEquals( 0x285AC8, Phone.pixel( 2, 50 ) );
        assertEquals( 3160412, Phone.pixel( 2, 100 ) );
        // The HUD box and the cursor on its line.
        assertEquals( 7567760, Phone.pixel( painter.hudX + painter.hudWidth - 2, painter.hudY + 2 ) );
        // The cursor stands at cursorY, the middle of the HUD line.
        assertEquals( 0xDC1E1E, Phone.pixel( painter.cursorX, painter.cursorY ) );
    }
}
