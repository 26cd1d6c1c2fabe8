/*
 * Wraps an Image and draws it through the Graphics that GameCanvas.paint stores in
 * Painter.graphics; if loading a resource fails, image stays null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Image image;

    public Sprite( String resource )
    {
        try
        {
            this.image = Image.createImage( resource );
        }
        catch( IOException exception )
        {
            return;
        }
    }

    public Sprite()
    {
    }

    public final void draw( int x, int y, int ref )
    {
        Painter.graphics.drawImage( this.image, x, y, ref );
    }

    public final int getWidth()
    {
        return this.image.getWidth();
    }

    public final int getHeight()
    {
        return this.image.getHeight();
    }
}
