/*
 * Wraps a MIDP Image as a drawable sprite, which can be a whole image, a rectangular frame cut
 * from another sprite, or a copy carrying a flip mode that align uses to swap anchors. Factories
 * load PNG files, raw bytes, or PNG data whose PLTE palette is rewritten in memory with its chunk
 * CRC recomputed, and they return null when loading throws an exception. posX and posY form an
 * extra offset, set by align and translate, that every draw adds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {

    static {
        final short[][][] masks = {
            {
                { 200, 168, 112 }, { 216, 184, 128 }, { 232, 200, 144 }, { 240, 216, 168 },
                { 120, 88, 64 }, { 128, 104, 72 }, { 152, 128, 80 }, { 176, 152, 96 }, { 200, 184, 120 }, { 232, 224, 160 },},
            {
                { 64, 136, 16 }, { 80, 152, 24 }, { 96, 168, 32 }, { 128, 184, 40 },
                { 80, 64, 88 }, { 96, 72, 80 }, { 112, 80, 64 }, { 144, 112, 48 }, { 168, 128, 56 }, { 192, 152, 64 },},
            {
                { 96, 64, 104 }, { 104, 80, 96 }, { 120, 88, 80 }, { 136, 104, 64 },
                { 64, 56, 80 }, { 80, 72, 80 }, { 104, 96, 88 }, { 120, 128, 96 }, { 152, 160, 112 }, { 184, 192, 144 },},
        };
        final byte[][] shuffle = {
            { 0, 1 },{ 0, 2 }
        };
    }
    // -------------------- FIELDS --------------------

    private Image image; // изображение

    public int width;          // ширина

    public int height;         // высота

    private int offsetX;       // смещение кадра в изображении по X

    private int offsetY;       // смещение кадра в изображении по Y

    private int posX;          // позиция по X

    private int posY;          // позиция по Y

    private boolean clipped  = false; // признак усеченного спрайта

    private int mirrorMode; // режим отображения (зеркальный)

    // -------------------- CONSTRUCTORS --------------------

    /**
     * Усеченный спрайт
     */
    public Sprite2( Sprite2 sprite, int x, int y, int w, int h ) {
        // x and y index a grid of w-by-h frames inside the source frame, so x 2 with w 16 starts
        // 32 pixels right of the source offset; posX, posY and the flip mode stay zero.
        image    = sprite.image;
        this.width   = w;
        this.height  = h;
        offsetX  = x * w + sprite.offsetX;
        offsetY  = y * h + sprite.offsetY;
        clipped   = true;
    }

    /**
     * Зеркальный спрайт
     */
    public Sprite2( Sprite2 sprite, int flip ) {
        // Shares the source's Image, copies its geometry and sets only the flip mode. align reads
        // the flip mode: 1 swaps left and right, and 2 swaps top and bottom.
        image    = sprite.image;
        width   = sprite.width;
        height  = sprite.height;
        posX    = sprite.posX;
        posY    = sprite.posY;
        offsetX  = sprite.offsetX;
        offsetY  = sprite.offsetY;
        clipped   = sprite.clipped;
        mirrorMode  = flip;
    }

    /**
     * Простой спрайт
     */
    private Sprite2( final String filename ) {

        // A fresh instance has a null image, so the file is loaded. If loading yields null,
        // getWidth throws, and the loadImage factory turns that into null.
        if( image == null )
            image = loadImageFile( filename );

        width  = image.getWidth();
        height = image.getHeight();
    }

    /**
     * Спрайт с параметрами ( масками )
     */
    private Sprite2( final String filename, final int recolorMask, final byte[] ptr ) {
        if( image == null ) {
            // recolorMask -2 means no palette patch: the raw bytes in ptr are used when given, and
            // otherwise the file is loaded unchanged.
            if( recolorMask != -2 ) {
               image = loadPatchedImage( filename, recolorMask );
            } else if( ptr != null ) {
                image =  Image.createImage( ptr, 0, ptr.length );
            } else
                image = loadImageFile( filename );
        }

        width  = image.getWidth();
        height = image.getHeight();
    }

    // -------------------- METHODS --------------------

    /**
     * Загружает спрайт с заданной перекраской палитры
     *
     * @param filename название файла
     * @param flags режим перекраски
     * @return спрайт или null
     */
    public static Sprite2 loadImageFlags( final String filename, final int flags ) {
        return loadImage( filename, flags, null );
    }

    public static Sprite2 loadImage( final String filename, final int recolorMask, final byte[] ptr ) {
        try {
            return new Sprite2( filename, recolorMask, ptr );
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * Загружает спрайт из файла
     *
     * @param filename название файла
     * @return спрайт или null
     */
    public static Sprite2 loadImage( final String filename ) {
        try {
            return new Sprite2( filename );
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * Выравнивание
     */
    public final void align( int alignment, final int refWidth, final int refHeight ) {
        // Frames cut from another sprite keep their position; alignment changes posX and posY only
        // for whole sprites.
        if( clipped ) return;

        // The bits follow the Graphics anchor constants: 0x0D keeps HCENTER, LEFT and RIGHT, and
        // 0x32 keeps VCENTER, TOP and BOTTOM.
        int mask   = alignment & 0x0D; // HCENTER | LEFT | RIGHT
        int vmask = alignment & 0x32; // VCENTER | TOP | BOTTOM

        if( mirrorMode == 1 ) {
            if( ( mask & 0x04 ) != 0 ) mask = 0x08;        // LEFT
            else if( ( mask & 0x08 ) != 0 ) mask = 0x04;   // RIGHT
        } else if( mirrorMode == 2 ) {
            if( ( vmask & 0x10 ) != 0 ) vmask = 0x20;        // TOP
            else if( ( vmask & 0x20 ) != 0 ) vmask = 0x10;   // BOTTOM
        }

        mask |= vmask;

        // Shift binds looser than minus, so centring gives ( refWidth - width ) >> 1; refWidth 100
        // and width 20 put posX at 40. The right-hand case mirrors the current posX, so posX 5
        // becomes 75.
        if( ( mask & 0x08 ) != 0 ) posX = refWidth  - posX - width;  // RIGHT
        else if( ( mask & 0x01 ) != 0 ) posX = refWidth  - width  >> 1; // centre x

        if( ( mask & 0x20 ) != 0 ) posY = refHeight - height;                   // BOTTOM
        else if( ( mask & 0x02 ) != 0 ) posY = refHeight - height >> 1; // centre y
    } // END align()

    /**
     * Трансляция
     */
    public final void translate( final int dx, final int dy ) {
        posX += dx;
        posY += dy;
    }

    /**
     * Отображает спрайт в указанных координатах
     */
    public final void draw( final Graphics g, final int x, final int y ) {
        drawAligned(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Отображает спрайт в указанных координатах в дополнительно выровненной позиции
     */
    public final void drawAligned( final Graphics g, int x, int y, final int align ) {
        if( image == null ) return;
        // Frames apply the anchor by hand, because drawImage would anchor the whole image. The
        // clip is narrowed to the frame, the image is drawn shifted back by the frame offset, and
        // the caller's clip is restored.
        if( clipped ) {
            if( ( align & Graphics.RIGHT ) != 0 ) x -= width;
            else if( ( align & Graphics.HCENTER ) != 0 ) x -= width >> 1;

            if( ( align & Graphics.BOTTOM ) != 0 ) y -= height;
            else if( ( align & Graphics.VCENTER ) != 0 ) y -= height >> 1;

            final int clipX = g.getClipX();
            final int clipY = g.getClipY();

            final int clipWidth  = g.getClipWidth();
            final int clipHeight = g.getClipHeight();

            x += posX;
            y += posY;

            g.clipRect( x, y, width, height );
            g.drawImage( image, x - offsetX, y - offsetY, 0 );
            g.setClip( clipX, clipY, clipWidth, clipHeight );
        } else
            g.drawImage( image, x + posX, y + posY, align );
    }

    /**
     * Пересчитывает CRC палитры изображения png
     */
    public static void fixCrc( final byte[] data ) { patchPngChunk( data, -2, true ); }

    /**
     * Edits the first PLTE chunk of the PNG bytes in place. With calculateCRC false and effect -1,
     * each palette entry becomes the average of its three channels, so 30, 60, 90 becomes 60, 60,
     * 60. The chunk CRC over type and data is then rewritten. Exceptions are swallowed, so bytes
     * with no PLTE chunk come back unchanged, because reading the length at idx - 4 fails.
     */
    private static void patchPngChunk( final byte[] Data, final int effect, final boolean calculateCRC ) {
        try {
            int idx = 0, crc = 0xFFFFFFFF;

            // поиск чанка PLTE
            for( int i = 0; i < Data.length - 3; i++ ) {
                if( Data[ i ] != 'P' || Data[ i + 1 ] != 'L' || Data[ i + 2 ] != 'T' || Data[ i + 3 ] != 'E' ) continue;
                idx = i;
                break;
            } // end for

            for( int i = 0; i < 4; i++ )
                crc = updateCrc( Data[ idx + i ], crc );

            // The four big-endian bytes before the chunk type are the data length in bytes, and
            // the loop walks it three bytes per entry.
            int clrCount = ( Data[ idx - 4 ] & 0xFF ) << 24 | ( Data[ idx - 3 ] & 0xFF ) << 16 | ( Data[ idx - 2 ] & 0xFF ) << 8 | ( Data[ idx - 1 ] & 0xFF );

            for( int i = 0; i < clrCount; i += 3 ) {
                if( !calculateCRC ) {
                    int r = Data[ idx + 4 + i ] & 0xFF;
                    int g = Data[ idx + 4 + i + 1 ] & 0xFF;
                    int b = Data[ idx + 4 + i + 2 ] & 0xFF;

                    if( effect == -1 ) {
                        r = g = b = ( r + g + b ) / 3;
                        Data[ idx + 4 + i ] = ( byte )r;
                        Data[ idx + 4 + i + 1 ] = ( byte )g;
                        Data[ idx + 4 + i + 2 ] = ( byte )b;
                    } // if( effect == -1 )
                } // if( !calculateCRC )

                crc = updateCrc( Data[ idx + 4 + i ], crc );
                crc = updateCrc( Data[ idx + 4 + i + 1 ], crc );
                crc = updateCrc( Data[ idx + 4 + i + 2 ], crc );
            } // end for

            // The register starts at all ones and is complemented at the end, as PNG specifies,
            // and is then stored big-endian right after the chunk data.
            crc = ~crc;
            Data[ idx + 4 + clrCount ] = ( byte )( crc >> 24 );
            Data[ idx + 4 + clrCount + 1 ] = ( byte )( crc >> 16 );
            Data[ idx + 4 + clrCount + 2 ] = ( byte )( crc >> 8 );
            Data[ idx + 4 + clrCount + 3 ] = ( byte )crc;
        } catch( Exception e ) {}
    } // end patchPngChunk()

    /**
     * Processes one byte of the bitwise, reflected CRC-32 with polynomial 0xEDB88320; the caller
     * does the initial and final inversion.
     */
    private static int updateCrc( final byte b, int crc ) {
        crc ^= b & 0xFF;
        for( int bit = 0; bit < 8; bit++ ) {
            if( ( crc & 1 ) != 0 ) crc = ( crc >>> 1 ) ^ 0xEDB88320;
            else crc = crc >>> 1;
        } // end for

        return crc;
    } // end updateCrc()

    private static Image loadImageFile( final String filename ) {
        Image image = null;
        try {
            byte[] data;
            // Bytes from GameUtils.loadBytes take priority; when it returns null, the PNG is read
            // as an application resource from the root path.
            if( ( data = GameUtils.loadBytes( filename + ".png" ) ) == null )
                image = Image.createImage( "/" + filename + ".png" );
            else
                image = Image.createImage( data, 0, data.length );
        } catch( Exception e ) {
            image = null;
        }

        return image;
    }

    private static Image loadPatchedImage( final String filename, final int recolorMask ) {
        Image image = null;
        byte[] data, tmpBuffer;
        try {
            // Tries the name with .png and then the bare name; if both give null, data.length
            // throws and null is returned.
            if( ( data = GameUtils.loadBytes( filename + ".png" ) ) == null )
                data = GameUtils.loadBytes( filename );

            // The palette is patched in a copy, so the array returned by loadBytes stays
            // unchanged.
            tmpBuffer = new byte[ data.length ];
            System.arraycopy( data, 0, tmpBuffer, 0, data.length );

            patchPngChunk( tmpBuffer, recolorMask, false );
        } catch( Exception e ) {
            return null;
        }

        // This call sits outside the try, so a decoding failure here reaches the loadImage
        // factory, which returns null.
        image = Image.createImage( tmpBuffer, 0, tmpBuffer.length );
        return image;
    }

} // end class Sprite2
