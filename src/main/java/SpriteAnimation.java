/*
 * Loads sprite animations from ".spr" resources. Each resource holds a list of frames and a list
 * of sequences. A frame is a run of part records. A sequence is an id byte, a hit-frame byte, then
 * (frame, delay) pairs. update counts ticks and steps through the current sequence's pairs with
 * advanceFrame, counting finished loops down through phase. drawSprite and paintFrameClipped draw
 * the current frame's parts. Each part is looked up in ImageCache.movieData, five bytes per part,
 * with its image taken from ImageCache.images. mapAction turns action codes into sequence ids, and
 * findSequence turns ids into sequence indices.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sprite  游戏中精灵动画类
 * 
 */
public final class SpriteAnimation extends Sprite {
    
    private byte[][] frames2; // 帧数据
    private byte frame;      //当前帧
    public byte frameDelay2;
    public byte action = -1;
    public byte mode;       // 模式
    Player stage;
    private byte paletteIndex = 0; //调色板索引
    private static Hashtable cache = new Hashtable();
    private static Hashtable sequenceCache = new Hashtable();
    
    public SpriteAnimation(String spriteName, byte paletteIdx) {
        
        super(0, 0);
        resetState();
        this.paletteIndex = paletteIdx;
        String cacheKey = spriteName;
        SpriteAnimation sprite = this;
        byte[][] frames;
        
        // On a cache hit, every instance built from the same name shares the same frame and
        // sequence arrays.
        if ((frames = (byte[][])(byte[][]) cache.get(cacheKey)) != null) {
            sprite.frames2 = frames;
            sprite.sequences = (byte[][])(byte[][]) sequenceCache.get(cacheKey);
        } else {
            try {
                DataInputStream in;
                int frameCount = (in = new DataInputStream(
                        GameUtils.openResource(cacheKey + 
                            ".spr"))).readByte() & 0xFF;
                
                sprite.frames2 = new byte[frameCount][];
                for (int i = 0; i < frameCount; i++) {
                    // Each part record here is four bytes, the layout drawSprite reads, so 3 parts
                    // give a 12-byte frame. The count byte is signed, so a negative count throws,
                    // and the handler leaves the sprite partly loaded.
                    int pixelCount = in.readByte() << 2;
                    sprite.frames2[i] = new byte[0 + pixelCount];
                    in.readFully(sprite.frames2[i]);
                }
                
                // The frames are cached before the sequences are parsed.
                cache.put(cacheKey, sprite.frames2);
                
                int seqCount;
                sprite.sequences = new byte[(seqCount = in.readByte())][];
                for (int i = 0; i < seqCount; i++) {
                    // The length byte n counts (frame, delay) pairs, and the two header bytes come
                    // first, so n = 3 gives an 8-byte array.
                    byte[] seq = new byte[2 + in.readByte() * 2];
                    seq[0] = in.readByte();
                    seq[1] = in.readByte();
                    
                    for (int j = 2; j < seq.length; j++) {
                        seq[j] = in.readByte();
                    }
                    
                    sprite.sequences[i] = seq;
                }
                
                sequenceCache.put(cacheKey, sprite.sequences);
                in.close();
            } catch (Exception e) {
            }
        }

        // With frameDelay at 1, update's test reduces to elapsed reaching the current pair's
        // delay.
        frameDelay = 1;
    }

    /**
     * Unlike the other constructor, this one neither reads nor fills the caches, keeps palette 0,
     * and reads six-byte part records.
     */
    public SpriteAnimation(String name) {
        super(0, 0);
        resetState();

        try {
            String cacheKey = name;
            SpriteAnimation self = this;

            DataInputStream in = new DataInputStream(
                    GameUtils.openResource(cacheKey + ".spr"));
            int frameCount = in.readByte() & 0xFF;

            self.frames2 = new byte[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                // Six bytes per part (index, 16-bit x, 16-bit y) is the layout paintFrameClipped
                // reads, so 2 parts give 12 bytes.
                int pixelCount = in.readByte() * 6;
                self.frames2[i] = new byte[0 + pixelCount];
                in.readFully(self.frames2[i]);
            }

            int seqCount = in.readByte();

            self.sequences = new byte[seqCount][];
            for (int i = 0; i < seqCount; i++) {
                byte[] seq = new byte[2 + in.readByte() * 2];
                seq[0] = in.readByte();
                seq[1] = in.readByte();

                for (int j = 2; j < seq.length; j++) {
                    seq[j] = in.readByte();
                }

                self.sequences[i] = seq;
            }

            in.close();
        } catch (Exception e) {
        }

        frameDelay = 1;
    }
    
    /**
     * A negative index is ignored entirely. Otherwise the previous index moves into width before
     * the new one goes into height, and update later returns to that previous index through width.
     * An out-of-range index still updates both fields and rewinds frameIndex, but keeps the old
     * sequence array.
     */
    public final void setSequence(int index) {
        if (index < 0) {
            return;
        }
        width = height;
        height = index;
        if (sequences != null && index < sequences.length) {
            setSequence(sequences[index]);
        }
        // Position 2 skips the id and hit-frame header bytes, so playback restarts at the first
        // pair.
        frameIndex = 2;
        frameDelay2 = 0;
    }
    
    /**
     * Only weapon and action affect the result. If no sequence matches, the current sequence keeps
     * playing.
     */
    public final void handleAction(Player player, Weapon weapon, byte action, boolean isEnemy) {
        byte sequenceIdx;
        
        if ((sequenceIdx = mapAction(weapon, action)) >= 0) {
            setSequence(sequenceIdx);
        }
    }
    
    /**
     * Plays the sequence whose id equals type once, from the cached sprite "99", drawn 12 right
     * and 24 down from the given point. If no sequence matches, findSequence returns -1 and
     * setSequence ignores it.
     */
    public static SpriteAnimation create(int x, int y, byte type) {
        SpriteAnimation sprite = new SpriteAnimation(String.valueOf(99), (byte) 0);
        byte seqIdx = sprite.findSequence(type);
        sprite.setSequence(seqIdx);
        // A phase of 1 means one full loop. update then drops it to 0 and, because stopOnEnd is
        // set, marks the sprite dead (when animType is 0).
        sprite.phase = 1;
        
        sprite.setPosition(x + 12, y + 24);
        sprite.stopOnEnd = true; 
        return sprite;
    }
    
    /**
     * Maps an action to a sequence id, then to an index. For example, action 3 with weapon type 4
     * gives id 9. An unknown action, a weapon type above 9, or an exception from getType leaves
     * the id at -1.
     */
    private byte mapAction(Weapon weapon, byte action) {
        int seqId = -1;
        
        switch(action) {
            case 0:
                seqId = 0;
                break;
            case 1:
                seqId = 1;
                break;
            case 2:
                seqId = 12;
                break;
            case 3:
                if (weapon == null) {
                    return -1;
                }

                try {
                    switch (weapon.getType()) {
                        case 0:
                            seqId = 2;
                            break;
                        case 1:
                        case 2:
                            seqId = 3;
                            break;
                        case 3:
                            seqId = 5;
                            break;
                        case 4:
                            seqId = 9;
                            break;
                        case 5:
                            seqId = 10;
                            break;
                        case 6:
                            seqId = 4;
                            break;
                        case 7:
                            seqId = 7;
                            break;
                        case 8:
                            seqId = 6;
                            break;
                        case 9:
                            seqId = 11;
                    }
                } catch (Exception e) {
                    seqId = -1;
                }
                break;
            case 4:
                seqId = 8;
                break;
            case 5:
                seqId = 11;
        }
                         
        return findSequence(seqId);
    }
    
    /**
     * Searches by each sequence's first byte (its id) and returns the array position, not the id.
     * Returns -1 if no sequence matches.
     */
    public final byte findSequence(int targetId) {
        byte[] sequence;
        int count = sequences.length;
        
        for (int i = 0; i < count; i++) {
            if ((sequence = sequences[i])[0] == targetId) {
                return (byte)i;
            }
        }
        
        return -1;
    }
    
    /**
     * Reads the pair at frameIndex, then wraps to 2 once past the end. With an 8-byte sequence,
     * the pairs sit at 2, 4 and 6, and after reading 6 and 7 the position becomes 8, which resets
     * to 2.
     */
    public final void advanceFrame() {
        frame = sequence[frameIndex++];
        frameDelay2 = sequence[frameIndex++];
        
        if (frameIndex >= sequence.length) {
            frameIndex = 2;
        }
    }
    
    /**
     * Converts the byte position to a pair number, so position 6 gives 2.
     */
    public final int frameIndex() {
        return (frameIndex - 2) / 2;
    }
    
    /**
     * The hit frame is the second header byte of the current sequence.
     */
    public final byte getHitFrame() {
        return sequence[1];
    }    
 
    /**
     * lifetime counts down to -1 and stops there. While it is above 0, drawSprite shakes the
     * sprite.
     */
    public final void update() {
        if (!alive) {
            return;
        }
        elapsed++;
        if (lifetime >= 0) {
            lifetime--;
        }

        this.setPosition(x + this.offsetX, y + this.offsetY);
        drift += speed;
        
        // A phase of 0 freezes the animation. elapsed restarts at 0 after each step, so a pair
        // with delay 3 stays up for 3 ticks.
        if (phase != 0 && elapsed >= frameDelay + frameDelay2 - 1) {
                this.advanceFrame();
                // frameIndex is 2 right after advancing only when the sequence has just wrapped,
                // so each wrap counts one loop. A negative phase never counts down.
                if (animType == 0 && frameIndex == 2 && phase > 0) {
                    phase--;
                    if (phase <= 0) {
                        // Actions 8 and 2 return to the sequence set before the current one and
                        // set phase to -1. Action 2 also calls MoveTask.showDeath with stage.
                        if (this.action == 8) {
                            this.setSequence(this.width);
                            phase = -1;
                        } else if (this.action == 2) {
                            this.setSequence(this.width);
                            phase = -1;
                            MoveTask.showDeath(this.stage);
                        }
                        this.action = -1;
                        if (stopOnEnd) {
                            alive = false;
                        }
                    }
                }

                elapsed = 0;
        }
    }
        
    public final void drawSprite(Graphics graphics, int cameraX, int cameraY) {
        if (visible && alive) {
            int startX = x + cameraX;
            int startYBase = y + cameraY;

            // 受击时左右抖动
            if (lifetime > 0) {
                // The shake alternates -2 and +2 pixels on successive ticks.
                startX += (this.lifetime & 1) == 0 ? -2 : 2;
                GameUtils.nextRandom();
            }

            byte[] frameData = this.frames2[this.frame];
            int frameLen = frameData.length;
            int pos = 0;
            while (pos < frameLen) {
                byte indexHigh = frameData[pos++];
                byte indexLow = frameData[pos++];
                int offsetX_pos = frameData[pos++];
                byte offsetY_pos = frameData[pos++];
                // The two index bytes form a 16-bit part number. Its five movieData bytes are
                // srcX, srcY, width, height and a signed image index, so part 3 uses bytes 15 to
                // 19.
                int subIndex = (indexHigh & 0xFF) << 8 | indexLow & 0xFF;

                int srcX = unsigned(ImageCache.movieData[subIndex * 5 + 0]);
                int srcY = unsigned(ImageCache.movieData[subIndex * 5 + 1]);
                int clipW = unsigned(ImageCache.movieData[subIndex * 5 + 2]);
                int clipH = unsigned(ImageCache.movieData[subIndex * 5 + 3]);
                int imgIdx = ImageCache.movieData[subIndex * 5 + 4];

                boolean isRegularSprite = false;
                // Whether a part counts as regular is checked on the image index before the
                // palette offset is added.
                if (mode == 1 && ImageCache.isRegularSprite(imgIdx)) {
                    isRegularSprite = true;
                }

                if (paletteIndex > 0) {
                    // Each palette shifts the image index by 400, so palette 2 and image 7 give
                    // 807.
                    imgIdx += paletteIndex * 400;
                }

                Image image;
                switch (mode) {
                    case 1:
                        // 水平镜像
                        offsetX_pos = -offsetX_pos - clipW;
                        if (isRegularSprite) {
                            // Regular parts read from the slot 200 further on and mirror srcX
                            // inside that image. For example, an image 64 wide with srcX 8 and
                            // width 16 gives 40.
                            imgIdx += 200;
                        }

                        image = ImageCache.images[imgIdx];
                        if (image == null) {
                            // The record's four bytes are already consumed, so a missing image
                            // just skips this part.
                            continue;
                        }

                        if (isRegularSprite) {
                            srcX = image.getWidth() - srcX - clipW;
                        }
                        break;
                    default:
                        image = ImageCache.images[imgIdx];
                        if (image == null) {
                            continue;
                        }
                }

                int drawX = startX + offsetX_pos;
                int drawY = startYBase + offsetY_pos;
                // The clip is replaced, not intersected, and stays set to the last part's
                // rectangle when the method returns.
                graphics.setClip(drawX, drawY, clipW, clipH);
                // Shifting by the source corner puts the clipped source rectangle exactly at
                // drawX, drawY.
                graphics.drawImage(image, drawX - srcX, drawY - srcY, 0);
            }
        }
    }
    
    /**
     * Reads six-byte part records with 16-bit offsets. It has no mirroring, palette or shake. Each
     * part is intersected with the caller's clip, and the clip is restored after each part.
     */
    public final void paintFrameClipped(Graphics g, int offsetX, int offsetY) {
        if (visible && alive) {
            int startX = offsetX + this.x;
            int startYBase = offsetY + this.y;
            byte[] frameData = this.frames2[this.frame];
            int frameLen = frameData.length;
            int pos = 0;
            
            while (pos < frameLen) {
                int indexBase = frameData[pos++] & 255;
                int indexLow = frameData[pos++] & 255;
                
                int offsetXpos = GameUtils.readShort(frameData, pos);
                pos += 2;
                int offsetYpos = GameUtils.readShort(frameData, pos);
                pos += 2;
                int subIndex = (indexBase << 8 | indexLow);
                int srcX = unsigned(ImageCache.movieData[subIndex * 5]);
                int srcY = unsigned(ImageCache.movieData[subIndex * 5 + 1]);
                int clipW = unsigned(ImageCache.movieData[subIndex * 5 + 2]);
                int clipH = unsigned(ImageCache.movieData[subIndex * 5 + 3]);
                byte imgIdx = ImageCache.movieData[subIndex * 5 + 4];
                Image image;
                if ((image = ImageCache.images[imgIdx]) != null) {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    int x1 = startX + offsetXpos;
                    int y1 = startYBase + offsetYpos;
                    g.clipRect(x1, y1, clipW, clipH);
                    g.drawImage(image, x1 - srcX, y1 - srcY, 0);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }

        }
    }
    
    /**
     * Drops cached data for sprite names numbered 200 or more from both tables. Every key must
     * parse as an integer, or parseInt throws out of this method.
     */
    public static void trimCache() {
        Enumeration myEnum = cache.keys();
        
        while (myEnum.hasMoreElements()) {
            String key;
            if (Integer.parseInt((String)(key = (String)myEnum.nextElement())) >= 200) {
                cache.remove(key);
                sequenceCache.remove(key);
            }
        }
    }
    /**
     * Maps a byte to 0..255, so -1 becomes 255.
     */
    private static int unsigned(byte value) {
        return value < 0 ? value + 256 : value;
    }
    /**
     * The strict comparisons count touching edges as overlap. For example, a box at x 0 with width
     * 10 and one at x 10 intersect.
     */
    public static boolean intersects(int ax, int ay, int aw, int ah, int x2, int y2, int w2, int h2) {
        
        if (ax + aw < x2) {
            return false;
        }

        if (ax > w2 + x2) {
            return false;
        }

        if (ay + ah < y2) {
            return false;
        }

        if (ay > h2 + y2) {
            return false;
        }

        return true;
    }
        
}
