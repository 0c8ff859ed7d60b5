/*
 * Runs every screen of the game and its play loop through static state that the screens share.
 * Each screen has an enter method that loads images and strings, a run method called once per
 * frame that draws through canvasGraphics and returns a next-screen code (or -1 to stay), and an
 * exit method that drops the references. Data is found first in an in-memory table built from
 * resource 500, then in a record store, then in the jar. During play, the levelData bytes drive
 * alternating scroll phases and enemy waves that fill nine Sprite slots, and the keys 1 to 9
 * strike cells of a 3 by 3 grid. Settings and the best score go to the record store "rn", and
 * scores go to a leaderboard through an HTTP request on a background thread, which
 * runLoadingScreen polls through requestDone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen implements Runnable {
	/**
	 * Shared by every random choice and seeded with the current time in the constructor.
	 */
	public static Random random = new Random();
	/**
	 * Target of every drawing method, so it must be assigned before any enter, run or draw method
	 * is called.
	 */
	public static Graphics canvasGraphics;
	public static int soundSetting, vibrationSetting;
	public static int score;
	public static int energy;
	public static int bonusKind;
	public static int bonusScore;
	public static int shield;
	public static int ammo;
	/**
	 * Zero-based round number: resources 26, 61 and 85 plus this index hold the current round's
	 * tracks, level script and objects, and screens show roundIndex + 1.
	 */
	public static short roundIndex;
	public static int shakeX, shakeY;
	public static String requestUrl;
	/**
	 * Written by the background thread in run and read by runLoadingScreen on the UI thread, which
	 * is why it is volatile.
	 */
	public static volatile boolean requestDone = false;
	public static byte[] responseBytes;
	public static String responseText;
	public static String statusText;
	/**
	 * Counts how many more times the round-one tip panel is shown; exitLevelIntro uses one up and
	 * loadSave restores it to 2 during the first launches.
	 */
	public static int tipsLeft = 2;
	public static int difficulty;
	public static int launchCount;
	public static int bestScore;
	public static int playerId;
	public static int timer;
	public static MultiTapInput nameInput;
	public static String playerName;
	public static String leaderboardBase;
	public static Image panelImage;
	public static int frame;
	public static int trackStart;
	public static int trackLength;
	public static byte[] trackIds;
	public static short[] trackX, trackY;
	public static int objectStart;
	public static int trackCount;
	public static byte[] objectIds;
	public static short[] objectX;
	/**
	 * Parallel to resourceIds: chunk i holds the bytes of the resource whose id is resourceIds[i],
	 * as filled by loadResourceTable.
	 */
	public static byte[][] resourceChunks;
	public static short[] resourceIds;
	public static String[] texts;
	public static byte[] levelData;
	/**
	 * One row per tile, holding source x, source y, width and height in tileSheet; loadPathTable
	 * fills it, and tracks and objects index it by id.
	 */
	public static int[][] pathTable;
	/**
	 * Nine sprite slots; a lane of 0 marks a free slot, lanes 1 to 6 are drawn behind the track
	 * objects and higher lanes in front of them.
	 */
	public static Sprite[] cells;
	/**
	 * cellHeight is the height of the play area, topOffset its top edge on screen, and rowY the
	 * baseline that drawTrackTiles stands objects on.
	 */
	public static int cellHeight, topOffset, rowY, gridBottom;
	public static Image bgImage, skyImage, overlayImage, tileSheet, spriteSheet;
	/**
	 * Nine explosion slots; a size of -1 marks a free slot and the stage runs from 0 to 2.
	 */
	public static int[] explosionX, explosionY, explosionSize, explosionStage;
	public static TextScroller pauseMenu;
	public static Image pauseImage;
	public static Image digitSheet;
	/**
	 * Layer offsets kept at or below zero and above minus the image width by scrollOffset.
	 */
	public static int bgScroll, skyScroll, overlayScroll;
	/**
	 * scrollSpeed ranges from 0 to 8; scrollAccel is 1 while speeding up, -1 while braking and 0
	 * when stopped; pauseTicks is the distance left in the current scroll phase.
	 */
	public static int scrollSpeed, scrollAccel, pauseTicks;
	/**
	 * Hit markers use -1 to mean nothing pending; hitFlash counts down the frames during which
	 * registerHit ignores further damage.
	 */
	public static int hitX, hitY, hitFxX, hitFxY, hitFlash;
	/**
	 * A sparkX of -255 marks the spark as inactive; sparkStep is its vertical move per frame.
	 */
	public static int sparkX, sparkY, sparkSrcX, sparkSrcY, sparkSrcW, sparkSrcH, sparkStep;
	public boolean showNumbers;
	public static int activeCount;
	public static int hudY;
	public static int spawnRemaining, spawnDelay;
	public static int spawnType, spawnLane, spawnKind, spawnValue;
	public static int levelBonus;
	public static Image heartImage;
	public static String titleText, subtitle;
	public static String lines[];
	public static DataInputStream dataReader;
	public static RecordStore recordStore;
	public static HttpConnection httpConn;
	/**
	 * Counts down once per finished wave in tickGame; reaching zero ends the round.
	 */
	public static byte wavesLeft;
	public static byte scrollDir;
	/**
	 * Read cursor into levelData; loadLevelData, tickGame and updateSpawns advance it, so they
	 * must consume the records in file order.
	 */
	public static int dataPos;
	public static byte bgVariant, tileVariant, sceneVariant;
	public static boolean menuOpen;
	public static boolean paused;
	public static boolean levelCleared;
	public static boolean victory;

	/**
	 * Pads the id to three digits, so 7 gives "/007.d", 42 gives "/042.d" and 500 gives "/500.d".
	 */
	private static String resourcePath(int id) {
		String prefix;
		if (id < 10) {
			prefix = "00";
		}
		else {
			prefix = id < 100 ? "0" : "";
		}
		return "/" + prefix + id + ".d";
	}

	/**
	 * Returns 0 while nameInput stays in state 100. Otherwise it stores the entered name, saves
	 * it and returns 1. A last key of -1 means no key was pressed, so nameInput only ticks.
	 */
	public final int runNameEntry() {
		// The state is forced back to 100 before each paint and key, so a state other than 100
		// after the key is handled signals that entry finished during this call.
		nameInput.state = 100;
		nameInput.paint(canvasGraphics);
		int inputChar = TerMidlet.pressedKey;
		if (inputChar == -1) {
			nameInput.onKeyRelease(0);
		}
		else {
			nameInput.handleKey(inputChar);
		}
		if (nameInput.state == 100) {
			return 0;
		}
		playerName = nameInput.input;
		saveProgress();
		return 1;
	}

	/**
	 * x = 66 is half of the 132-pixel width used throughout, so the text is centered on screen.
	 */
	public static void drawTextCentered(String text, int y) {
		if (text != null) {
			canvasGraphics.drawString(text, 66, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * A timer of -1 puts runDifficultyScreen into its input mode. The highlight frame is as wide
	 * as the first line plus 8 pixels and tall enough for two bold lines plus 8.
	 */
	public final boolean enterDifficultyScreen() {
		timer = -1;
		lines = new String[2];
		lines[0] = texts[25];
		int measuredFirst = TerMidlet.proportionalBoldFont.stringWidth(lines[0]);
		lines[1] = texts[26];
		measuredFirst += 8;
		difficulty = 0;
		skyImage = loadImage(108);
		overlayImage = createFrame(measuredFirst, TerMidlet.boldFont.getHeight() * 2 + 8);
		panelImage = loadImage(110); 
		return true;
	}

	public final void exitDifficultyScreen() {
		panelImage = null;
		overlayImage = null;
		skyImage = null;
		clearArray(lines);
		lines = null;
	}

	/**
	 * frame counts down from 120, as set by enterSplashScreen, and the panel image is replaced at
	 * frames 90, 60 and 30. Frames 31 to 60 draw the overlay and panel; the rest fill the screen
	 * with the current color and center the panel. Returns 1 once frame drops below zero.
	 */
	public final int runSplashScreen() {
		frame--;
		if (frame < 0) {
			return 1;
		}
		else if (frame == 30) {
			panelImage = loadImage(10);
		}
		else if (frame == 60) {
			panelImage = loadImage(84);
			TerMidlet.playMidi(164);
		}
		else if (frame == 90) {
			panelImage = loadImage(1);
		}
		int keyCode = TerMidlet.pressedKey;
		// For example, a key press at frame 75 sets frame to 75 - 15 + 1 = 61, so the next call
		// decrements it to 60 and loads that step's image at once; a press at frame 29 sets 1 and
		// the screen ends two calls later.
		if (keyCode == -4 || keyCode == Canvas.FIRE) {
			// skip to the start of the current 30-frame step
			frame = frame - frame % 30 + 1;
		}
		if (frame > 30 && frame < 61) {
			clearScreen();
			canvasGraphics.drawImage(overlayImage, 66, 92, Graphics.VCENTER | Graphics.HCENTER);
			canvasGraphics.drawImage(panelImage, 66, 0, Graphics.TOP | Graphics.HCENTER);
		}
		else {
			if (frame > 60) {
				canvasGraphics.setColor(16777215);
			}
			else {
				canvasGraphics.setColor(0);
			}
			drawGameOverImage();
		}
		return -1;
	}

	/**
	 * Returns false when either image cannot be loaded, so the caller can skip this screen.
	 */
	public final boolean enterFinaleScreen() {
		panelImage = loadImage(108);
		overlayImage = loadImage(57);
		frame = 0;
		if ((panelImage != null) && (overlayImage != null)) {
			TerMidlet.playMidi(171);
			return true;
		}
		return false;
	}

	/**
	 * The pending spawn waits until its delay reaches zero and until no slot already uses its
	 * lane, then goes into the first free slot. The next spawn record is decoded only after that,
	 * so a busy lane holds back the whole wave. Afterwards every occupied slot updates, whether or
	 * not a spawn happened.
	 */
	public final void updateSpawns() {
		if (spawnRemaining > 0) {
			if (spawnDelay > 0) {
				spawnDelay--;
			}
			else {
				if (isSpawnLaneFree(spawnLane)) {
					int i = 0;
					do {
						if (cells[i].lane == 0) {
							cells[i].setup(spawnType, spawnLane, spawnKind, spawnValue);
							break;
						}
					}
					while (++i < 9);
					spawnRemaining--;
					if (spawnRemaining > 0) {
						// Same record layout as decoded in tickGame: the delay and type come from
						// the first byte, the lane and kind from the second, and a value byte
						// follows only for pickup types.
						spawnDelay = (levelData[dataPos] & 0xf) * 2;
						if (spawnDelay == 0) {
							spawnDelay = 1;
						}
						spawnType = (levelData[dataPos] & 0xf0) >> 4;
						spawnLane = levelData[dataPos + 1] & 0xf;
						spawnKind = (levelData[dataPos + 1] & 0xf0) >> 4;
						dataPos += 2;
						if (Sprite.isPickup(spawnType)) {
							spawnValue = levelData[dataPos];
							dataPos++;
						}
						else {
							spawnValue = 10;
						}
					}
				}
			}
		}
		int i = 0;
		do {
			if (cells[i].lane != 0) {
				cells[i].update();
			}
		}
		while (++i < 9);
		// Victory is flagged only when no enemies remain and wavesLeft is exactly 2.
		if ((activeCount == 0) && (wavesLeft == 2)) {
			TerMidlet.vibrate();
			victory = true;
		}
	}

	public final void loadSceneImages() {
		// The variants come from the level header read in loadLevelData, so that must run first.
		bgImage = loadImage(4 + bgVariant); 
		skyImage = loadImage(100 + tileVariant);
		overlayImage = loadImage(51 + tileVariant);
		bgScroll = skyScroll = overlayScroll = 0;
	}

	/**
	 * Each explosion plays three frames, rising 6 pixels per frame, then frees its slot by setting
	 * its size to -1.
	 */
	public final void drawExplosions() {
		int i = 0;
		do {
			if (explosionSize[i] != -1) {
				int srcX = 0;
				int srcY = 0;
				int srcW = 0;
				int srcH = 35;
				int ox = 0;
				int oy = 0;
				// The frames narrow from 36 to 32 to 22 pixels and shift right by half the loss, 2
				// and then 7 pixels, so the explosion stays centered over its start x.
				switch (explosionStage[i]) {
					case 0: {
						srcW = 36;
						srcX = 0;
						srcY = 48;
						ox = explosionX[i];
						break;
					}
					case 1: {
						srcW = 32;
						srcX = 36;
						srcY = 48;
						ox = explosionX[i] + 2;
						break;
					}
					case 2: {
						srcW = 22;
						srcX = 68;
						srcY = 48;
						ox = explosionX[i] + 7;
						break;
					}
				}
				oy = explosionY[i];
				HighScores.drawClippedImage(canvasGraphics, spriteSheet, ox, oy + topOffset, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH);

				explosionY[i] -= 6;
				explosionStage[i]++;
				if (explosionStage[i] > 2) {
					explosionSize[i] = -1;
				}
			}
		}
		while (++i < 9);
	}

	/**
	 * timer is set to 30 here; runFrame later counts it down at the end of a round.
	 */
	public final boolean enterLevelIntro() {
		heartImage = loadImage(60);
		digitSheet = loadImage(105);
		timer = 30;
		// The tip panel is sized to the wider of the two tip lines plus 8 pixels.
		if (roundIndex == 0 && tipsLeft > 0) {
			lines = new String[2];
			lines[0] = texts[36];
			lines[1] = texts[37];
			int measuredFirst = TerMidlet.boldFont.stringWidth(lines[0]);
			if (measuredFirst < TerMidlet.boldFont.stringWidth(lines[1])) {
				measuredFirst = TerMidlet.boldFont.stringWidth(lines[1]);
			}
			measuredFirst += 8;
			panelImage = createFrame(measuredFirst, TerMidlet.boldFont.getHeight() * 2 + 8);
		}
		frame = 0;
		return true;
	}

	public final void exitLevelIntro() {
		panelImage = null;
		heartImage = null;
		lines = null;
		// Uses up one tip, so the tip shows on the first round of at most two level starts after
		// tipsLeft is reset.
		if (tipsLeft > 0) {
			tipsLeft--;
		}
		System.gc();
	}

	/**
	 * Keeps the offset between minus the image width and zero for drawTiled. Scrolling right to
	 * left with width 64, offset -60 and speed 8 gives -68, which resets to 0; scrolling left to
	 * right, -4 plus 8 gives 4, which wraps to 4 - 64 = -60. Any other scrollDir leaves the offset
	 * unchanged.
	 */
	public final int scrollOffset(Image background, int offset, int speed) {
		switch (scrollDir) {
			case 0: { // Right to Left
				offset -= speed;
				if (offset <= -background.getWidth()) {
					offset = 0;
				}
				break;
			}
			case 1: { // Left to Right
				offset += speed;
				if (offset >= 0) {
					offset -= background.getWidth();
				}
				break;
			}
		}
		return offset;
	}

	/**
	 * The three layers are stacked a third of cellHeight apart from topOffset. Track tiles and
	 * enemies in lanes 1 to 6 come next, then the track objects, then front enemies, so the later
	 * items cover the earlier ones.
	 */
	public final void drawScene() {
		resetClip();
		int top = topOffset;
		drawTiled(bgImage, bgScroll, top);
		top += cellHeight / 3;
		drawTiled(skyImage, skyScroll, top);
		top += cellHeight / 3;
		drawTiled(overlayImage, overlayScroll, top);
		drawTrackTiles();
		drawEnemies();
		top += overlayImage.getHeight();
		drawTrackObjects();
		drawFrontEnemies();
		resetClip();
	}

	public final void drawTiled(Image image, int offset, int y) {
		// Starting at an offset at or below zero means the first copy covers the left edge; copies
		// are drawn until x reaches 132, and a null image draws nothing.
		for (int i = offset; (i < 132) && (image != null); i += image.getWidth()) {
			drawAt(image, i, y);
		}
	}

	public final void drawEnemies() {
		int i = 0;
		do {
			int lane = cells[i].lane;
			if (lane > 0 && lane < 7) {
				cells[i].draw(canvasGraphics);
			}
		}
		while (++i < 9);
	}

	/**
	 * Text is drawn only when the millisecond clock modulo 1000 is above 300, so it shows for
	 * about 700 ms of each second.
	 */
	public final void drawBlinkPrompt() {
		clearScreen();
		canvasGraphics.setColor(10526964);
		canvasGraphics.setFont(TerMidlet.boldFont);
		if (System.currentTimeMillis() % 1000L > 300L) {
			canvasGraphics.drawString(texts[73], 66, 76, Graphics.BOTTOM | Graphics.HCENTER);
			canvasGraphics.drawString(texts[74], 66, 80, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final boolean enterSendScoreDialog() {
		// The title and subtitle share texts[27]; the four body lines are texts[28] to texts[31].
		titleText = subtitle = texts[27];
		lines = new String[4];
		int i = 0;
		do {
			lines[i] = texts[28 + i];
		} while (++i < 4);
		panelImage = loadImage(110);
		return true;
	}

	/**
	 * Maps a menu action to a next-screen code, or to -1 to stay in the menu. Actions 19 to 22
	 * store a setting and save it, then swap which of two paired entries is hidden. If the current
	 * history slot points at the entry that has just been hidden, it moves to the visible sibling
	 * before goUp; for example, action 19 hides 15, shows 14, and turns a history value of 15 into
	 * 14.
	 */
	public final int dispatchAction(TextWheel board, int what) {
		switch (what) {
			case 3:
			case 18: {
				return 21;
			}
			case 1: { // NEW GAME
				// A new game starts with full energy, 180, the value that drawHud and
				// enterResultScreen scale against.
				score = 0;
				roundIndex = 0;
				energy = 180;
				ammo = 2;
				shield = 0;
				return 15;
			}
			case 6: {
				return 2;
			}
			case 7:
			case 8: {
				// Actions 7 and 8 both load the best score into score; action 7 then chooses 26 or
				// 27 by whether that score is above zero.
				score = bestScore;
				if (what == 7) {
					if (score > 0) {
						return 26;
					}
					return 27;
				}
				return 5;
			}
			case 9: {
				TerMidlet.playMidi(172);
				return 13;
			}
			case 10: {
				board.goUp();
				return -1;
			}
			case 13: {
				return 7;
			}
			case 12: {
				return 6;
			}
			case 11: {
				return 5;
			}
			case 19: {
				soundSetting = 0;
				saveProgress();
				board.setHidden(14, false);
				board.setHidden(15, true);
				if (board.history[TextWheel.historyLength] == 15) {
					board.history[TextWheel.historyLength]--;
				}
				board.goUp();
				return -1;
			}
			case 20: {
				soundSetting = 1;
				saveProgress();
				board.setHidden(15, false);
				board.setHidden(14, true);
				if (board.history[TextWheel.historyLength] == 14) {
					board.history[TextWheel.historyLength]++;
				}
				TerMidlet.stopMidi(-1);
				board.goUp();
				return -1;
			}
			case 21: {
				vibrationSetting = 0;
				saveProgress();
				board.setHidden(16, false);
				board.setHidden(17, true);
				if (board.history[TextWheel.historyLength] == 17) {
					board.history[TextWheel.historyLength]--;
				}
				TerMidlet.vibrate();
				board.goUp();
				return -1;
			}
			case 22: {
				vibrationSetting = 1;
				saveProgress();
				board.setHidden(17, false);
				board.setHidden(16, true);
				if (board.history[TextWheel.historyLength] == 16) {
					board.history[TextWheel.historyLength]++;
				}
				board.goUp();
				return -1;
			}
		}
		return -1;
	}

	public static void drawCursor(int x, int y, boolean selected) {
		int srcX, srcY, srcW, srcH;
		if (selected) {
			srcW = 20;
			srcH = 20;
			srcX = 32;
			srcY = 6;
		}
		else {
			srcW = 11;
			srcH = 11;
			srcX = 52;
			srcY = 7;
		}
		// Subtracting half the size centers the sprite piece on (x, y); the selected 20-pixel
		// cursor moves 10 pixels up and left.
		x -= srcW >> 1;
		y -= srcH >> 1;
		HighScores.drawClippedImage(canvasGraphics, spriteSheet, x, y, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH);
	}

	/**
	 * The free height is what remains of the 156-pixel screen after the top strip, one font line,
	 * the bottom strip, the icon strip and the text lines. The logo is drawn only if it fits, and
	 * the rest is split into lines.length + 3 gaps between lines.
	 */
	public final int runBonusScreen() {
		int w = 132;
		int h = 156;
		drawDialogFrame(subtitle, titleText);
		int y = panelImage.getHeight() + 2;
		timer++;
		int availHeight = h - y - canvasGraphics.getFont().getHeight() - panelImage.getHeight() - overlayImage.getHeight();
		availHeight -= (lines.length * TerMidlet.proportionalBoldFont.getHeight());
		if (availHeight > 0) {
			Image logo = loadImage(84);
			if (availHeight > logo.getHeight()) {
				canvasGraphics.drawImage(logo, w / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += (logo.getHeight());
				availHeight -= (logo.getHeight());
			}
		}
		canvasGraphics.setColor(16777215);
		canvasGraphics.setFont(TerMidlet.proportionalBoldFont);
		canvasGraphics.drawString(lines[0], w / 2, y, Graphics.TOP | Graphics.HCENTER);
		int v = availHeight / (lines.length + 3);
		for (int i = 1; i < lines.length; i++) {
			y += (canvasGraphics.getFont().getHeight() + v);
			if (i == lines.length - 1) {
				canvasGraphics.setClip(w / 2 - 15, y, 30, 100);
				// blink the reward icon for the first frames
				if ((timer % 5) < 4 || timer > 25) {
					drawAt(overlayImage, w / 2 - 15 - 30 * bonusKind, y);
				}
				resetClip();
				y += (overlayImage.getHeight());
				canvasGraphics.setFont(TerMidlet.proportionalBoldFont);
				canvasGraphics.setColor(16711680);
				if (v > 0) {
					y += (v);
				}
			}
			else {
				canvasGraphics.setFont(TerMidlet.boldFont);
				canvasGraphics.setColor(16777215); 
			}
			canvasGraphics.drawString(lines[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
			if (i == lines.length - 1) {
				canvasGraphics.setFont(TerMidlet.proportionalFont);
			}
		}
		int keyCode = TerMidlet.pressedKey;
		if (keyCode == -4 || keyCode == Canvas.FIRE) {
			// Confirming moves to the next round here, because runResultScreen does not advance
			// roundIndex for reward rounds.
			roundIndex++;
			return 17;
		}
		return -1;
	}

	public final int runGameOverScreen() {
		clearScreen();
		// When the two images together are shorter than 132 pixels, the overlay is centered lower;
		// otherwise it is anchored to the bottom edge.
		if ((panelImage.getHeight() + overlayImage.getHeight()) < 132) { 
			canvasGraphics.drawImage(overlayImage, 78, 91, Graphics.VCENTER | Graphics.HCENTER);
		}
		else {
			canvasGraphics.drawImage(overlayImage, 66, 156, Graphics.BOTTOM | Graphics.HCENTER);
		}
		canvasGraphics.drawImage(panelImage, 66, 0, Graphics.TOP | Graphics.HCENTER);
		int key = TerMidlet.pressedKey;
		if (key == -4 || key == Canvas.FIRE) {
			return 12;
		}
		else {
			return -1;
		}
	}

	/**
	 * Expects an unsigned byte count of resource ids, an unsigned byte count of blobs, one short
	 * size per id, and then the blobs in id order. Ids whose size is zero or negative are not
	 * stored; for example, sizes 10, 0 and 5 store ids 0 and 2 with 10 and 5 bytes. Any read or
	 * indexing error returns false.
	 */
	public static boolean loadResourceTable(byte[] bytes) {
		try {
			if (bytes == null) {
				dataReader = new DataInputStream(TerMidlet.instance.getClass().getResourceAsStream(resourcePath(500)));
			}
			else {
				openReader(bytes);
			}
			int resCount = 0xff & dataReader.readByte(); // number of resource ids
			int blobCount = 0xff & dataReader.readByte(); // number of stored blobs
			resourceChunks = new byte[blobCount][];
			resourceIds = new short[blobCount];
			short size = 0;
			for (short id = 0; id < resCount; id++) {
				short blobSize = dataReader.readShort();
				if (blobSize > 0) {
					resourceIds[size] = id;
					resourceChunks[size] = new byte[blobSize];
					size++;
				}
			}
			for (int i = 0; i < blobCount; i++) {
				dataReader.readFully(resourceChunks[i], 0, resourceChunks[i].length);
			}
			dataReader.close();
			dataReader = null;
			return true;
		}
		catch (Exception resError) {
		}
		return false;
	}

	public final String urlEncode(String name) {
		DataOutputStream ds = null;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		ds = new DataOutputStream(bs);
		try {
			ds.writeUTF(name);
		}
		catch (Exception writeUtfError) {
		}
		byte[] bytes = bs.toByteArray();
		StringBuffer sb = new StringBuffer();
		// skip the two length bytes written by writeUTF
		for (int i = 2; i < bytes.length; i++) {
			sb.append('%');
			// Each byte becomes %xx in lowercase hex, with a leading zero for values below 16: "A"
			// gives "%41", a newline gives "%0a", and the negative byte 0xC3 is masked to "%c3".
			sb.append((bytes[i] < 16 && bytes[i] >= 0 ? "0" : "") + Integer.toHexString(0xff & bytes[i]));
		}
		return sb.toString();
	}

	public final boolean isPauseMenuOpen() {
		// The menu counts as open when bit 0x10 of its flags is set.
		if (pauseMenu != null && (pauseMenu.flags & 0x10) == 16) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 while scrolling, 1 while a wave is being fought and 2 when the last wave ends.
	 * Speed grows by 1 per frame up to 8, braking lowers it by 1 per frame, and reaching zero
	 * reads the next wave record: the byte at dataPos is its scroll distance and the next byte is
	 * its enemy count.
	 */
	public final int tickGame(int keyCode) {
		if (scrollAccel > 0) {
			scrollSpeed += scrollAccel;
			if (scrollSpeed >= 8) {
				scrollSpeed = 8;
			}
		}
		if (scrollAccel < 0) {
			// Overshooting the phase distance stops scrolling at once; speed and acceleration are
			// both zeroed, so the stop branch below runs in the same frame.
			if (pauseTicks <= 0) {
				scrollAccel = 0;
				scrollSpeed = 0;
			}
			scrollSpeed += scrollAccel;
			if (scrollSpeed <= 0) {
				scrollAccel = 0;
				scrollSpeed = 0;
				spawnRemaining = levelData[dataPos + 1];
				activeCount = spawnRemaining;
				dataPos += 2;
				if (spawnRemaining > 0) {
					// A spawn record is two bytes, plus an optional third. Byte 0 holds the delay
					// in its low nibble (doubled into frames) and the type in its high nibble.
					// Byte 1 holds the lane in its low nibble and the kind in its high nibble.
					// For example, 0x35 then 0x21 gives delay 10, type 3, lane 1 and kind 2. A
					// zero delay becomes 1 so the countdown in updateSpawns still runs once.
					spawnDelay = (levelData[dataPos] & 0xf) * 2;
					if (spawnDelay == 0) {
						spawnDelay = 1;
					}
					spawnType = (levelData[dataPos] & 0xf0) >> 4;
					spawnLane = levelData[dataPos + 1] & 0xf;
					spawnKind = (levelData[dataPos + 1] & 0xf0) >> 4;
					dataPos += 2;
					// Only pickup types carry an explicit value byte. Every other type gets 10,
					// and the read position advances by 2 or 3 bytes to match.
					if (Sprite.isPickup(spawnType)) {
						spawnValue = levelData[dataPos];
						dataPos++;
					}
					else {
						spawnValue = 10;
					}
				}
			}
		}
		if (scrollSpeed == 0) {
			updateSpawns();
			// A finished wave either ends the round or loads the next scroll distance from the
			// byte now at dataPos and starts accelerating.
			if (activeCount == 0) {
				wavesLeft--;
				if (wavesLeft == 0) {
					return 2;
				}
				pauseTicks = scaleCoord(levelData[dataPos]);
				scrollAccel = 1;
				return 0;
			}
			int targetCell = -1;
			// Keys '1' to '9' target grid cells 0 to 8; '*' spends one ammo to clear every enemy
			// through clearEnemies.
			if (keyCode >= '1' && keyCode <= '9') {
				targetCell = keyCode - '1';
			}
			else if (keyCode == '*' && ammo > 0) {
				TerMidlet.playMidi(168);
				ammo--;
				clearEnemies(true);
			}
			if (targetCell >= 0) {
				TerMidlet.playMidi(167);
				int i = 0;
				do {
					if (cells[i].lane != 0 && cells[i].isInCell(targetCell)) {
						// Damage rises with the round: 1 for rounds 0 to 5, 2 for rounds 6 to 11,
						// and 3 from round 12 on.
						cells[i].takeHit(1 + roundIndex / 6);
						setHitFx(cells[i].x, cells[i].y, cells[i].width, cells[i].height);
						TerMidlet.vibrate(); // vibrate when attack success
						break;
					}
				}
				while (++i < 9);
				// a miss costs points
				if (i == 9 && bonusScore > 9) {
					bonusScore -= 10;
				}
			}
			return 1;
		}
		else {
			// Braking begins once less distance remains than triangularSum(speed); at speed 8 that
			// is 36 pixels.
			pauseTicks -= scrollSpeed;
			if (pauseTicks < triangularSum(scrollSpeed) && scrollAccel > 0) {
				scrollAccel = -1;
			}
			return 0; 
		}
	}

	/**
	 * Draws one pixel right and one down from drawTextCentered's position; callers draw this first
	 * in a darker color and then the centered text over it.
	 */
	public static void drawTextShadow(String text, int y) { // draw with shadow offset
		if (text != null) {
			canvasGraphics.drawString(text, 67, y + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final boolean enterResultScreen() {
		panelImage = loadImage(110);
		subtitle = texts[61];
		lines = new String[4];
		int i = 0;
		do {
			lines[i] = texts[62 + i];
		}
		while (++i < 4);
		// The last round (roundIndex 14) and a lost round replace the fourth line with texts[66].
		if ((roundIndex + 1 == 15) || energy <= 0) {
			lines[3] = texts[66];
		}
		if (energy > 0) {
			TerMidlet.playMidi(166);
			titleText = texts[67];
		}
		else {
			titleText = texts[68];
		}
		lines[0] = lines[0] + " " + (roundIndex + 1);
		// Remaining energy becomes a bonus of 10000 (difficulty 0) or 15000 (difficulty 1) at full
		// energy. For example, energy 90 gives 5000 or 7500, and energy at or below zero gives 0.
		levelBonus = (energy > 0 ? energy : 0) * (difficulty == 0 ? 10000 : 15000) / 180;
		score += (levelBonus + bonusScore);
		return true;
	}

	private static void fetchLeaderboard() throws Exception {
		// Opens the URL built by submitScore; any connection or read failure is thrown to run,
		// which records an empty response.
		httpConn = (HttpConnection)Connector.open(requestUrl);
		httpConn.setRequestMethod("GET");
		httpConn.setRequestProperty("Cache-Control", "no-transform");
		dataReader = httpConn.openDataInputStream();
		// The body is read only when the server reports a positive length. Otherwise responseBytes
		// is null.
		int len = (int)httpConn.getLength();
		responseBytes = null;
		if (len > 0) {
			responseBytes = new byte[len];
			dataReader.readFully(responseBytes, 0, responseBytes.length);
		}
		dataReader.close();
		dataReader = null;
		httpConn.close();
		httpConn = null;
	}

	/**
	 * Style 1 moves up 4 pixels per frame and styles 2 and 3 move down; any other style keeps the
	 * previous source rectangle and step. The piece is centered on (x, y).
	 */
	public static void setSparkStyle(int style, int x, int y) {
		switch (style) {
			case 1: {
				sparkStep = -4;
				sparkSrcX = 32;
				sparkSrcY = 26;
				sparkSrcW = 21;
				sparkSrcH = 6;
				break;
			}
			case 2: {
				sparkStep = 4;
				sparkSrcX = 84;
				sparkSrcY = 32;
				sparkSrcW = 6;
				sparkSrcH = 16;
				break;
			}
			case 3: {
				sparkStep = 4;
				sparkSrcX = 78;
				sparkSrcY = 32;
				sparkSrcW = 6;
				sparkSrcH = 16;
				break;
			}
		}
		sparkX = x - (sparkSrcW >> 1);
		sparkY = y - (sparkSrcH >> 1);
	}

	private static void openReader(byte[] data) {
		dataReader = new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * The order matters: loadLevelData sets the variants that loadSceneImages and loadPathTable
	 * use, cellHeight must exist before loadTracks scales track y values, and loadPathTable must
	 * precede loadTracks, which reads tile widths. For example, a 40-pixel background gives
	 * cellHeight 120, topOffset 10, rowY 80 and gridBottom 83.
	 */
	public final boolean initLevel() {
		bonusScore = 0;
		responseBytes = null;
		menuOpen = false;
		paused = false;
		levelCleared = false;
		victory = false;
		sparkX = -255;
		shakeX = shakeY = 0;
		hitFlash = 0;
		loadLevelData();
		loadSceneImages();
		cellHeight = bgImage.getHeight() * 3;
		if (cellHeight > 156) {
			cellHeight = 156;
		}
		// Centers the play area in the 140 rows above the HUD, which starts at hudY = 140.
		topOffset = (140 - cellHeight) / 2;
		if (topOffset < 0) {
			topOffset = 0;
		}
		rowY = (cellHeight / 3) * 2;
		cells = new Sprite[9];
		int i = 0;
		do {
			cells[i] = new Sprite();
		}
		while (++i < 9);
		loadPathTable();
		loadTracks();
		gridBottom = (cellHeight / 3) * 2 + 2 * cellHeight / 65;
		spriteSheet = loadImage(0);
		hitY = hitX = -1;
		hitFxY = -1;
		hitFxX = -1;
		hudY = 140;
		explosionX = new int[9];
		explosionY = new int[9];
		explosionSize = new int[9];
		explosionStage = new int[9];
		i = 0;
		do {
			explosionSize[i] = -1;
		}
		while (++i < 9);
		TerMidlet.playMidi(165); // play music when entering level
		return true;
	}

	/**
	 * Drops every per-round reference so the next initLevel can reload a different round.
	 */
	public final void releaseLevel() {
		panelImage = null;
		explosionX = explosionY = explosionSize = explosionStage = null;
		pauseMenu = null;
		pauseImage = null;
		digitSheet = null;
		spriteSheet = null;
		Sprite.release();
		levelData = null;
		tileSheet = null;
		clearArray(pathTable);
		pathTable = null;
		bgImage = skyImage = overlayImage = null;
		trackIds = null;
		trackX = trackY = null;
		objectIds = null;
		objectX = null;
		clearArray(cells);
		cells = null;
		System.gc();
	}

	public final boolean enterNameEntry() {
		String entries[] = new String[3];
		int i = 0;
		do { 
			entries[i] = texts[32 + i];
		}
		while (++i < 3);
		// Prefills the editor with the last saved name, or with an empty string when none has been
		// set.
		nameInput = new MultiTapInput(texts[35], entries, ((playerName == null) ? "" : playerName));
		panelImage = loadImage(110);
		return true;
	}

	/**
	 * Polls the background request each frame. A reply starting with a digit is parsed as
	 * leaderboard entries and returns 3; any other reply, or none, becomes statusText and returns
	 * 25. Key -12 abandons waiting and returns 1.
	 */
	public final int runLoadingScreen() {
		drawBlinkPrompt();
		int keyCode = TerMidlet.pressedKey;
		if (requestDone) {
			requestUrl = null;
			responseText = null;
			if (responseBytes != null) {
				responseText = readResponseText();
			}
			// a reply starting with a digit carries the ranking data
			if (responseText != null && responseText.charAt(0) >= '0' && responseText.charAt(0) <= '9') {
				TerMidlet.scoreScreen = new HighScores(1);
				TerMidlet.scoreScreen.parseEntries(responseText);
				responseText = null;
				return 3;
			}
			else {
				if (responseText != null) {
					statusText = responseText;
				}
				else {
					statusText = texts[15];
				}
				responseText = null;
				return 25;
			}
		}
		if (keyCode == -12) {
			requestUrl = null;
			return 1;
		}
		return -1;
	}

	/**
	 * The table starts with a count byte followed by four bytes per tile. Source x and y are read
	 * as unsigned, so 0xC8 becomes -56 + 256 = 200, while width and height stay signed.
	 */
	public final void loadPathTable() {
		tileSheet = loadImage(46 + sceneVariant);
		byte bytes[] = loadResourceBytes(41 + sceneVariant);
		pathTable = new int[bytes[0]][];
		int offset = 1;
		for (int i = 0; i < bytes[0]; i++) {
			pathTable[i] = new int[4];
			pathTable[i][0] = bytes[offset];
			if (pathTable[i][0] < 0) {
				pathTable[i][0] += 256;
			}
			pathTable[i][1] = bytes[offset + 1];
			if (pathTable[i][1] < 0) {
				pathTable[i][1] += 256;
			}
			pathTable[i][2] = bytes[offset + 2];
			pathTable[i][3] = bytes[offset + 3];
			offset += 4;
		}
	}

	/**
	 * Scales by 132/87 with truncation: 87 gives 132 and 50 gives 75.
	 */
	public static short scaleCoord(short val) {
		return (short)(val * 132 / 87);
	}

	/**
	 * Resource 11 holds a short count followed by that many UTF strings; any read error returns
	 * false, which makes the constructor route to screen 14.
	 */
	public static boolean loadTexts() {
		try {
			openReader(loadResourceBytes(11));
			texts = new String[dataReader.readShort()];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = dataReader.readUTF();
			}
			return true;
		}
		catch (Exception resError) {
		}
		return false;
	}

	/**
	 * Cells are 44 pixels wide and a third of cellHeight tall, in row-major order; cell 4 sits at
	 * x 44 in the middle row and is labeled "5", the key that strikes it. Only occupied cells are
	 * marked, and showNumbers flips on every call, so the labels show on alternate frames.
	 */
	public final void drawNumberHints() {
		int textWidth = canvasGraphics.getFont().charWidth('9') + 1;
		int gridCell = 0;
		do {
			int i = 0;
			do {
				if (cells[i].lane != 0 && cells[i].isInCell(gridCell)) {
					int sx = gridCell % 3 * 44;
					int sy = gridCell / 3 * (cellHeight / 3) + topOffset;
					if (showNumbers) {
						String label = "" + (gridCell + 1);
						resetClip();
						canvasGraphics.setColor(16777215);
						canvasGraphics.drawRect(sx, sy, 44, cellHeight / 3);
						canvasGraphics.fillRect(sx, sy, textWidth, 15);
						canvasGraphics.setColor(0);
						canvasGraphics.drawString(label, sx + 1, sy + 1, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
			}
			while (++i < 9);
			if (++gridCell >= 9) {
				showNumbers = !showNumbers;
				return;
			}
		}
		while (true);
	}

	public final boolean enterEndScreen() {
		// A new best score is saved before the rank is looked up.
		if (score > bestScore) { // new high score
			bestScore = score;
			saveProgress();
		}
		int rank = -1;
		// The first three places get dedicated suffixes; lower ranks show rank + 1 followed by
		// texts[23].
		if ((rank = HighScores.findRank(score)) >= 0) {
			subtitle = titleText = (rank == 0 ? texts[16] : texts[17]);
			lines = new String[3];
			lines[0] = texts[18];
			if (rank == 0) {
				lines[0] = lines[0] + texts[19];
				lines[1] = texts[20];
			} else {
				if (rank == 1) {
					lines[0] = lines[0] + texts[21];
				} else if (rank == 2) {
					lines[0] = lines[0] + texts[22];
				} else {
					lines[0] = lines[0] + "" + (rank + 1) + texts[23];
				}
				lines[1] = texts[24];
			}
			lines[2] = "" + score + "!!!";
		}
		panelImage = loadImage(110);
		return true;
	}

	/**
	 * Nulls each entry so the elements can be collected; a null array is ignored.
	 */
	public static void clearArray(Object[] array) {
		int index = 0;
		while (array != null && index < array.length) {
			array[index] = null;
			index++;
		}
	}

	/**
	 * Runs on the thread started by submitScore. requestDone is set after a failure as well as
	 * after success, so runLoadingScreen stops waiting either way; a failure leaves responseBytes
	 * null.
	 */
	public final void run() {
		try {
			fetchLeaderboard();
			if (requestUrl == null) {
				return;
			}
		}
		catch (Throwable t) {
			responseBytes = null;
			requestDone = true;
			return;
		}
		requestDone = true;
	}

	/**
	 * Lanes above 6 are drawn after the track objects, so these enemies appear in front of them.
	 */
	public final void drawFrontEnemies() {
		int i = 0;
		do {
			if (cells[i].lane > 6) {
				cells[i].draw(canvasGraphics);
			}
		}
		while (++i < 9);
	}

	/**
	 * Draws the 14 by 12 marker centered on the point chosen by setHitFx for a single frame, then
	 * clears it.
	 */
	public final void eraseHitEffect() {
		if (hitFxX >= 0) {
			hitFxX -= 7;
			hitFxY -= 6;
			HighScores.drawClippedImage(canvasGraphics, spriteSheet, hitFxX, hitFxY + topOffset, Graphics.TOP | Graphics.LEFT, 63, 6, 14, 12);
			hitFxX = -1;
		}
	}

	/**
	 * Draws the 32 by 32 marker at the spot chosen by registerHit once, then clears it; the device
	 * vibrates only while energy remains.
	 */
	public final void clearHitFx() {
		if (hitX >= 0) {
			HighScores.drawClippedImage(canvasGraphics, spriteSheet, hitX, hitY + topOffset, Graphics.TOP | Graphics.LEFT, 0, 0, 32, 32);
			hitX = -1;
			if (energy > 0) {
				TerMidlet.vibrate();
			}
		}
	}

	/**
	 * Java's % keeps the sign of the random value, so the results are flipped to give hitX from 0
	 * to 99 and hitY from 0 to cellHeight - 33.
	 */
	public static void registerHit(int damage) {
		hitX = nextRandom() % 100;
		hitY = nextRandom() % (cellHeight - 32);
		if (hitX < 0) {
			hitX = -hitX;
		}
		if (hitY < 0) {
			hitY = -hitY;
		}
		// Damage applies only when hitFlash is zero, and it then blocks further hits for 10 frames
		// on difficulty 0 or 5 on difficulty 1 while runFrame counts down.
		if (hitFlash == 0) {
			TerMidlet.playMidi(169);
			if (difficulty == 0) {
				damage = damage * 10 / 10;
			}
			// the shield takes reduced damage before energy is touched
			if (shield > 0) {
				shield -= damage * 17 / 20;
				if (shield < 0) {
					shield = 0;
				}
			}
			else {
				energy -= damage;
			}
			if (difficulty == 0) {
				hitFlash = 10;
			}
			else {
				hitFlash = 5;
			}
		}
	}

	/**
	 * Picks a point near the center of the sprite, offset by up to a quarter of its size either
	 * way; a width of 32 gives cx + 16 plus -7 to 7.
	 */
	public final void setHitFx(int cx, int cy, int cw, int ch) {
		hitFxX = cx + (cw >> 1) + (nextRandom() % (cw >> 2));
		hitFxY = cy + (ch >> 1) + (nextRandom() % (ch >> 2));
	}

	public final boolean enterBonusScreen() {
		panelImage = loadImage(110); 
		overlayImage = loadImage(2); 
		lines = new String[2];
		lines[0] = subtitle = texts[69];
		timer = 0;
		bonusKind = 0;
		// Round 5 restores 45 energy on difficulty 0 or 90 on difficulty 1, rounds 8 and 11 add 90
		// and 180 shield, and round 2 adds 3 ammo. bonusKind picks the matching icon cell in
		// runBonusScreen.
		if (roundIndex == 5) {
			titleText = texts[70];
			lines[1] = roundIndex == 5 ? (difficulty == 1 ? "+50%" : "+25%") : "+50%";
			energy += 180 / (roundIndex == 5 ? (difficulty == 1 ? 2 : 4) : 2);
			bonusKind = 0;
		}
		else if ((roundIndex == 8) || (roundIndex == 11)) {
			titleText = texts[71];
			lines[1] = roundIndex == 8 ? "+50%" : "+100%";
			shield += 180 / ((roundIndex == 8 ? 2 : 1));
			bonusKind = 1;
		}
		else if (roundIndex == 2) {
			titleText = texts[72];
			lines[1] = "+3";
			ammo += 3;
			bonusKind = 2;
		}
		// Energy and shield are capped at 180 and ammo at 9, the most the HUD can show.
		if (energy > 180) {
			energy = 180;
		}
		if (shield > 180) {
			shield = 180;
		}
		if (ammo > 9) {
			ammo = 9;
		}
		return true;
	}

	public final int runLevelIntro() {
		drawScene();
		drawHud();
		resetClip();
		// The tip panel appears only in the first round while tips remain. exitLevelIntro uses one
		// up.
		if (roundIndex == 0 && tipsLeft > 0) {
			int fontheight = TerMidlet.proportionalFont.getHeight();
			int x = (132 - panelImage.getWidth()) / 2;
			int y = 10 + topOffset;
			canvasGraphics.setFont(TerMidlet.proportionalFont);
			drawAt(panelImage, x, y - 3);
			canvasGraphics.setColor(0);
			drawTextShadow(lines[0], y);
			drawTextShadow(lines[1], y + fontheight + 2);
			canvasGraphics.setColor(16777215);
			drawTextCentered(lines[0], y);
			drawTextCentered(lines[1], y + fontheight + 2);
		}
		int x;
		// Two-digit rounds reserve 7 more pixels so the heart and number stay centered.
		if ((roundIndex + 1) > 9) {
			x = (132 - (heartImage.getWidth() + 18)) >> 1;
		}
		else {
			x = (132 - (heartImage.getWidth() + 11)) >> 1;
		}
		int y = ((cellHeight - heartImage.getHeight()) >> 1) + 3 + topOffset;
		drawAt(heartImage, x, y);
		x += (heartImage.getWidth() + 4);
		y += 2;
		if ((roundIndex + 1) > 9) {
			// Digits are 7-pixel cells in digitSheet, so source x 7 is the digit 1. Round 12 draws
			// cell 1 and then cell 12 % 10 = 2, at source x 14.
			HighScores.drawClippedImage(canvasGraphics, digitSheet, x, y, Graphics.TOP | Graphics.LEFT, 7, 0, 7, 12);
			x += 7;
			HighScores.drawClippedImage(canvasGraphics, digitSheet, x, y, Graphics.TOP | Graphics.LEFT, ((roundIndex + 1) % 10) * 7, 0, 7, 12);
		}
		else {
			HighScores.drawClippedImage(canvasGraphics, digitSheet, x, y, Graphics.TOP | Graphics.LEFT, (roundIndex + 1) * 7, 0, 7, 12);
		}
		// Ends after 31 frames or on confirm, returning 8 in both cases.
		frame = frame + 1;
		if (frame > 30) {
			return 8;
		}
		int key = TerMidlet.pressedKey;
		if (key == -4 || key == Canvas.FIRE) {
			return 8;
		}
		return -1;
	}

	public static void clearScreen() {
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 132, 156);
	}

	/**
	 * Sums n down to 1, for example 4 + 3 + 2 + 1 = 10, and gives 0 for n of zero or less.
	 */
	public final int triangularSum(int n) {
		int sum = 0;
		for (; n > 0; n--) {
			sum += n;
		}
		return sum;
	}

	/**
	 * Unlike most run methods, this returns 0 to stay, 1 on confirm and -1 on key -12.
	 */
	public final int runTextDialog() {
		int w = 132;
		int h = 156;
		drawDialogFrame(subtitle, titleText);
		int y = panelImage.getHeight();
		if (h > 130) {
			Image logo = loadImage(84);
			canvasGraphics.drawImage(logo, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += logo.getHeight();
		}
		canvasGraphics.setColor(16777215);
		canvasGraphics.setFont(TerMidlet.proportionalBoldFont);
		// The height left after the logo, the bottom strip and the text lines is split into
		// lines.length + 1 equal gaps.
		int v = h - y - panelImage.getHeight() - (lines.length * TerMidlet.proportionalBoldFont.getHeight());
		v /= (lines.length + 1);
		y += v;
		for (int i = 0; i < lines.length; i++) {
			canvasGraphics.drawString(lines[i], w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += (canvasGraphics.getFont().getHeight() + v);
		}
		int key = TerMidlet.pressedKey;
		if (key == -4 || key == Canvas.FIRE) {
			return 1;
		}
		if (key == -12) {
			return -1;
		}
		return 0;
	}

	/**
	 * Fills the screen with the caller's current color and centers panelImage.
	 */
	private final void drawGameOverImage() {
		canvasGraphics.fillRect(0, 0, 132, 156);
		canvasGraphics.drawImage(panelImage, 66, 78, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Looks in three places in turn: the preloaded table, a record store named by the resource
	 * path (its first record), and the jar resource read in 1000-byte pieces. Returns null when
	 * none has the data. A table hit hands back the table's own array.
	 */
	public static byte[] loadResourceBytes(int index) {
		byte data[] = null;

		// from memory
		if (resourceChunks != null) {
			for (int i = 0; i < resourceChunks.length; i++) {
				if (index == resourceIds[i]) {
					data = resourceChunks[i];
					break;
				}
			}
			if (data != null) {
				return data;
			}
		}
		// from the record store
		try {
			recordStore = RecordStore.openRecordStore(resourcePath(index), false);
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception storeError) {
		}
		// from the jar
		if (data == null) {
			try {
				InputStream resInput = TerMidlet.instance.getClass().getResourceAsStream(resourcePath(index));
				if (resInput != null) {
					ByteArrayOutputStream chunkStream = new ByteArrayOutputStream();
					int chunkSize = 0;
					data = new byte[1000];
					while ((chunkSize = resInput.read(data)) > 0) {
						chunkStream.write(data, 0, chunkSize);
					}
					resInput.close();
					return chunkStream.toByteArray();
				}
			}
			catch (Exception resInputErr) {
			}
		}
		return data;
	}

	public final String readResponseText() {
		try {
			// prefix the body with its length so it can be read as UTF
			byte[] buffer = new byte[responseBytes.length + 2];
			System.arraycopy(responseBytes, 0, buffer, 2, responseBytes.length);
			// Writes the body length big-endian in front of the body, as readUTF expects; a
			// 300-byte body gets the prefix bytes 0x01 and 0x2C.
			buffer[0] = (byte)(responseBytes.length >> 8 & 0xff);
			buffer[1] = (byte)(responseBytes.length & 0xff);
			openReader(buffer);
			return dataReader.readUTF();
		}
		catch (Exception readError) {
		}
		return null;
	}

	/**
	 * May return a negative value; callers take a remainder and correct the sign.
	 */
	public static int nextRandom() {
		return random.nextInt();
	}

	public final boolean enterSplashScreen() {
		panelImage = loadImage(59);
		overlayImage = loadImage(108); 
		// Starts the countdown that runSplashScreen steps through.
		frame = 120;
		if (panelImage == null) {
			return false;
		}
		return true;
	}

	public final void drawHud() {
		resetClip();
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, 132, topOffset);
		// Black bands cover the area above the play area and below it, down to the HUD.
		canvasGraphics.fillRect(0, topOffset + cellHeight, 132, topOffset + 16);
		HighScores.drawClippedImage(canvasGraphics, spriteSheet, 115, hudY, Graphics.TOP | Graphics.LEFT, 0, 32, 17, 16);
		HighScores.drawClippedImage(canvasGraphics, spriteSheet, 121, hudY, Graphics.TOP | Graphics.LEFT, 84, 32, 6, 16);
		// The ammo digit is skipped while '*' is pressed with zero ammo. Digits are 4-pixel cells
		// from source x 32, so ammo 3 uses x 44.
		if (TerMidlet.pressedKey != '*' || ammo > 0) {
			HighScores.drawClippedImage(canvasGraphics, spriteSheet, 127, hudY + 5, Graphics.TOP | Graphics.LEFT, 32 + ammo * 4, 0, 4, 6);
		}
		HighScores.drawClippedImage(canvasGraphics, spriteSheet, 71, hudY, Graphics.TOP | Graphics.LEFT, 0, 32, 44, 16);
		HighScores.drawClippedImage(canvasGraphics, spriteSheet, 0, hudY, Graphics.TOP | Graphics.LEFT, 7, 32, 71, 16);
		canvasGraphics.setColor(0); // energy bar frame
		canvasGraphics.fillRect(8, hudY + 5, 62, 1);
		canvasGraphics.fillRect(8, hudY + 5 + 6 - 1, 62, 1);
		canvasGraphics.fillRect(8, hudY + 5, 1, 5);
		canvasGraphics.fillRect(70, hudY + 5, 1, 5);
		canvasGraphics.setColor(16711680);
		// Bars are 59 pixels at 180: energy 90 gives 29 pixels, and the shield bar is drawn over
		// the energy bar.
		canvasGraphics.fillRect(10, hudY + 7, 59 * energy / 180, 2); // energy scale
		if (shield > 0) {
			canvasGraphics.setColor(255);
			canvasGraphics.fillRect(10, hudY + 7, 59 * shield / 180, 2);
		}
		HighScores.drawClippedImage(canvasGraphics, spriteSheet, 1, hudY, Graphics.TOP | Graphics.LEFT, 78, 32, 6, 16);
		int n = score + bonusScore;
		int digits = 0;
		do {
			digits++;
			n /= 10;
		}
		while (n > 0);
		// Digits are drawn right to left, 4 pixels apart. A score of 1234 has 4 digits, so drawX
		// starts at 93 + 8 = 101 and the digits land at 101, 97, 93 and 89.
		int drawX = 87 + 6 + digits * 4 / 2;
		n = score + bonusScore;
		do {
			HighScores.drawClippedImage(canvasGraphics, spriteSheet, drawX, hudY + 5, Graphics.TOP | Graphics.LEFT, 32 + n % 10 * 4, 0, 4, 6);
			drawX -= 4;
			n /= 10;
		}
		while (n > 0);
	}

	/**
	 * The record layout is byte soundSetting, byte vibrationSetting, UTF name, byte launchCount,
	 * int bestScore, int playerId, and it must match saveProgress. A read error keeps the fields
	 * read so far. With no record, defaults are written.
	 */
	public final void loadSave() {
		byte[] savedata = null;
		try {
			recordStore = HighScores.openStore("rn", true);
			if (recordStore.getNumRecords() > 0) {
				savedata = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception storeError) {
		}
		playerName = "";
		if (savedata != null) {
			openReader(savedata);
			try {
				soundSetting = dataReader.readByte();
				vibrationSetting = dataReader.readByte();
				playerName = dataReader.readUTF();
				launchCount = dataReader.readByte();
				// During the first three launches the counter rises and tips come back. Because
				// the method returns before saveProgress, the new count is stored only by the next
				// save.
				if (launchCount < 3) {
					launchCount++;
					tipsLeft = 2;
				}
				bestScore = dataReader.readInt();
				playerId = dataReader.readInt();
			}
			catch (Exception readError) {
			}
			return;
		}
		// Runs only when no record exists, writing the defaults so later loads find a record.
		saveProgress();
	}

	public final int runResultScreen() {
		int w = 132;
		int h = 156;
		drawDialogFrame(subtitle, titleText);
		int y = panelImage.getHeight();
		if (h > 130) {
			Image logo = loadImage(84);
			canvasGraphics.drawImage(logo, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += (logo.getHeight() + 2);
		}
		canvasGraphics.setColor(16777215);
		canvasGraphics.setFont(TerMidlet.proportionalBoldFont);
		canvasGraphics.drawString(lines[0], w / 2, y, Graphics.TOP | Graphics.HCENTER);
		y += TerMidlet.proportionalBoldFont.getHeight();
		int availHeight = h - y - panelImage.getHeight() - (lines.length * TerMidlet.boldFont.getHeight());
		int v = availHeight / (lines.length + 2); // spread between lines
		if (v < 0) {
			y = h - (lines.length * TerMidlet.boldFont.getHeight()) - panelImage.getHeight();
			v = 0;
		}
		else {
			y += (v / 2);
		}
		for (int i = 1; i < lines.length; i++) {
			int statValue = score;
			switch (i) {
				case 1: {
					statValue = bonusScore;
					break;
				}
				case 2: {
					statValue = levelBonus;
					break;
				}
			}
			if (i == lines.length - 1) {
				canvasGraphics.setFont(TerMidlet.proportionalBoldFont);
				canvasGraphics.setColor(16711680);
				y += v;
			}
			else {
				canvasGraphics.setFont(TerMidlet.boldFont);
				canvasGraphics.setColor(16777215); // font color
			}
			y += (canvasGraphics.getFont().getHeight() + v);
			canvasGraphics.drawString(lines[i] + " " + statValue, w / 2, y, Graphics.TOP | Graphics.HCENTER);
			canvasGraphics.setFont(TerMidlet.proportionalFont);
		}
		int key = TerMidlet.pressedKey;
		if (key == -4 || key == Canvas.FIRE) {
			// The fifteenth round won leads to 20. Rounds 2, 5, 8 and 11 go to the reward screen
			// (18), where runBonusScreen then advances roundIndex.
			if ((roundIndex + 1) >= 15 && energy > 0) {
				return 20;
			}
			if (energy > 0) {
				if (roundIndex == 2 || roundIndex == 5 || roundIndex == 8 || roundIndex == 11) {
					return 18;
				}
				roundIndex += 1;
				return 17;
			}
			else {
				return 10;
			}
		}
		return -1;
	}

	/**
	 * Tries the image file in the jar by path first, then falls back to bytes from
	 * loadResourceBytes; the result is null if neither yields data.
	 */
	public static Image loadImage(int id) {
		Image img = null;
		try {
			img = Image.createImage(resourcePath(id));
		}
		catch (Exception err) {
			byte[] imgbuf = loadResourceBytes(id);
			if (imgbuf != null) {
				img = Image.createImage(imgbuf, 0, imgbuf.length);
			}
		}
		return img;
	}

	public final int runDifficultyScreen() {
		canvasGraphics.setFont(TerMidlet.boldFont);
		int lineHeight = TerMidlet.boldFont.getHeight();
		int j = 78;
		int frameX = (132 - overlayImage.getWidth()) >> 1;
		canvasGraphics.setClip(0, 0, 132, 156);
		clearScreen();
		canvasGraphics.drawImage(skyImage, 66, j + panelImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
		drawAt(panelImage, 0, 0);
		drawAt(panelImage, skyImage.getWidth(), 0);
		canvasGraphics.setFont(TerMidlet.boldFont);
		drawTextShadow(texts[87], 1);
		canvasGraphics.setColor(16711680);
		drawTextCentered(texts[87], 1);
		// After confirming, the timer runs down 10 frames before returning 17. While it is
		// negative, as set by enterDifficultyScreen, the screen takes input.
		if (timer == 0) {
			return 17;
		}
		if (timer > 0) {
			timer--;
			return -1;
		}
		drawAt(overlayImage, frameX, j - 3);
		// The selected option gets the brighter pair of colors, so the two lines swap colors when
		// difficulty changes.
		if (difficulty == 1) {
			canvasGraphics.setColor(0);
			drawTextShadow(lines[0], j);
			canvasGraphics.setColor(33,0,0);
			drawTextShadow(lines[1], j + lineHeight + 2);
			canvasGraphics.setColor(16777215);
			drawTextCentered(lines[0], j);
			canvasGraphics.setColor(16711680);
			drawTextCentered(lines[1], j + lineHeight + 2);
		}
		else {
			canvasGraphics.setColor(33,0,0);
			drawTextShadow(lines[0], j);
			canvasGraphics.setColor(0);
			drawTextShadow(lines[1], j + lineHeight + 2);
			canvasGraphics.setColor(16711680);
			drawTextCentered(lines[0], j);
			canvasGraphics.setColor(16777215);
			drawTextCentered(lines[1], j + lineHeight + 2);
		}
		int key = TerMidlet.pressedKey;
		// Up or '2' picks difficulty 0 and down or '8' picks 1; -12 backs out with 1, and
		// confirming starts the 10-frame countdown.
		switch (key) {
			case Canvas.UP:
			case '2': {
				difficulty = 0;
				break;
			}
			case Canvas.DOWN:
			case '8': {
				difficulty = 1;
				break;
			}
			case -12: {
				return 1;
			}
			case -4:
			case Canvas.FIRE: {
				timer = 10;
				return -1;
			} 
		}
		return -1;
	}

	public static void resetClip() {
		canvasGraphics.setClip(0, 0, 132, 156);
	}

	/**
	 * This sets levelCleared, which makes runFrame flash red and start the shake on its next pass.
	 * With addScore, each removed enemy is worth 300.
	 */
	public static void clearEnemies(boolean addScore) {
		levelCleared = true;
		TerMidlet.vibrate();
		int i = 0;
		do {
			if (cells[i].lane != 0) {
				if (addScore) {
					bonusScore += 300;
				}
				// hitPoints is zeroed first, so the check always frees the slot and lowers
				// activeCount, letting tickGame see the wave as finished.
				cells[i].hitPoints = 0;
				if (cells[i].hitPoints <= 0) {
					cells[i].lane = 0;
					activeCount--;
				}
			}
		}
		while (++i < 9);
	}

	/**
	 * frame starts at 0 from enterFinaleScreen and the screen ends after frame 120 or on any of
	 * three keys, returning 19 when the score ranks and 1 otherwise.
	 */
	public final int runFinaleScreen() {
		int i;
		int x, y, by;
		frame++;
		x = (132 - panelImage.getWidth()) >> 1;
		y = (156 - panelImage.getHeight()) >> 1;
		y -= 10;
		canvasGraphics.setClip(0, 0, 132, 156);
		clearScreen();
		// From frame 80 the panel moves down by (156 - y) * 5 * (frame - 80) / 100. With y = 40 at
		// frame 90, it sits at 40 + 58 = 98.
		i = 80;
		by = i + 20;
		// after frame 80 the panel slides down
		y = frame > i ? y + (156 - y) * 5 * (frame - i) / by : y;
		canvasGraphics.drawImage(panelImage, x, y, Graphics.TOP | Graphics.LEFT);
		if (frame > 20) {
			// Two 17 by 14 clips show one row of overlayImage each: a y offset of 0, -14 or -28
			// picks row 0, 1 or 2. Before frame 60, row 1 shows on the first frame of each
			// 13-frame cycle and row 0 on the next two; row 2 and the text appear from frame 66.
			canvasGraphics.setClip(x+10, y+38, 17, 14);
			if (frame < 60) {
				int m = frame % 13;
				if (m != 0) {
					if (m == 1) {
						drawAt(overlayImage, x+10, y+38-14);
						canvasGraphics.setClip(x+35, y+35, 17, 14);
						drawAt(overlayImage, x+35-17, y+35-14);
					}
					else if (m < 4) {
						drawAt(overlayImage, x+10, y+38);
						canvasGraphics.setClip(x+35, y+35, 17, 14);
						drawAt(overlayImage, x+35-17, y+35);
					}
				}
			}
			else if (frame < 63) {
				drawAt(overlayImage, x+10, y+38);
				canvasGraphics.setClip(x+35, y+35, 17, 14);
				drawAt(overlayImage, x+35-17, y+35);
			}
			else if (frame < 66) {
				drawAt(overlayImage, x+10, y+38-14);
				canvasGraphics.setClip(x+35, y+35, 17, 14);
				drawAt(overlayImage, x+35-17, y+35-14);
			}
			else {
				drawAt(overlayImage, x+10, y+38-28);
				canvasGraphics.setClip(x+35, y+35, 17, 14);
				drawAt(overlayImage, x+35-17, y+35-28);
				canvasGraphics.setColor(255);
				canvasGraphics.setClip(0, 0, 132, 156);
				canvasGraphics.drawString(texts[78], 66, 156 - canvasGraphics.getFont().getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
			}
		}
		int keyCode = TerMidlet.pressedKey;
		if (keyCode == -4 || keyCode == Canvas.FIRE || keyCode == -12 || frame > by + 20) {
			if (HighScores.findRank(score) >= 0) {
				return 19;
			}
			return 1;
		}
		return -1;
	}

	/**
	 * Builds an off-screen box of the given size, filled and drawn with two outlines one pixel
	 * apart; the callers size it from their text.
	 */
	public final Image createFrame(int width, int height) {
		Image cb = Image.createImage(width, height);
		Graphics g = cb.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, cb.getWidth(), cb.getHeight());
		g.setColor(255);
		g.drawRect(1, 1, cb.getWidth() - 2, cb.getHeight() - 2);
		g.setColor(16777215);
		g.drawRect(0, 0, cb.getWidth() - 2, cb.getHeight() - 2);
		return cb;
	}

	/**
	 * Tiles panelImage across the top strip at y 0 and the bottom strip at y 140, drawing it at
	 * least once, with the title at y 1 and the subtitle at y 141.
	 */
	public static void drawDialogFrame(String title, String subtitle) {
		int w = panelImage.getWidth();
		int x = 0;
		canvasGraphics.setClip(0, 0, 132, 156);
		clearScreen();
		do {
			drawAt(panelImage, x, 0);
			drawAt(panelImage, x, 140);
			x += w;
		}
		while (x < 132);
		canvasGraphics.setFont(TerMidlet.boldFont) ;
		canvasGraphics.setColor(0);
		drawTextShadow(title, 1);
		x = 141;
		if (subtitle != null) {
			drawTextShadow(subtitle, x);
		}
		canvasGraphics.setColor(16711680);
		drawTextCentered(title, 1);
		if (subtitle != null) {
			drawTextCentered(subtitle, x);
		}
	}

	/**
	 * Objects hold x offsets relative to the previous object, so only the first visible one moves,
	 * at half the scroll speed. When it passes minus two thirds of its width (for width 30, -20),
	 * the next object becomes the head and takes in the old head's x so that positions on screen
	 * are kept. Scrolling stops advancing at the last object.
	 */
	public final void scrollObjects() {
		switch (scrollDir) {
			case 0: {
				objectX[objectStart] -= scrollSpeed >> 1;
				int backoff = (pathTable[objectIds[objectStart]][2] - (pathTable[objectIds[objectStart]][2] / 3));
				if (objectX[objectStart] <= -backoff) {
					if (objectStart == trackCount - 1) {
						return;
					}
					objectStart++;
					objectX[objectStart] += (backoff + objectX[objectStart - 1]);
					objectX[objectStart] -= backoff;
				}
				break;
			}
			case 1: {
				objectX[objectStart] += scrollSpeed >> 1;
				if (objectX[objectStart] >= 132) {
					if (objectStart == trackCount - 1) {
						return;
					}
					objectStart++;
					objectX[objectStart] += objectX[objectStart - 1];
				}
				break;
			}
		}
	}

	public final void scrollTrack() {
		// Same scheme as scrollObjects, but at full speed and using the whole tile width as the
		// limit.
		if (scrollDir == 0) {
			trackX[trackStart] -= scrollSpeed;
			int width = pathTable[trackIds[trackStart]][2];
			if (trackX[trackStart] <= -width) {
				if (trackStart == trackLength - 1) {
					return;
				}
				trackStart++;
				// Adding width and then subtracting it leaves a net change of the previous
				// head's X.
				trackX[trackStart] += (width + trackX[trackStart - 1]);
				trackX[trackStart] -= width;
			}
		}
		else if (scrollDir == 1) {
			trackX[trackStart] += scrollSpeed;
			if (trackX[trackStart] >= 132) {
				if (trackStart == trackLength - 1) {
					return;
				}
				trackStart++;
				trackX[trackStart] += trackX[trackStart - 1];
			}
		}
	}

	public final boolean submitScore() {
		// The query carries the score, the encoded name and the player id; t is 0 when the pending
		// screen is 23 or 27 and -1 otherwise.
		requestUrl = leaderboardBase + "?score=" + score + "&name=" + urlEncode(playerName) + "&id=" + playerId + "&t=";
		if (TerMidlet.nextScreen == 23 || TerMidlet.nextScreen == 27) {
			requestUrl += "0";
		}
		else {
			requestUrl += "-1";
		}
		// The flag is cleared before the thread starts, so runLoadingScreen waits for this request
		// and not for an earlier one.
		requestDone = false;
		new Thread(this).start();
		return true;
	}

	public final void drawTrackTiles() {
		int x = 0;
		// Tile variants 3 and 4 draw no objects.
		if (tileVariant == 4 || tileVariant == 3) {
			return;
		}
		for (int i = objectStart; i < trackCount; i++) {
			x += objectX[i];
			if (x > 132) {
				break;
			}
			byte id = objectIds[i];
			int tx = pathTable[id][0];
			int ty = pathTable[id][1];
			int tw = pathTable[id][2];
			int th = pathTable[id][3];
			// objects are drawn at 4/5 of their size from four corner pieces
			int scaledW = ((tw << 2)/5);
			int scaledH = ((th << 2)/5);
			if (x + scaledW <= 0) {
				break;
			}
			int by = rowY - 2 - scaledH;
			// Each object is drawn at 4/5 of its size from its four corners. A 50-pixel-wide tile
			// uses 20-pixel pieces taken at 0 and 30, which leaves out the middle 10 columns and
			// gives 40 pixels standing on rowY - 2.
			int sw = ((tw << 1)/5);
			int sh = ((th << 1)/5);
			int sx = ((tw * 3)/5);
			int sy = ((th * 3)/5);
			HighScores.drawClippedImage(canvasGraphics, tileSheet, x, by, Graphics.TOP | Graphics.LEFT, tx, ty, sw, sh);
			HighScores.drawClippedImage(canvasGraphics, tileSheet, x + sw, by, Graphics.TOP | Graphics.LEFT, tx + sx, ty, sw, sh);
			HighScores.drawClippedImage(canvasGraphics, tileSheet, x, by + sh, Graphics.TOP | Graphics.LEFT, tx, ty + sy, sw, sh);
			HighScores.drawClippedImage(canvasGraphics, tileSheet, x + sw, by + sh, Graphics.TOP | Graphics.LEFT, tx + sx, ty + sy, sw, sh);
		}
	}

	/**
	 * Returns false when any slot already uses the lane, which stops updateSpawns from placing two
	 * enemies in one lane.
	 */
	public final boolean isSpawnLaneFree(int lane) {
		int i = 0;
		do {
			if (cells[i].lane == lane) {
				return false;
			}
		}
		while (++i < 9);
		return true;
	}

	/**
	 * Positions add up from trackStart; each tile stands on the bottom of the play area, shifted
	 * by its scaled trackY.
	 */
	public final void drawTrackObjects() {
		int x = 0;
		for (int i = trackStart; i < trackLength; i++) {
			x += trackX[i];
			if (x > 132) {
				break;
			}
			byte id = trackIds[i];
			int srcX = pathTable[id][0];
			int srcY = pathTable[id][1];
			int srcW = pathTable[id][2];
			int srcH = pathTable[id][3];
			if (x + srcW <= 0) {
				break;
			}
			int drawY = (cellHeight - pathTable[id][3]) + trackY[i];
			HighScores.drawClippedImage(canvasGraphics, tileSheet, x, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH);
		}
	}

	public final int runGoodbyeText() {
		clearScreen();
		canvasGraphics.setFont(TerMidlet.proportionalBoldFont);
		canvasGraphics.setColor(16777215);
		canvasGraphics.drawString(texts[77], 66, 78 - TerMidlet.proportionalBoldFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
		timer--;
		int keyCode = TerMidlet.pressedKey;
		// timer counts down once per frame from a value set elsewhere; reaching 0 or confirming
		// returns 14.
		if (keyCode == -4 || keyCode == Canvas.FIRE || timer == 0) {
			return 14;
		}
		return -1;
	}

	public GameScreen() {
		// -2 holds the screen flow while loading; if resources or texts fail, 14 is set instead.
		TerMidlet.nextScreen = -2;
		if (loadResourceTable(null) && loadTexts()) {
			// The app version is spliced between texts[83] and texts[84], and texts[84] is then
			// dropped.
			texts[83] = texts[83] + TerMidlet.instance.getAppProperty("MIDlet-Version") + texts[84];
			texts[84] = null;
			random.setSeed(System.currentTimeMillis());
			loadSave();
			leaderboardBase = TerMidlet.instance.getAppProperty("URL-Leaderboard");
			return;
		}
		TerMidlet.nextScreen = 14;
	}

	public final int runLostGameText() {
		clearScreen();
		int i = 30;
		// Above 30 the text fades in from black to gray: timer 35 gives 127. From 21 to 30 it
		// stays white, and from 20 down it darkens toward black in a red tint, so timer 10 gives
		// (127, 25, 25).
		if (timer > i) {
			int j = 255 * (40 - timer) / 10;
			canvasGraphics.setColor(j, j, j);
		}
		else if (timer > 20) {
			canvasGraphics.setColor(16777215);
		}
		else {
			canvasGraphics.setColor(255 * timer / 20, 50 * timer / 20, 50 * timer / 20);
		}
		canvasGraphics.setFont(TerMidlet.proportionalBoldFont);
		drawTextCentered(texts[75], 78 - TerMidlet.proportionalBoldFont.getHeight() * 7 / 5);
		drawTextCentered(texts[76], 78);
		timer--;
		int keyCode = TerMidlet.pressedKey;
		if (keyCode == -4 || keyCode == Canvas.FIRE || timer == 0) {
			if (HighScores.findRank(score) >= 0) {
				return 19;
			}
			return 1;
		}
		return -1;
	}

	public static void drawAt(Image img, int x, int y) {
		canvasGraphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawSparks() {
		if (sparkX > -255) {
			HighScores.drawClippedImage(canvasGraphics, spriteSheet, sparkX, sparkY + topOffset, Graphics.TOP | Graphics.LEFT, sparkSrcX, sparkSrcY, sparkSrcW, sparkSrcH);
			sparkY += sparkStep;
			// The spark is retired once it leaves the band between minus its height and
			// cellHeight.
			if (sparkY > cellHeight || sparkY < -sparkSrcH) {
				sparkX = -255;
			}
		}
	}

	public final boolean enterGameOverScreen() {
		panelImage = loadImage(58);
		overlayImage = loadImage(108);
		TerMidlet.playMidi(170);
		return true;
	}

	public final void exitImages() {
		panelImage = null;
		overlayImage = null;
		nameInput = null;
	}

	/**
	 * The level header is byte 0 scroll direction, byte 1 background variant, byte 3 tile variant,
	 * byte 4 scene variant, byte 5 wave count, byte 6 sprite count, then one template pointer per
	 * sprite. dataPos is left on the first wave's distance byte, which tickGame later pairs with
	 * its count byte.
	 */
	public final void loadLevelData() {
		levelData = loadResourceBytes(61 + roundIndex);
		byte[] sprites = loadResourceBytes(25);
		// Resource 25 minus its first byte is the template block passed to Sprite.loadFrame; each
		// sprite gets 13 bytes of frameData.
		byte[] templates = new byte[sprites.length - 1];
		System.arraycopy(sprites, 1, templates, 0, templates.length);
		scrollDir = levelData[0];
		bgVariant = levelData[1];
		byte byteValue = levelData[2];
		tileVariant = levelData[3];
		sceneVariant = levelData[4];
		wavesLeft = levelData[5];
		byte numSprites = levelData[6];
		dataPos = 7;
		Sprite.frames = new TileStrip[numSprites];
		Sprite.frameData = new byte[numSprites * 13];
		for (int i = 0; i < numSprites; i++) {
			byte pointer = levelData[dataPos];
			dataPos++;
			Sprite.loadFrame(i, pointer, templates);
		}
		pauseTicks = scaleCoord(levelData[dataPos]);
		scrollSpeed = 0;
		scrollAccel = 1;
	}

	/**
	 * Each track entry is three bytes (id, x offset, y) and each object entry two (id, x offset),
	 * with a count byte first. A zero offset places the item against its neighbor: scrolling right
	 * to left it uses the previous item's width, or two thirds of it for objects, and scrolling
	 * left to right it uses minus its own. Other offsets go through scaleCoord.
	 */
	public final void loadTracks() {
		byte trackBytes[] = loadResourceBytes(26 + roundIndex);
		trackLength = trackBytes[0];
		trackIds = new byte[trackLength];
		trackX = new short[trackLength];
		trackY = new short[trackLength];
		int j = 1;
		for (int i = 0; i < trackLength; i++) {
			trackIds[i] = trackBytes[j];
			trackX[i] = trackBytes[j + 1];
			if (trackX[i] == 0) {
				if (i > 0) {
					switch (scrollDir) {
						case 0: {
							trackX[i] = (short)pathTable[trackIds[i - 1]][2];
							break;
						}
						case 1: {
							trackX[i] = (short)-pathTable[trackIds[i]][2];
							break;
						}
					}
				}
			}
			else {
				trackX[i] = scaleCoord(trackX[i]);
			}
			trackY[i] = trackBytes[j + 2];
			// Scales y by 65 / cellHeight: y 20 with cellHeight 130 becomes 10.
			trackY[i] = (short)(trackY[i] * 65 / cellHeight);
			j += 3;
		}
		trackStart = 0;
		byte objectBytes[] = loadResourceBytes(85 + roundIndex);
		trackCount = objectBytes[0];
		objectIds = new byte[trackCount];
		objectX = new short[trackCount];
		j = 1;
		for (int i = 0; i < trackCount; i++) {
			objectIds[i] = objectBytes[j];
			objectX[i] = objectBytes[j + 1];
			if (objectX[i] == 0) {
				if (i > 0) {
					switch (scrollDir) {
						case 0: {
							int backoff = (pathTable[objectIds[i - 1]][2] - (pathTable[objectIds[i - 1]][2] / 3));
							objectX[i] = (short)backoff;
							break;
						}
						case 1: {
							int backoff = (pathTable[objectIds[i]][2] - (pathTable[objectIds[i]][2] / 3));
							objectX[i] = (short)-backoff;
							break;
						}
					}
				}
			}
			else {
				objectX[i] = scaleCoord(objectX[i]);
			}
			j += 2;
		}
		objectStart = 0;
	}

	public final void exitTextScreen() {
		panelImage = null;
		subtitle = null;
		titleText = null;
		clearArray(lines);
		lines = null;
	}

	/**
	 * The store is deleted and rewritten with one record, so record 1, which loadSave reads, holds
	 * the latest data. Write or store errors are ignored.
	 */
	public static void saveProgress() {
		try {
			HighScores.deleteStore("rn");
		}
		catch (Exception storeError) {
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		try {
			ds.writeByte(soundSetting);
			ds.writeByte(vibrationSetting);
			ds.writeUTF(playerName);
			ds.writeByte(launchCount);
			ds.writeInt(bestScore);
			ds.writeInt(playerId);
		}
		catch (Exception writeError) {
		}
		try {
			recordStore = HighScores.openStore("rn", true);
			byte[] buffer = bs.toByteArray();
			recordStore.addRecord(buffer, 0, buffer.length);
			recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception storeError) {
		}
	}

	/**
	 * While paused, the menu is created on one frame and drawn from the next. A chosen entry with
	 * flag 512 sets energy to 0 and returns 9, and any other entry resumes. The key is consumed on
	 * each paused frame.
	 */
	public final int runFrame() {
		if (paused) {
			if (pauseMenu == null) {
				pauseMenu = new TextScroller(16, texts[79]);
			}
			else {
				pauseMenu.draw(canvasGraphics);
				int key = TerMidlet.pressedKey;
				if (key != -1) {
					int event = pauseMenu.handleKey(key);
					if (event != -1) {
						if ((pauseMenu.getFlags() & 512) == 512) {
							energy = 0;
							return 9;
						}
						paused = false;
						pauseMenu = null;
					}
				}
				else {
					pauseMenu.reset();
				}
			}
			TerMidlet.pressedKey = -1;
			return -1;
		}
		boolean advance = false;
		Thread.yield();
		int keyCode = TerMidlet.pressedKey;
		TerMidlet.pressedKey = -1;
		// Game logic runs only with no menu, no pending clear flash, energy left and the screen at
		// rest.
		if (!menuOpen && !levelCleared) {
			if (energy <= 0) {
			}
			else {
				if (shakeX != 0 || shakeY != 0) {
				}
				else {
					switch (tickGame(keyCode)) {
						case 0: { // Scroll
							advance = true;
							break;
						}
						case 1: {
							advance = false;
							break;
						}
						case 2: { // All Waves Done
							return 9;
						}
					}
				}
			}
		}
		if (!menuOpen) {
			if (levelCleared) {
				// red flash, then shake the screen
				shakeX = shakeY = 0;
				shakeY = -16;
				levelCleared = false;
				canvasGraphics.setColor(16711680);
				canvasGraphics.fillRect(0, 0, 132, 156);
				return -1;
			}
			// The shake flips sign and loses a tenth each frame: -16, 14, -12, 10, -9, 8, -7, 6,
			// -5, 4, -3, 2, -1, 0. Play resumes after those 13 frames.
			shakeY = -shakeY * 9 / 10;
			shakeX = -shakeX * 9 / 10;
		}
		if (shakeY != 0 || shakeX != 0) { // shift the whole scene
			canvasGraphics.translate(shakeX, shakeY);
		}
		if (advance) {
			// Layers move at a quarter, half and full speed, for a parallax effect.
			bgScroll = scrollOffset(bgImage, bgScroll, scrollSpeed >> 2);
			skyScroll = scrollOffset(skyImage, skyScroll, scrollSpeed >> 1);
			overlayScroll = scrollOffset(overlayImage, overlayScroll, scrollSpeed);
			scrollObjects();
			scrollTrack();
		}
		drawScene();
		if (!menuOpen) {
			eraseHitEffect();
			clearHitFx();
		}
		drawExplosions();
		drawSparks();
		if (roundIndex < 2 && !menuOpen) {
			drawNumberHints();
		}
		drawHud();
		resetClip();
		if (energy <= 0 || victory) {
			menuOpen = false;
			canvasGraphics.setColor(200,0,0);
			if (energy <= 0) {
				// The red fill grows by 5 pixels as each frame lowers timer, and the method
				// returns 9 once timer reaches 0.
				canvasGraphics.fillRect(0, topOffset, 132, 156 - 5 * timer);
			}
			if (timer <= 0) {
				victory = false;
				return 9;
			}
			canvasGraphics.setColor(0);
			if (!menuOpen) {
				timer--;
			}
			if (victory) {
				subtitle = texts[86];
			}
			else {
				subtitle = texts[68];
			}
			int j = TerMidlet.proportionalFont.stringWidth(subtitle);
			int textY = 63;
			Image box = createFrame(8 + j, 8 + TerMidlet.proportionalFont.getHeight());
			canvasGraphics.setFont(TerMidlet.proportionalFont);
			canvasGraphics.drawImage(box, 66, textY - 4, Graphics.TOP | Graphics.HCENTER);
			drawTextShadow(subtitle, textY);
			canvasGraphics.setColor(16777215);
			drawTextCentered(subtitle, textY);
			if (energy <= 0) {
				return -1;
			}
		}
		// Key -12 pauses and stops the music; confirm toggles the pause image through menuOpen.
		if (keyCode == -12) {
			paused = true;
			TerMidlet.stopMidi(-1);
		}
		if (menuOpen) {
			if (pauseImage == null) {
				pauseImage = loadImage(107);
			}
			canvasGraphics.drawImage(pauseImage, (132 - pauseImage.getWidth()) / 2, (cellHeight - pauseImage.getHeight()) / 2 + topOffset, Graphics.TOP | Graphics.LEFT);
			if (keyCode == -4 || keyCode == Canvas.FIRE) {
				menuOpen = false;
			}
			return -1;
		}
		if (keyCode == -4 || keyCode == Canvas.FIRE) {
			menuOpen = true;
		}
		if (hitFlash > 0) {
			hitFlash--;
		}
		return -1;
	}
}
