/*
 * Reads packed resources through the painter in two ways. load followed by repeated readImage
 * rebuilds small paletted PNG images: each entry supplies a few header bytes, 16 palette indices
 * into GameWorld.palette and compressed data, which are placed between the fixed byte tables in a
 * scratch buffer and decoded by Image.createImage. open followed by readTable and readStringAt
 * serves zero-terminated strings: readTable records where each string starts and which ones are
 * flagged, and readStringAt copies one into textBuffer.
 */
import javax.microedition.lcdui.Image;

public final class PngBuilder
{
    public Painter reader;
    public byte[] data;
    public byte[] buffer;
    public int offset;
    public int chunkLength;
    public int count;
    public boolean skipData;
    public int cursor;
    public short[] offsets;
    public short[] indices;
    public char[] textBuffer;

    public PngBuilder( Painter reader )
    {
        this.reader = reader;
    }

    public final void load( String resource, boolean readPalette )
    {
        this.data = this.reader.readResource( resource );
        // Each rebuilt image, header and end chunk included, must fit in these 7324 bytes.
        this.buffer = new byte[7324];

        if ( readPalette )
        {
            // 256 RGB triples: indices 0 to 255 in readImage reach at most byte 767.
            GameWorld.palette = new byte[768];

            for (int i = 0; i < 768; ++i)
            {
                GameWorld.palette[i] = this.data[i];
            }

            this.offset += 768;
        }
    }

    // Rebuilds a paletted PNG in memory from the next packed entry.
    public final Sprite readImage()
    {
        // Two zero bytes mark an empty slot: the offset moves past them and no image is made.
        if ( this.data[this.offset] == 0 && this.data[this.offset + 1] == 0 )
        {
            this.offset += 2;
            return null;
        }

        // Length bytes 1 and 5 give 128 + 5 = 133, the number of bytes the entry spans after these
        // two.
        this.chunkLength = ( ( this.data[this.offset + 0] << 7 ) + this.data[this.offset + 1] );
        this.offset += 2;

        if ( this.skipData )
        {
            this.offset += this.chunkLength;
            return null;
        }

        for (int i = 0; i < 41; ++i)
        {
            this.buffer[i] = PngBuilder.PNG_HEADER[i];
        }

        boolean trnsAdded = false;
        this.buffer[19] = this.data[this.offset + 2];
        this.buffer[23] = this.data[this.offset + 3];
        this.buffer[29] = this.data[this.offset + 4];
        this.buffer[30] = this.data[this.offset + 5];
        this.buffer[31] = this.data[this.offset + 6];
        this.buffer[32] = this.data[this.offset + 7];
        int bufferIdx = 41;

        // Indices may be stored as negative bytes; adding 256 turns -1 into 255 before it is
        // scaled to a palette triple.
        for (int i = 0; i < 16; ++i)
        {
            int index = this.data[i + 12 + this.offset];

            if ( index < 0 )
            {
                index = 256 + index;
            }

            // The transparency chunk is added only when the first palette entry comes from palette
            // index 0.
            if ( i == 0 && index == 0 )
            {
                trnsAdded = true;
            }

            this.buffer[bufferIdx + i * 3] = GameWorld.palette[index * 3];
            this.buffer[bufferIdx + i * 3 + 1] = GameWorld.palette[index * 3 + 1];
            this.buffer[bufferIdx + i * 3 + 2] = GameWorld.palette[index * 3 + 2];
        }

        bufferIdx += 48;
        this.buffer[89] = this.data[this.offset + 8];
        this.buffer[90] = this.data[this.offset + 9];
        this.buffer[91] = this.data[this.offset + 10];
        this.buffer[92] = this.data[this.offset + 11];
        bufferIdx += 4;

        if ( trnsAdded )
        {
            for (int i = 0; i < 13; ++i)
            {
                this.buffer[93 + i] = PngBuilder.TRNS_CHUNK[i];
            }

            bufferIdx += 13;
        }

        // The IDAT chunk's length follows chunkLength, stored the same way.
        int dataLength = ( ( this.data[this.offset] << 7 ) + this.data[1 + this.offset] );

        for (int i = 0; i < dataLength; ++i)
        {
            // Compressed data starts 28 bytes into the entry, after the data length, the header
            // bytes, four more bytes and the 16 indices.
            this.buffer[bufferIdx + i] = this.data[i + 28 + this.offset];
        }

        bufferIdx += dataLength;

        for (int i = 0; i < 12; ++i)
        {
            this.buffer[bufferIdx + i] = PngBuilder.IEND_CHUNK[i];
        }

        bufferIdx += 12;
        Sprite sprite = new Sprite();
        sprite.image = Image.createImage( this.buffer, 0, bufferIdx );
        // Skips the whole entry, so the next call starts at the following length bytes.
        this.offset += this.chunkLength;
        return sprite;
    }

    public final void open( String resource )
    {
        this.data = this.reader.readResource( resource );
    }

    public final int readString()
    {
        // Returns where the string at cursor starts and leaves cursor just past its zero byte.
        int start = this.cursor;

        while ( this.data[this.cursor] != 0 )
        {
            this.cursor++;
        }

        this.cursor++;
        return start;
    }

    // Each byte keeps 7 value bits shifted up by one; the lowest bits are added back separately.
    public final int readInt( int pos )
    {
        // Combines the four bytes little-endian as unsigned values; masking after the shift keeps
        // sign bits out, so bytes 44, 1, 0, 0 give 44 + 256 = 300.
        int value = ( ( this.data[pos] >> 1 & 127 ) << 0 ) + ( ( this.data[pos + 1] >> 1 & 127 ) << 8 ) + ( ( this.data[pos + 2] >> 1 & 127 ) << 16 ) + ( ( this.data[pos + 3] >> 1 & 127 ) << 24 );
        value <<= 1;
        value += ( ( this.data[pos] & 1 ) << 0 ) + ( ( this.data[pos + 1] & 1 ) << 8 ) + ( ( this.data[pos + 2] & 1 ) << 16 ) + ( ( this.data[pos + 3] & 1 ) << 24 );
        return value;
    }

    public final void readTable()
    {
        int indexCount = 0;
        this.count = this.readInt( 0 );
        this.offsets = new short[this.count];
        // Entry count sits at byte 0, flagged-entry count at byte 4, and strings start at byte 8.
        this.indices = new short[this.readInt( 4 )];
        this.cursor = 8;

        for (int i = 0; i < this.count; ++i)
        {

            // A leading byte 1 flags a string: its entry number goes into indices and the marker
            // is skipped.
            if ( this.data[this.cursor] == 1 )
            {
                this.indices[indexCount] = ( short )i;
                indexCount++;
                this.cursor++;
            }

            // Positions are kept as shorts, so each string must start below 32768.
            this.offsets[i] = ( short )this.readString();
        }

        this.textBuffer = new char[128];
    }

    public final int readStringAt( int id, int index )
    {
        // id is added to the indexed entry number, so the result must stay below count.
        int entry = id + this.indices[index];
        int length = 0;
        int pos = this.offsets[entry];

        while ( this.data[pos + length] != 0 )
        {
            byte ch = this.data[pos + length];
            // Bytes map to 0 to 255: -23 becomes 105 + 128 = 233.
            this.textBuffer[length] = ( char )( ch & 127 );

            if ( ch < 0 )
            {
                this.textBuffer[length] += 128;
            }

            length++;
        }

        // The terminator is stored too, so at most 127 characters fit in the 128-char buffer.
        this.textBuffer[length] = 0;
        return length;
    }

    public static final byte[] PNG_HEADER =
        {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 34, 0, 0, 0, 96, 4, 3, 0, 0, 0, -118, -7, -67, -106, 0, 0, 0, 48, 80, 76, 84, 69
        };

    public static final byte[] TRNS_CHUNK =
        {
            0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
        };

    public static final byte[] IEND_CHUNK =
        {
            0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
        };
}
