/*
 * Runs the startup sequence as a state machine. State 0 shows up to five logos for two seconds
 * each, state 1 plays an animation counted in update calls, and state 2 ends it with nothing
 * drawn. loadImages must run first because it sets startTime when the first logo loads.
 * updateState moves between states, and drawSplash draws the current one. Each stage's images are
 * released when it ends.
 */
import javax.microedition.lcdui.Graphics;

public final class Splash {

	public static byte state = 0;
	public static long startTime;
	private static Sprite2[] logos = new Sprite2[5];
	private static Sprite2[] frames = new Sprite2[4];
	private static int frameCounter;
	private static Sprite2 gilImage;

	public static void loadImages() {
		for (int i = 0; i < 5; i++) {
			logos[i] = Sprite2.loadImage("logo" + i);
			if (i == 0) {
				// The clock starts once the first logo is loaded, so the later logo loads count
				// toward its two-second slot.
				startTime = System.currentTimeMillis();
				GameUtils.loadingFlag = false;
			}
			GameMIDlet.engine.refresh();
		}
		for (int j = 0; j < 4; j++) {
			frames[j] = Sprite2.loadImage("gilbu_" + j);
		}

		gilImage = Sprite2.loadImage("gil");
	}

	public static void updateState() {
		switch (state) {
			case 0:
				// After 10 seconds, five slots of 2000 ms, the logos are released; the animation
				// runs only if the gil image loaded, otherwise the sequence ends.
				if (System.currentTimeMillis() - startTime >= 10000) {
					logos = null;
					System.gc();
					if (gilImage != null) {
						state = 1;
						break;
					}
					state = 2;
				}
				break;
			case 1:
				frameCounter++;
				// The counter goes from 0 to 44 before the check passes, so the animation lasts 44
				// update calls.
				if (frameCounter > 43) {
					frameCounter = 0;
					frames = null;
					gilImage = null;
					System.gc();
					state = 2;
				}
				break;
			default:
				break;
		}
	}

	public static void drawSplash(Graphics g) {
		switch (state) {
			case 0:
				long elapsed = System.currentTimeMillis() - startTime;
				// Each logo owns a 2000 ms slot, so elapsed 4500 selects logo 2.
				int logoIndex = (int)(elapsed / 2000);
				if (logoIndex < 5) {
					// For example, if logo 2 is missing at elapsed 4500, startTime moves back 1500
					// so the next frame sees 6000 and shows logo 3.
					if (logos[logoIndex] == null) {
						// skip a missing logo by moving on to the next time slot
						startTime -= (logoIndex + 1) * 2000 - elapsed;
					} else {
						fillScreen(g, 0x000000);
						fillScreen(g, 0xFFFFFF);
						logos[logoIndex].drawAligned(g, GameUtils.displayWidth >> 1, GameUtils.displayHeight >> 1, 3);
					}
				}
				break;
			case 1:
				fillScreen(g, 0x62B04B);
				g.setClip(0, 0, GameUtils.displayWidth, GameUtils.displayHeight);
				int cx = GameUtils.displayWidth >> 1;
				// On displays 128 pixels wide or narrower the images are shifted 8 pixels right.
				if (GameUtils.displayWidth <= 128) {
					cx += 8;
				}
				// Counts 0 to 5 show only the background, 6 to 11 show colored blocks, 12 to 13
				// show frame 0, 14 shows frame 1, and from 15 the gil image is shown, with frame 2
				// on top at 19 to 20 and frame 3 at 21 to 22.
				if (frameCounter >= 6) {
					if (frameCounter < 8) {
						g.setColor(0x73BA55);
						g.fillRect(0, 0, GameUtils.displayWidth >> 1, GameUtils.displayHeight >> 1);
						g.setColor(0x88C76A);
						g.fillRect(GameUtils.displayWidth >> 1, GameUtils.displayHeight >> 1, GameUtils.displayWidth >> 1, GameUtils.displayHeight >> 1);
					} else if (frameCounter < 10) {
						g.setColor(0x95CE69);
						g.fillRect(80, 15, 80, 80);
						g.setColor(0x65B64D);
						g.fillRect(0, 96, 80, 80);
						g.setColor(0x73BA55);
						g.fillRect(81, 16, 80, 80);
					} else if (frameCounter < 12) {
						g.setColor(0x73BA55);
						g.fillRect(0, 0, 70, 70);
						g.setColor(0x73BA55);
						g.fillRect(71, 71, 70, 70);
						g.setColor(0x73BA55);
						g.fillRect(0, 142, 70, 70);
					} else if (frameCounter < 14) {
						if (frames[0] != null) {
							fillScreen(g, 0xFFFFFF);
							frames[0].drawAligned(g, cx, GameUtils.displayHeight >> 1, 3);
						}
					} else if (frameCounter < 15) {
						if (frames[1] != null) {
							fillScreen(g, 0xFFFFFF);
							frames[1].drawAligned(g, cx, GameUtils.displayHeight >> 1, 3);
						}
					} else {
						fillScreen(g, 0xFFFFFF);
						if (gilImage != null) {
							gilImage.drawAligned(g, cx, GameUtils.displayHeight >> 1, 3);
						}
						if (frameCounter >= 19) {
							if (frameCounter < 21) {
								if (frames[2] != null) {
									frames[2].drawAligned(g, cx, GameUtils.displayHeight >> 1, 3);
								}
							} else if (frameCounter < 23 && frames[3] != null) {
								frames[3].drawAligned(g, cx, GameUtils.displayHeight >> 1, 3);
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Covers the whole display in the given color.
	 */
	private static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, GameUtils.displayWidth, GameUtils.displayHeight);
	}

}
