/*
 * Loads and caches images in one static array indexed by image id, recoloring palette PNGs by
 * overwriting their PLTE chunk bytes with a palette resource before decoding. loadLevelImages
 * scans the units of scene to pick the sheets a level needs and, for ids other than 2, 11, 12 and
 * 18, also loads a partner at id + 200. pngData and paletteOffset are shared between
 * loadPngWithPalette and readPaletteData, so only one PNG can be patched at a time. clearImages
 * empties the slots but keeps the array, while clearAll drops it, so ensureLoaded needs a new
 * table first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageCache {

    public static BattleScreen scene;
    public static Image[] images;
    private static byte[] pngData = null;
    private static int paletteOffset = -1;
    private static byte[] chunkType = new byte[4];
    public static byte[] movieData;

    /**
     * Replaces the table with a fresh 600-slot array, dropping every image cached before, then
     * loads "/<mapId>.png" into slot mapId; a failed load leaves that slot null. Map 40 also loads
     * the movie data.
     */
    public static void loadImage(int mapId) {
        if (mapId == 40) {
            movieData = GameUtils.loadBytes("mov.fr");
        }
        images = null;
        images = new Image[600];
        System.gc();
        try {
            images[mapId] = Image.createImage("/" + mapId + ".png");
        } catch (Exception ex) {
        }
    }

    public static void clearAll() {
        movieData = null;
        images = null;
        System.gc();
    }


    /**
     * False for the sheets that have no partner image at id + 200.
     */
    public static boolean isRegularSprite(int spriteId) {
        return spriteId != 2 && spriteId != 18 && spriteId != 12 && spriteId != 11;
    }

    public static void clearImages() {
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    /**
     * Loads only an empty slot, plus the id + 200 partner for regular sprites: 15 loads 15 and
     * 215, while 18 loads only 18. images must not be null.
     */
    private static final void ensureLoaded(int imageId) {
        if (images[imageId] == null) {
            images[imageId] = loadImageFile(imageId, 0, 0);
            if (ImageCache.isRegularSprite(imageId)) {
                images[imageId + 200] = loadImageFile(imageId + 200, 0, 0);
            }
        }
    }

    public static void loadLevelImages(int mapId) {
        images = new Image[800];
        boolean hasEnemies = false;
        boolean hasEnemies2 = false;
        boolean hasEnemies3 = false;
        boolean hasAlly = false;
        boolean hasLeader = false;
        boolean hasHealer = false;
        boolean hasCategory15Unit = false;
        // The kind tests come first, so a unit of kind 12 to 15 never sets hasEnemies, hasEnemies2
        // or hasEnemies3. A side-2 unit with race id 8 to 19 sets hasEnemies2, any other side-2
        // race sets hasEnemies, and a remaining unit with a non-zero level sets hasEnemies3.
        for (int i = 0; i < scene.units.size(); i++) {
            Player unit = (Player) scene.units.elementAt(i);
            if (unit == null) {
                continue;
            }
            if (unit.unitType.kind == 12) {

                hasLeader = true;
            } else if (unit.unitType.kind == 13) {

                hasAlly = true;
            } else if (unit.unitType.kind == 14) {

                hasHealer = true;
            } else if (unit.unitType.kind == 15) {

                hasCategory15Unit = true;
            } else if (unit.side == 2) {
                if (unit.race.id < 8 || unit.race.id > 19) {
                    hasEnemies = true;
                } else {
                    hasEnemies2 = true;
                }
            } else if (unit.unitType.level != 0) {

                hasEnemies3 = true;
            }
        }
        // Pass 1 must follow pass 0 because slots 401 and 601 reuse the Image objects that pass 0
        // stored in slots 1 and 201.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 0) {
                // Sheets 0 and 200 are recolored with the palette of scene.selectedSlot; the
                // others keep the colors stored in their PNG.
                images[0] = loadImageFile(0, scene.selectedSlot, 0);
                images[1] = loadImageFile(1, 0, 0);
                if (hasEnemies) {
                    images[13] = loadImageFile(13, 0, 0);
                }
                if (hasEnemies2) {
                    images[14] = loadImageFile(14, 0, 0);
                }
                images[12] = loadImageFile(12, 0, 0);
                images[2] = loadImageFile(2, 0, 0);
                images[11] = loadImageFile(11, 0, 0);
                images[200] = loadImageFile(200, scene.selectedSlot, 0);
                images[201] = loadImageFile(201, 0, 0);
                if (hasEnemies) {
                    images[213] = loadImageFile(213, 0, 0);
                }
                if (hasEnemies2) {
                    images[214] = loadImageFile(214, 0, 0);
                }
                continue;
            }
            images[401] = images[1];
            if (hasEnemies3) {
                images[414] = loadImageFile(414, 0, 0);
            }
            images[601] = images[201];
            if (hasEnemies3) {
                images[614] = loadImageFile(614, 0, 0);
            }
        }
        if (hasLeader) {
            ImageCache.ensureLoaded(15);
        }
        if (hasAlly) {
            ImageCache.ensureLoaded(17);
        }
        if (hasHealer) {
            ImageCache.ensureLoaded(16);
        }
        if (hasCategory15Unit) {
            ImageCache.ensureLoaded(18);
        }
    }

    // Overwrites the data of the PLTE chunk with the palette read from the stream.
    private static final void readPaletteData(DataInputStream os) throws IOException {
        // The stream must hold at least the chunk's length in bytes; a shorter one makes readByte
        // throw, and the whole load returns null.
        int start = paletteOffset + 8;
        int length = GameUtils.readInt(ImageCache.pngData, paletteOffset);

        for (int i = 0; i < length; i++) {
            ImageCache.pngData[start + i] = os.readByte();
        }
        os.close();
    }


    private static Image loadImageFile(int imageId, int natId, int i) {
        Image image = ImageCache.loadPngWithPalette(imageId + ".png", natId);
        return image;
    }

    /**
     * A nationId of 0 decodes the file with its own palette, while any other value overwrites it
     * with resource "<nationId>.pl". Any exception while loading, walking chunks, reading the
     * palette or decoding returns null.
     */
    private static Image loadPngWithPalette(String pngFile, int nationId) {
        try {
            System.gc();
            pngData = GameUtils.loadBytes(pngFile);

            ImageCache.paletteOffset = -1;


            byte[] type = ImageCache.chunkType;

            // Walk the PNG chunks after the 8-byte signature until the "PLTE" chunk is found.
            int pos = 8;
            while (true) {
                // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so
                // skipping a chunk advances pos by length + 12 in total.
                int length = GameUtils.readInt(ImageCache.pngData, pos);
                System.arraycopy(ImageCache.pngData, pos + 4, type, 0, 4);
                pos = pos + 8;
                if (type[0] == 80 && type[1] == 76 && type[2] == 84 && type[3] == 69 && ImageCache.paletteOffset == -1) {
                    // Records where the chunk's length field sits; readPaletteData reads the
                    // length there and writes the data starting 8 bytes later.
                    ImageCache.paletteOffset = pos - 8;
                    if (nationId != 0) {
                        readPaletteData(GameUtils.openResource(nationId + ".pl"));
                        // PNG stores a CRC over each chunk's type and data, and the palette bytes
                        // have just changed, so the buffer goes through Sprite2.fixCrc before
                        // createImage.
                        Sprite2.fixCrc(pngData);
                    }
                    Image image = Image.createImage(pngData, 0, pngData.length);
                    pngData = null;
                    System.gc();


                    return image;
                }
                pos = pos + length;
                pos = pos + 4;
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
