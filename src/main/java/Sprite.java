/*
 * Animates and draws one sprite: Sprite2 frames played through a byte sequence of frame numbers,
 * or, when built by createLabel, a text label with an optional icon and gauge. loadFrames builds
 * the frames, sequences, delay and per-frame offsets from a binary ".sp" descriptor plus a sheet
 * image or numbered frame images. Each update call adds 50 to elapsed and moves the sprite by a
 * rule chosen by animType, and drawSprite renders the result relative to a camera offset.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int width;
    public int height;
    public int frameIndex;
    public short x;
    public short y;
    public boolean visible;
    public int[] gauge;


    public byte offsetX;
    public byte offsetY;
    public Sprite2[] frames;
    public boolean alive;
    public byte[] sequence;
    /**
     * Same units as elapsed: the descriptor stores a byte that is multiplied by 50, so a stored 3
     * changes frames once elapsed reaches 150.
     */
    public short frameDelay;
    public byte[][] sequences;
    public boolean stopOnEnd;
    public byte animType;
    /**
     * While positive, drawSprite jitters the sprite by a random offset; update counts it down
     * while it is not negative, and -1 disables it.
     */
    public byte lifetime;
    public Sprite2 icon;


    /**
     * In the default update branch, 0 stops frame advancing, -1 loops forever, and a positive
     * value counts the full loops left for animType 0.
     */
    public int phase;

    public short speed;
    public short drift;
    private String text;
    private byte fontId;
    public int elapsed;

    public final void resetState() {
        this.frameIndex = 0;

        this.x = 0;
        this.y = 0;
        this.visible = true;
        this.animType = 0;

        this.phase = -1;
        this.alive = true;
        this.lifetime = -1;
    }

    private Sprite(String frameFile, String frameFile2, byte entryIndex) {
        this.resetState();

        this.loadFrames(frameFile, null, -2);
    }

    public Sprite(String mxfFile) {
        this(mxfFile, (String) null, (byte) -2);
    }

    /**
     * The array must hold at least one frame, because the size is taken from frame 0; frames play
     * in their array order.
     */
    public Sprite(Sprite2[] frames) {
        this.resetState();

        this.frames = frames;
        int count = this.frames.length;
        this.sequence = new byte[count];

        for (byte i = 0; i < count; i++) {
            this.sequence[i] = i;
        }

        this.width = this.frames[0].width;
        this.height = this.frames[0].height;
    }

    public Sprite(int width, int height) {
        this.resetState();

        this.width = width;
        this.height = height;
    }

    /**
     * Shares the frames, sequence and sequences arrays with other; animType, speed, lifetime, text
     * and gauge start from resetState or their defaults.
     */
    public Sprite(Sprite other) {
        this.resetState();

        this.frames = other.frames;
        this.sequence = other.sequence;
        this.frameIndex = other.frameIndex;
        this.x = other.x;
        this.y = other.y;
        this.drift = other.drift;
        this.visible = other.visible;
        this.width = other.width;
        this.height = other.height;
        this.frameDelay = other.frameDelay;
        this.sequences = other.sequences;
    }

    public final void setFrame(int index) {
        if (index < this.sequence.length) {
            this.frameIndex = (byte) index;
        }

    }

    public void advanceFrame() {
        ++this.frameIndex;

        if (this.frameIndex >= this.sequence.length) {
            this.frameIndex = 0;
        }

    }

    public final void setSequence(byte[] bytes) {
        this.sequence = bytes;
        this.frameIndex = 0;

        this.elapsed = 0;
    }

    public final void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /**
     * Reads "<frameFile2>.sp", or "<frames>.sp" when frameFile2 is null, as unsigned bytes in this
     * order: frame count, width, height, a piece index and a second byte per frame, an align mode,
     * a sequence count with delay and length-prefixed sequences, then dx, dy pairs. Any exception
     * stops loading and keeps the fields already set.
     */
    private final void loadFrames(String frames, String frameFile2, int isFlip) {
        try {
            if (frameFile2 == null) {
                frameFile2 = frames;
            }

            InputStream input = GameUtils.openResource(frameFile2 + ".sp");
            byte frameCount = (byte) input.read();
            this.width = input.read();
            this.height = input.read();

            this.frames = new Sprite2[frameCount];
            Sprite2[] pieces = new Sprite2[frameCount];

            Sprite2 sheet;
            try {
                // Cut the single sheet image into frames row by row.
                sheet = Sprite2.loadImageFlags(frames, isFlip);
                int columns = sheet.width / this.width;
                int rows = sheet.height / this.height;
                int index = 0;

                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < columns; ++col) {
                        pieces[index] = new Sprite2(sheet, col, row, this.width, this.height);
                        ++index;
                    }
                }
            } catch (Exception ex) {
                // No sheet: load each frame from its own numbered file.
                StringBuffer name;
                try {
                    for (int k1 = 0; k1 < frameCount; ++k1) {
                        (name = new StringBuffer(frames)).append('_');
                        // Pads to two digits, so frame 7 of "name" is "name_07" and frame 12 is
                        // "name_12".
                        if (k1 < 10) {
                            name.append('0');
                        }

                        name.append(k1);
                        if (isFlip == -2) {
                            pieces[k1] = Sprite2.loadImage(name.toString());
                        } else {
                            pieces[k1] = Sprite2.loadImageFlags(name.toString(), isFlip);
                        }
                    }
                } catch (Exception ex1) {
                }
            }

            for (int k = 0; k < frameCount; ++k) {
                // The piece index is read before the second byte, and several frames may share one
                // piece.
                this.frames[k] = new Sprite2(pieces[input.read()], input.read());
            }

            int k;
            if ((k = input.read()) > 0) {
                for (int k2 = 0; k2 < frameCount; ++k2) {
                    this.frames[k2].align(k, this.width, this.height);
                }
            }

            if ((k = input.read()) > 0) {
                this.sequences = new byte[k][];
                this.frameDelay = (short) (input.read() * 50);

                int len;
                for (int k3 = 0; k3 < k; ++k3) {
                    len = input.read();
                    this.sequences[k3] = new byte[len];

                    for (int j = 0; j < len; ++j) {
                        this.sequences[k3][j] = (byte) input.read();
                    }
                }
            }

            for (k = 0; k < frameCount; ++k) {
                byte dx = (byte) input.read();
                byte dy = (byte) input.read();
                // A 255 byte, or the -1 that read returns at end of stream, becomes -1 and ends
                // the offset list early, leaving the remaining frames untranslated.
                if (dx == -1 || dy == -1) {
                    break;
                }

                this.frames[k].translate(dx, dy);
            }

            input.close();
            if (this.sequences != null) {
                this.sequence = this.sequences[0];
            } else {
                this.sequence = new byte[frameCount];

                for (byte i = 0; i < frameCount; ++i) {
                    this.sequence[i] = i;
                }
            }

        } catch (Exception ex2) {
        }
    }

    public final void drawFrame(Graphics g, int i, int mx, int my, int anchor) {
        if (!this.visible) {
            return;
        }
        int drawX = this.x + mx;
        int drawY = this.y + my;

        this.frames[i].drawAligned(g, drawX, drawY, anchor);
    }

    public void drawSprite(Graphics g, int cameraX, int cameraY) {
        if (!this.visible) {
            return;
        }
        int drawX = this.x + cameraX;
        int drawY = this.y + cameraY;
        // animType 1 is never drawn; update only uses it as a timer.
        if (this.animType == 1) {
            return;
        }
        if (this.text != null) {
            if (this.fontId == -1) {
                g.setFont(GameUtils.font);
                // The system-font box is centered on drawX and sits above drawY; an icon takes 14
                // pixels in front of the text, and drawString treats anchor 0 as TOP | LEFT.
                int fw = this.width;
                if (this.icon != null) {
                    fw += 14;
                }
                MenuPanel.drawNinePatch(g, drawX - (fw >> 1) - MenuPanel.padX, drawY - this.height - MenuPanel.padY, fw + (MenuPanel.padX << 1), this.height + (MenuPanel.padY << 1), 0, 0x395959, 0x395959, 0, 5, false);
                g.setColor(0xFFFF00);
                int strX = drawX - (fw >> 1);
                if (this.icon != null) {
                    this.icon.draw(g, strX, drawY - this.height + 1);
                    strX += 14;
                }
                g.drawString(this.text, strX, drawY - this.height, 0);
            } else {
                GameUtils.drawText(g, this.text, drawX, drawY, this.fontId, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (this.gauge != null) {
                // gauge: [0] shown value, [1] target value, [2] maximum
                this.gauge[0] = BattleScreen.lerpInt(this.gauge[0], this.gauge[1], false);
                int gaugeWidth = 24;
                g.setColor(0x502800);
                g.fillRect(drawX - (gaugeWidth >> 1), drawY - this.drift, gaugeWidth, 2);
                if (this.gauge[2] == 0) {
                    return;
                }
                // With shown 5 and maximum 200, 24 * 5 / 200 is 0, so it is raised to 1 to keep a
                // non-zero value visible; a maximum of 0 returned earlier, which avoids dividing
                // by zero.
                int fillWidth = gaugeWidth * this.gauge[0] / this.gauge[2];
                if (this.gauge[0] > 0 && fillWidth == 0) {
                    fillWidth = 1;
                }

                g.setColor(0xFFBE33);
                g.fillRect(drawX - (gaugeWidth >> 1), drawY - this.drift, fillWidth, 2);
            }

            return;
        }
        if (this.lifetime > 0) {
            drawX += GameUtils.randomRange(-4, 5);
            drawY += GameUtils.randomRange(-1, 2);
        }

        // sequence holds frame numbers, so frameIndex 2 with sequence {0, 0, 1} draws frames[1].
        int frame = this.sequence[this.frameIndex];

        this.frames[frame].draw(g, drawX, drawY);
    }

    /**
     * Sizes the sprite to the text, using the system font when fontId is -1 and the bitmap font
     * otherwise. animType 6 gives it the hop-and-settle motion in update, with offsetX, stored as
     * a byte, as its horizontal step per call.
     */
    public static Sprite createLabel(String text, int offsetX, int speed, byte fontId) {
        int width = GameUtils.font.stringWidth(text);
        int height = GameUtils.fontHeight;
        if (fontId != -1) {
            width = GameUtils.stringWidth(fontId, text);
            height = GameUtils.glyphHeight(fontId);
        }

        Sprite label = new Sprite(width, height);

        label.fontId = fontId;
        label.text = text;
        label.offsetX = (byte) offsetX;
        label.speed = (short) speed;
        label.animType = 6;

        return label;
    }

    public void update() {
        if (!this.alive) {
            return;
        }
        this.elapsed += 50;
        if (this.lifetime >= 0) {
            --this.lifetime;
        }

        switch (this.animType) {
            // A timer: speed rises by one per call, and the sprite dies when it reaches 16, which
            // takes 16 calls when starting from 0.
            case 1:
            case 10:
                ++this.speed;
                if (this.speed >= 16) {
                    this.alive = false;
                    return;
                }
                break;
            // Unlike type 6, x does not move and only a landing that leaves speed at 0 settles it;
            // the gauge also eases toward its target here.
            case 5: {
                if (this.phase == -1) {
                    if (this.gauge != null) {
                        this.gauge[0] = BattleScreen.lerpInt(this.gauge[0], this.gauge[1], false);
                    }

                    // the label bounces on its drift as type 6 does, until its speed is spent
                    short allzero = 1;
                    this.drift += this.speed;
                    if (this.drift >= 0) {
                        this.drift = 0;
                        this.speed = (short) (-this.speed / 2);
                        if (this.speed != 0) {
                            allzero = 0;
                        }
                    } else {
                        ++this.speed;
                        allzero = 0;
                    }

                    if (allzero != 0) {
                        this.phase = 1;
                        this.elapsed = 0;
                    }
                } else if (this.elapsed >= 400) {
                    this.alive = false;
                    return;
                }
                break;
            }
            case 6: {
                if (this.phase == -1) {
                    this.setPosition(this.x + this.offsetX, this.y);
                    // Speed rising by one per call while drift is negative acts as gravity, and
                    // each landing halves and reverses speed. Speed -6 from drift 0 gives -6, -11,
                    // -15, -18, -20, -21, -21, -20, -18, -15, where speed hits 4 and the label
                    // settles at drift -15.
                    this.drift += this.speed;
                    if (this.drift >= 0) {
                        this.drift = 0;
                        this.speed = (short) (-this.speed / 2);
                        if (this.speed == 0) {
                            this.phase = 1;
                            this.elapsed = 0;
                        }
                    } else {
                        ++this.speed;
                        if (this.speed == 4) {
                            this.phase = 1;
                            this.elapsed = 0;
                            return;
                        }
                        return;
                    }
                } else if (this.elapsed >= 400) {
                    this.alive = false;
                    return;
                }
                break;
            }
            default:
                this.setPosition(this.x + this.offsetX, this.y + this.offsetY);
                this.drift += this.speed;
                // Frames advance only when phase is not 0 and elapsed has reached frameDelay, and
                // elapsed resets only on an advance.
                if (this.phase != 0 && this.elapsed >= this.frameDelay) {
                    this.advanceFrame();

                    // For animType 0 each wrap back to frame 0 spends one loop; with phase 2 the
                    // second wrap pins the last sequence entry and, if stopOnEnd is set, ends the
                    // sprite.
                    if (this.animType == 0 && this.frameIndex == 0) {
                        if (this.phase > 0) {
                            --this.phase;
                            if (this.phase <= 0) {
                                this.setFrame(this.sequence.length - 1);
                                if (this.stopOnEnd) {
                                    this.alive = false;
                                }
                            }
                        }
                    }
                    this.elapsed = 0;
                }
                break;
        }


    }
}
