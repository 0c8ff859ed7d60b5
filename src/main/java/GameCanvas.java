/*
 * Runs every screen of a small MIDP game on a 128 by 127 pixel area, one frame per call, through
 * static state shared by all methods. Most screens have an init method that loads images and
 * labels, an update method that draws a frame and returns -1 to stay or a code for the next
 * screen, and a release method that drops references. During play, runFrame calls
 * updatePlayerInput, which steps a level script in scriptData, spawns and hits the nine Enemy
 * cells, then draws the layered background, effects and HUD. Resources come from a bundle, record
 * stores or classpath files through loadRecordData, progress lives in store "rn", and scores go
 * out over HTTP on a second thread.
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

/**
 * Implements Runnable so that submitScore can run the HTTP fetch on its own thread. The two
 * threads share requestUrl, fetchDone and downloadedData.
 */
public class GameCanvas implements Runnable {

    public static int soundSetting;
    public static int vibrationSetting;
    /**
     * energy and shield run from 0 to 180. That value scales the HUD bars, the result bonus and
     * the caps in initBonusScreen. ammo counts uses of the '*' board clear and is capped at 9.
     */
    public static int score, energy, bonusKind, shield, ammo;
    public static short level;
    public static int shakeX, shakeY;
    public static String requestUrl;
    /**
     * Written by the fetch thread in run and polled each frame by handleFetchResult, so it is
     * volatile. submitScore resets it to false before starting the thread.
     */
    public static volatile boolean fetchDone = false;
    public static byte[] downloadedData;
    public static String responseText;
    public static String errorText;
    /**
     * Number of level-intro hints left. releaseLevelIntro uses one per pass, and loadSaveData sets
     * it back to 2 on early launches.
     */
    public static int helpCount = 2;
    public static int difficulty;
    public static int launchCount;
    public static int bestScore;
    public static int playerId;
    /**
     * Shared countdown reused by several screens: the confirm delay in updateDifficultyScreen, the
     * end-of-level sequence in runFrame, the icon blink in updateBonusScreen and the text timers.
     * Each screen sets it in its own init before use.
     */
    public static int frameTimer;
    public static MultiTapInput nameInput;
    public static String playerName;
    public static String leaderboardUrl;
    public static Image mainImage;
    public static int animTimer;
    public static Random rng = new Random();
    public static Graphics graphics;
    /**
     * recordData and recordIds are parallel arrays filled by loadBundle. recordIds[i] is the id
     * that loadRecordData matches to find recordData[i].
     */
    public static byte[][] recordData;
    public static String[] strings;
    public static short[] recordIds;
    public static HttpConnection connection;
    /**
     * Shared stream that loadBundle, loadStrings, loadSaveData, readFetchedText and
     * fetchLeaderboardData each reassign before they read from it.
     */
    public static DataInputStream dataIn;
    
    /**
     * Builds a three-digit zero-padded name: 7 gives "/007.d", 42 gives "/042.d", 500 gives
     * "/500.d". The same name is used for both classpath resources and record stores.
     */
    private static String resourcePath(int idx) {
        return "/" + (idx<10? "00" : (idx<100? "0" : "")) + idx + ".d";
    }
    
    /**
     * Called once per frame while the name is being entered. The state is forced to 100 before
     * painting, so a value other than 100 after the key is handled means the input finished that
     * frame; the name is then saved and 1 returned.
     */
    public final int runNameEntry() {
        nameInput.state = 100;
        nameInput.paint(graphics);
        // A pressedKey of -1 means no key this frame, and it is passed on as a release so that the
        // multi-tap input can settle.
        if (TerMidlet.pressedKey == -1) {
            nameInput.onKeyRelease(0);
        } else {
            nameInput.handleKey(TerMidlet.pressedKey);
        }
        if (nameInput.state == 100) {
            return 0;
        }
        playerName = nameInput.input;
        saveProgress();
        return 1;
    }
    
    /**
     * Body of the fetch thread started by submitScore. When handleFetchResult has already cleared
     * requestUrl, a finished fetch returns without setting fetchDone. Any throwable clears
     * downloadedData and still sets fetchDone, so the waiting screen shows the generic error.
     */
    public final void run() {
        try {
            fetchLeaderboardData();
            if (requestUrl == null) {
                return;
            }
        } catch (Throwable t) {
            downloadedData = null;
        }
        fetchDone = true;
    }
    /**
     * Centres on x 64, half the 128-pixel width. A null string is skipped, so optional labels can
     * be passed as they are.
     */
    public static void drawCenteredText(String s, int y) {
        if (s != null) {
            graphics.drawString(s, 128 / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    //
    //Наименование: initDifficultyScreen
    //Описание: выбор уровня сложности
    //

    public final boolean initDifficultyScreen() {
        int msgWidth = 0;
        frameTimer = -1;
        buttonLabels = new String[2];
        buttonLabels[0] = strings[25];
        msgWidth = TerMidlet.proportionalBoldFont.stringWidth(buttonLabels[0]);
        buttonLabels[1] = strings[26];
        difficulty = 0;

        backdropImage = loadImage(108);

        // The framed box is sized from the width of the first label only, two bold lines tall plus
        // 8 px of margin, to back the two choices drawn by updateDifficultyScreen.
        overlayImage = createButtonImage(msgWidth + 8, TerMidlet.boldFont.getHeight() * 2 + 8);
        mainImage = loadImage(110);

        return true;
    }

    public final void releaseDifficultyScreen() {
        mainImage = overlayImage = backdropImage = null;
        clearArray(buttonLabels);
        buttonLabels = null;
    }

    /**
     * animTimer starts at 120 in initSplashScreen and counts down once per frame. The image
     * changes at 90, at 60 (when a MIDI also starts) and at 30, and the call that takes the timer
     * below 0 returns 1.
     */
    public final int updateSplashScreen() {
        animTimer--;
        if (animTimer < 0) {
            return 1;
        } else if (animTimer == 30) {
            mainImage = loadImage(10);
        } else if (animTimer == 60) {
            mainImage = loadImage(84);
            TerMidlet.playMidi(164);
        } else if (animTimer == 90) {
            mainImage = loadImage(1);
        }
        int key = TerMidlet.pressedKey;
        if (key == -6 || key == Canvas.FIRE) {
            // Skips to the next image. The timer drops to one above the last multiple of 30, so
            // the next frame reaches that switch point. Example: 100 becomes 91 and the next frame
            // loads image 1 at 90; 25 becomes 1 and ends the splash two frames later.
            animTimer = (animTimer - (animTimer % 30)) + 1;
        }
        // From 60 down to 31, overlay and main image are drawn on black. Other times, the whole
        // area is filled white while above 60 or black otherwise, with mainImage centred by
        // drawFadeBackground.
        if ((animTimer > 30) && (animTimer < 61)) {
            clearScreen();
            graphics.drawImage(overlayImage, 64, 77, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(mainImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            if (animTimer > 60) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0x0);
            }
            drawFadeBackground();
        }
        return -1;
    }

    /**
     * Returns false if either image is missing, so the caller can skip the finale. animTimer is
     * restarted at 0 because updateFinaleScreen counts it up.
     */
    public final boolean initFinaleScreen() {
        mainImage = loadImage(108);
        overlayImage = loadImage(57);
        animTimer = 0;
        if (mainImage == null || overlayImage == null) {
            return false;
        }
        TerMidlet.playMidi(171);
        return true;
    }
    /**
     * hudY is the HUD's top edge. It slides between 111, where the HUD is visible, and 127, just
     * off the bottom. hudVel is its move per frame and hudDelay the hold time before it slides
     * back down.
     */
    public static int hudY,
            hudVel,
            hudDelay;

    /**
     * Moves the HUD up only when the playfield is taller than 111 px and the HUD covers part of
     * it. drawHud then applies the velocity, holds and lowers it again.
     */
    public static void bounceHud() {
        if ((rowHeight + 16) > 127) {
            hudVel = -4;
        }
    }
    public static String titleText;
    public static String[] buttonLabels;
    public static String subtitleText;
    public static int roundBonus;
    public static int bonusPoints;
    
    public final void updateSpawns() {
        int i = 0;

        // Spawns advance only while the scroll has stopped. A spawn waits until spawnDelay reaches
        // 0 and no live cell already has its group.
        if (spawnCount > 0) {
            if (spawnDelay > 0) {
                spawnDelay--;
            } else if (isGroupFree(spawnGroup)) {
                // A new enemy takes the first empty cell in array order. spawnCount is counted
                // down after this loop either way.
                for (i = 0; i < 9; i++) {
                    if (cells[i].group == 0) {
                        cells[i].spawn(spawnSlot, spawnGroup, spawnRoute, spawnValue);
                        break;
                    }
                }
                // After one spawn, the next record is decoded at once, so its delay starts
                // counting on the following frame.
                spawnCount--;
                if (spawnCount > 0) {
                    // Spawn record layout. The first byte holds the slot in its high nibble and
                    // half the delay in its low nibble. The second byte holds the route in its high
                    // nibble and the group in its low nibble. A third value byte follows only when
                    // Enemy.isPickup(slot) is true; otherwise the value is 10. Example: bytes
                    // 0x35, 0x21 give delay 10, slot 3, group 1, route 2.
                    spawnDelay = (scriptData[scriptPos] & 0xF) * 2;
                    if (spawnDelay == 0) {
                        spawnDelay = 1;
                    }
                    spawnSlot = (scriptData[scriptPos] & 0xF0) >> 4;
                    spawnGroup = scriptData[scriptPos + 1] & 0xF;
                    spawnRoute = (scriptData[scriptPos + 1] & 0xF0) >> 4;
                    scriptPos += 2;
                    if (Enemy.isPickup(spawnSlot)) {
                        spawnValue = scriptData[scriptPos];
                        scriptPos++;
                    } else {
                        spawnValue = 10;
                    }
                    
                }
            }
        }
        // Every live cell moves each frame, whether or not a spawn happened.
        for (i = 0; i < 9; i++) {
            if (cells[i].group != 0) {
                cells[i].move();
            }
        }

        // Victory is flagged once nothing from the current wave remains and stepsLeft is 2.
        // runFrame then plays its end sequence and returns 9.
        if (totalSpawns == 0 && stepsLeft == 2) {
            victory = true;
        }
    }

    /**
     * Image ids come from the level header: sky is 4 + backgroundId, backdrop 100 + foregroundId
     * and overlay 51 + foregroundId. The scroll offsets go back to 0, so each strip begins at the
     * left edge.
     */
    public final void loadLevelImages() {
        skyImage = loadImage(4 + backgroundId);

        backdropImage = loadImage(100 + foregroundId);
    
        overlayImage = loadImage(51 + foregroundId);
        
        backdropX = skyX = overlayX = 0;
    }

    
    /**
     * An explosion slot is active while explosionSize is not -1. It shows three atlas frames, one
     * per call, and rises 6 px per frame before going idle. The source widths 36, 32 and 22 are
     * drawn with x shifts 0, 2 and 7, half the width lost each time, so the frames stay centred.
     */
    public final void drawExplosions() {
        int x, srcX, srcY, srcW;

        for (int i = 0; i < 9; i++) {
            if ((explosionSize[i] != -1)) {
                srcW = 0;
                srcX = 0;
                srcY = 0;
                x = 0;
                switch (explosionStage[i]) {
                    case 0:
                        srcX = 0;
                        srcY = 48;
                        srcW = 36;
                        x = explosionX[i];
                        break;
                    case 1:
                        srcX = 36;
                        srcY = 48;
                        srcW = 32;
                        x = explosionX[i] + 2;
                        break;
                    case 2:
                        srcX = 68;
                        srcY = 48;
                        srcW = 22;
                        x = explosionX[i] + 7;
                        break;
                    default:
                        break;
                }
                HighScores.drawClippedImage(graphics, spriteAtlas, x, explosionY[i] + offsetY, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, 35);
                explosionY[i] -= 6;
                
                explosionStage[i]++;
                if (explosionStage[i] > 2) {
                    explosionSize[i] = -1;
                }
            }
        }
    }

    /**
     * frameTimer is set to 30 here for the end sequence in runFrame. The hint box is built only on
     * the first level while hints remain, sized to the wider of its two labels. animTimer restarts
     * at 0 for updateLevelIntro.
     */
    public final boolean initLevelIntro() {
        heartImage = loadImage(60);
        digitImage = loadImage(105);
        frameTimer = 30;
        if (level == 0 && helpCount > 0) {
            buttonLabels = new String[2];
            buttonLabels[0] = strings[36];
            buttonLabels[1] = strings[37];
            int msgWidth = TerMidlet.boldFont.stringWidth(buttonLabels[0]);
            if (msgWidth < TerMidlet.boldFont.stringWidth(buttonLabels[1])) {
                msgWidth = TerMidlet.boldFont.stringWidth(buttonLabels[1]);
            }
            mainImage = createButtonImage(msgWidth + 8, TerMidlet.boldFont.getHeight() * 2 + 8);
        }
        animTimer = 0;
        return true;
    }

    public final void releaseLevelIntro() {
        mainImage = null;

        heartImage = null;
        
        buttonLabels = null;
        // Each pass through the level intro uses one hint. The hint appears only while helpCount
        // stays above 0.
        if (helpCount > 0) {
            helpCount--;
        }
        System.gc();
    }

    /**
     * Returns the new offset of a strip tiled by tileImageRow. Direction 0 moves left and resets
     * to 0 after a full image width. Direction 1 moves right and jumps back one width once it
     * reaches 0, so a tile always covers x 0. Example: width 64, offset -62, speed 4 gives -66,
     * which is reset to 0.
     */
    public final int wrapScroll(Image img, int offset, int speed) {
        switch (scrollDir) {
            case 0:
                offset -= speed;
                if (offset <= (-img.getWidth())) {
                    offset = 0;
                }
                return offset;
            case 1:
                offset += speed;
                if (offset >= 0) {
                    offset -= img.getWidth();
                }
                return offset;
            default:
                return offset;
        }
    }

    //
    //Наименование: drawBackground
    //Описание: отрисовка окружающего мира на уровне
    //

    public final void drawBackground() {
        int y = 0;
        resetClip();

        // Three strips are stacked from offsetY, each rowHeight/3 lower than the last. Segments
        // and back enemies are drawn over them, then the note lane, then front enemies, so later
        // calls cover earlier ones.
        y = offsetY;
        tileImageRow(skyImage, skyX, y);
        y += rowHeight / 3;
        tileImageRow(backdropImage, backdropX, y);
        y += rowHeight / 3;
        tileImageRow(overlayImage, overlayX, y);

        drawSegments();
        drawEnemies();

        y += overlayImage.getHeight();
        drawNotesLane();
        drawFrontEnemies();

        resetClip();
    }

    /**
     * Repeats the image to the right from offset until x reaches 128. Example: width 64 at offset
     * -60 draws at -60, 4 and 68. A null image draws nothing.
     */
    public final void tileImageRow(Image segImg, int offset, int y) {
        while (offset < 128) {
            if (segImg == null) {
                return;
            }
            drawImageAt(segImg, offset, y);
            offset += segImg.getWidth();
        }
    }

    public final void drawEnemies() {
        // Groups 1-6 are drawn here, below the note lane. Groups above 6 are drawn last by
        // drawFrontEnemies.
        for (int i = 0; i < 9; i++) {
            int grp = cells[i].group;
            if ((grp > 0) && (grp < 7)) {
                cells[i].draw(graphics);
            }
        }
    }

    /**
     * The two lines show when the millisecond clock modulo 1000 is above 300, so they blink,
     * visible for about 70% of each second.
     */
    public final void drawBlinkingPrompt() {
        clearScreen();
        graphics.setColor(0xA0A0F4);
        graphics.setFont(TerMidlet.boldFont);
        if ((System.currentTimeMillis() % 1000) > 300) {
            graphics.drawString(strings[73], 64, 61, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawString(strings[74], 64, 65, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Title and subtitle share one string. The four labels are strings 28 to 31 in order.
     */
    public final boolean initSendScoreDialog() {
        subtitleText = titleText = strings[27];
        buttonLabels = new String[4];
        for (int i = 0; i < 4; i++) {
            buttonLabels[i] = strings[28 + i];
        }
        
        mainImage = loadImage(110);
        
        return true;
    }

    /**
     * Maps a menu action to the next screen code, or to -1 to stay in the menu. Action 1 starts a
     * new game with score 0, first level, full energy 180, ammo 2 and no shield. Actions 7 and 8
     * load bestScore into score; 7 then chooses 26 or 27 on whether that score is positive.
     */
    public final int handleCommand(ListPicker menu, int action) {
        switch (action) {
            case 1:
                score = 0;
                level = 0;
                energy = 180;
                ammo = 2;
                shield = 0;
                return 15;
            case 3:
            case 18:
                return 21;
            case 6:
                return 2;
            case 7:
            case 8:
                score = bestScore;
                if (action == 7) {
                    return (score > 0) ? 26 : 27;
                } else {
                    return 5;
                }
            case 9:
                TerMidlet.playMidi(172);
                return 13;
            case 10:
                menu.goUp();
                return -1;
            case 11:
                return 5;
            case 12:
                return 6;
            case 13:
                return 7;
            // Actions 19 and 20 store soundSetting, save it, and show one of items 14 and 15 while
            // hiding the other, so the menu shows only the option not currently chosen. Action 20
            // also stops any MIDI.
            case 19:
                soundSetting = 0;
                saveProgress();
                menu.setHidden(14, false);
                menu.setHidden(15, true);
                // Points the current history entry at whichever item, 14 or 15, is now shown, so
                // goUp reopens a visible item.
                if (menu.history[ListPicker.historyLength] == 15) {
                    menu.history[ListPicker.historyLength]--;
                }
                menu.goUp();
                return -1;
            case 20:
                soundSetting = 1;
                saveProgress();
                menu.setHidden(15, false);
                menu.setHidden(14, true);
                if (menu.history[ListPicker.historyLength] == 14) {
                    menu.history[ListPicker.historyLength]++;
                }
                TerMidlet.stopMidi(-1);
                menu.goUp();
                return -1;
        }
        return -1;
    }

    /**
     * Draws one of two atlas frames centred on (x, y): 20 by 20 from (32, 6) when style is true,
     * otherwise 11 by 11 from (52, 7).
     */
    public static void drawCursor(int x, int y, boolean style) {
        int tx;
        int ty;
        int frameWidth;
        int frameHeight;
        if (style) {
            tx = 32;
            ty = 6;
            frameWidth = 20;
            frameHeight = 20;
        } else {
            tx = 52;
            ty = 7;
            frameWidth = 11;
            frameHeight = 11;
        }
        HighScores.drawClippedImage(graphics, spriteAtlas, x - (frameWidth >> 1), y - (frameHeight >> 1), Graphics.TOP | Graphics.LEFT, tx, ty, frameWidth, frameHeight);
    }

    public final int updateBonusScreen() {
        int img_w, img_h, yofs, dh;
        img_w = 128;
        img_h = 127;
        drawTitleScreen(titleText, subtitleText);
        yofs = mainImage.getHeight() + 2;
        
        frameTimer++;
        // dh is the height left after the title bars, the overlay strip and one bold line per
        // label. The logo is drawn only when it fits in that space, and its height is then removed
        // from dh.
        dh = img_h - yofs - graphics.getFont().getHeight() - mainImage.getHeight() - overlayImage.getHeight() - (buttonLabels.length *  TerMidlet.proportionalBoldFont.getHeight());
        if (dh > 0) {
            Image logo = loadImage(84);
            if (dh > logo.getHeight()) {
                graphics.drawImage(logo, img_w / 2, yofs, Graphics.HCENTER | Graphics.TOP);
                yofs += logo.getHeight();
                dh -= logo.getHeight();
            }
        }
        graphics.setColor(0xFFFFFF);
        graphics.setFont(TerMidlet.proportionalBoldFont);
        graphics.drawString(buttonLabels[0], img_w / 2, yofs, Graphics.HCENTER | Graphics.TOP);
        // The remaining space is split into label count + 3 gaps and placed between the lines.
        dh = dh / (buttonLabels.length + 3);
        for (int i = 1; i < buttonLabels.length; i++) {
            yofs += graphics.getFont().getHeight() + dh;
            if (i == buttonLabels.length - 1) {
                // overlayImage is a strip of 30-px icons. The clip shows one 30-px window, and the
                // image is shifted left by 30 × bonusKind to bring the chosen icon into it;
                // bonusKind 2 shifts it 60 px.
                graphics.setClip(img_w / 2 - 15, yofs, 30, 100);
                // For the first 25 frames the icon is hidden one frame in five, which makes it
                // blink. After that it stays on.
                if ((frameTimer % 5) < 4 || (frameTimer > 25)) {
                    drawImageAt(overlayImage, (img_w / 2 - 15) - 30 * bonusKind, yofs);
                }
                resetClip();
                yofs += overlayImage.getHeight();
                graphics.setFont(TerMidlet.proportionalBoldFont);
                graphics.setColor(0xFF0000);
                if (dh > 0) {
                    yofs += dh;
                }
            } else {
                graphics.setFont(TerMidlet.boldFont);
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawString(buttonLabels[i], img_w / 2, yofs, Graphics.HCENTER | Graphics.TOP);
            if (i == buttonLabels.length - 1) {
                graphics.setFont(TerMidlet.proportionalFont);
            }
        }
        // Confirming moves to the next level here, because updateResultScreen leaves level
        // unchanged when it sends play to the bonus screen.
        if ((TerMidlet.pressedKey == -6) || (TerMidlet.pressedKey == Canvas.FIRE)) {
            level++;
            return 17;
        }
        return -1;
    }

    public final int updateGameOverScreen() {
        clearScreen();
        // When both images fit within 128 px, the overlay is centred lower down; otherwise it is
        // anchored to the bottom edge.
        if ((mainImage.getHeight() + overlayImage.getHeight()) < 128) {
            graphics.drawImage(overlayImage, 63, 76, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.drawImage(overlayImage, 64, 127, Graphics.HCENTER | Graphics.BOTTOM);
        }
        graphics.drawImage(mainImage, 64, 0, Graphics.HCENTER | Graphics.TOP);
        if ((TerMidlet.pressedKey == -6) || (TerMidlet.pressedKey == Canvas.FIRE)) {
            return 12;
        }
        return -1;
    }

    /**
     * Bundle layout: an unsigned entry count, an unsigned count of non-empty entries, one signed
     * short length per entry, then the bytes of each non-empty entry in table order. An entry's id
     * is its position in the length table, so recordIds comes out ascending. A null bundle reads
     * resource "/500.d"; otherwise the given bytes are parsed. A read error, or more positive
     * lengths than the declared non-empty count, returns false.
     */
    public static boolean loadBundle(byte[] bundle) {
        try {
            if (bundle == null) {
                dataIn = new DataInputStream(
                        TerMidlet.instance.getClass().getResourceAsStream(resourcePath(500)));
            } else {
                wrapDataInput(bundle);
            }
            short recIdx = 0;
            int entryCount = 0xFF & dataIn.readByte();
            int nonEmptyCount = 0xFF & dataIn.readByte();
            // Both arrays are sized by the declared non-empty count. If fewer positive lengths
            // follow, a null slot makes the readFully loop throw, and the catch turns that into
            // false.
            recordData = new byte[nonEmptyCount][];
            recordIds = new short[nonEmptyCount];
            for (short i = 0; i < entryCount; i++) {
                short nextLen = dataIn.readShort();
                if (nextLen > 0) {
                    recordIds[recIdx] = i;
                    recordData[recIdx] = new byte[nextLen];
                    recIdx++;
                }
            }
            for (int i = 0; i < nonEmptyCount; i++) {
                dataIn.readFully(recordData[i], 0, recordData[i].length);
            }
            dataIn.close();
            dataIn = null;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * writeUTF puts a two-byte length and then modified UTF-8 bytes. The length is skipped and
     * every remaining byte is written as % and lowercase hex, with a 0 added below 16. Example: "A
     * b" gives %41%20%62.
     */
    public final String urlEncode(String data) {
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(data);
        } catch (Exception e) {
        }
        byte[] bytes = baos.toByteArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 2; i < bytes.length; i++) {
            sb.append('%');
            sb.append(((bytes[i] < 16) && (bytes[i] >= 0) ? "0" : "") + Integer.toHexString(0xFF & bytes[i]));
        }
        return sb.toString();
    }

    /**
     * True only when a dialog exists and has flag bit 0x10 set.
     */
    public final boolean isDialogOpen() {
        if (dialog != null && (dialog.flags & 0x10) == 0x10) {
            return true;
        }
        return false;
    }

    /**
     * Advances the level script one frame and returns 0 while the view scrolls, 1 while it is
     * stopped on a wave, or 2 when stepsLeft runs out. scrollState 1 speeds the scroll up by 1 px
     * per frame to a cap of 8, and -1 slows it down. At 0 the wave is played.
     */
    public final int updatePlayerInput(int key) {
        if (scrollState > 0) {
            bounceHud();
            scrollStep += scrollState;
            if (scrollStep >= 8) {
                scrollStep = 8;
            }
        }

        if (scrollState < 0) {
            if (scrollRemaining <= 0) {
                scrollState = 0;
                scrollStep = 0;
            }
            
            // When braking stops the scroll, the wave header at scriptPos is read. The byte
            // already used as the scroll distance is followed by the spawn count, and the first
            // spawn record is decoded with the same layout that updateSpawns uses.
            scrollStep += scrollState;
            
            if (scrollStep <= 0) {
                scrollState = 0;
                scrollStep = 0;
                spawnCount = scriptData[scriptPos + 1];
                totalSpawns = spawnCount;
                scriptPos += 2;
                
                if (spawnCount > 0) {
                    spawnDelay = (scriptData[scriptPos] & 0xF) * 2;

                    if (spawnDelay == 0) {
                        spawnDelay = 1;
                    }
                    spawnSlot = (scriptData[scriptPos] & 0xF0) >> 4;
                    spawnGroup = scriptData[scriptPos + 1] & 0xF;
                    spawnRoute = (scriptData[scriptPos + 1] & 0xF0) >> 4;
                    scriptPos += 2;
                    if (Enemy.isPickup(spawnSlot)) {
                        spawnValue = scriptData[scriptPos];
                        scriptPos++;
                    } else {
                        spawnValue = 10;
                    }
                }
            }
        }
        if (scrollStep == 0) { //Прокрутка остановилась
            updateSpawns();
            if (totalSpawns != 0) {
                int targetCell = -1;
                // Keys '1' to '9' aim at grid cells 0 to 8, row by row, which match the numbers
                // drawn by drawGridNumbers.
                if (key >= '1' && key <= '9') {
                    targetCell = key - '1';
                    
                } else if (key == '*' && ammo > 0) {
                    TerMidlet.playMidi(168);
                    ammo--;
                    clearBoard(true);
                }
                if (targetCell >= 0) {
                    TerMidlet.playMidi(167);
                    int i = 0;
                    for (i = 0; i < 9; i++) {
                        if (cells[i].group != 0) {
                            if (cells[i].isInCell(targetCell)) {
                                // Damage rises every six levels: 1 on levels 0 to 5, 2 on 6 to 11,
                                // 3 from level 12. Only the first live enemy found in the cell is
                                // hit.
                                cells[i].takeDamage(1 + (level / 6));
                                setFlashPosition(cells[i].posX, cells[i].posY, cells[i].frameWidth, cells[i].frameHeight);
                                break;
                            }
                        }
                    }
                    // A miss, meaning no live enemy in the chosen cell, costs 10 bonus points when
                    // at least 10 are held.
                    if (i == 9) {
                        if (bonusPoints > 9) {
                            bonusPoints -= 10;
                        }
                    }
                }
                return 1;
            } else {
                // With the wave empty, one step is used up. Otherwise the byte at scriptPos gives
                // the next scroll distance and the scroll speeds up again.
                stepsLeft--;
                if (stepsLeft == 0) {
                    return 2;
                }
                scrollRemaining = toPixels(scriptData[scriptPos]);
                scrollState = 1;

            }
        } else {
            scrollRemaining -= scrollStep; //торможение перед остановкой

            // Braking from step n covers n + (n-1) + ... + 1 pixels, so slowing starts once fewer
            // pixels remain than that sum. Example: at step 8, braking begins when less than 36 px
            // remain.
            if (scrollRemaining < triangularSum(scrollStep)) {
                if (scrollState > 0) {
                    scrollState = -1;
                }
            }
        }
        return 0;
}

    /**
     * Draws one pixel right and down of the centred position. Calling it in a dark colour before
     * drawCenteredText gives the text a shadow.
     */
    public static void drawShadowText(String str, int y) {
        if (str == null) {
            return;
        }
        graphics.drawString(str, (128 / 2) + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The first label gets the level number appended, counted from 1. The last label is replaced
     * on the final level (level index 14) or when energy is gone.
     */
    public final boolean initResultScreen() {
        mainImage = loadImage(110);
        titleText = strings[61];
        buttonLabels = new String[4];
        for (int i = 0; i < buttonLabels.length; i++) {
            buttonLabels[i] = strings[62 + i];
        }
        if (level + 1 == 15 || energy <= 0) {
            buttonLabels[3] = strings[66];
        }
        
        if (energy > 0) {
            TerMidlet.playMidi(166);
            subtitleText = strings[67];
        } else {
            subtitleText = strings[68];
        }
        
        buttonLabels[0] += " " + (level + 1);
        
        // roundBonus rewards the energy left: energy × 10000 / 180 on difficulty 0, × 15000 / 180
        // otherwise. Example: 90 energy gives 5000 or 7500, and none gives 0. Both bonuses are
        // added to score here, once per init.
        roundBonus = (energy > 0 ? energy : 0) * ((difficulty == 0) ? 10000 : 15000) / 180;
        
        score += roundBonus + bonusPoints;
        return true;
    }

    /**
     * The body is read only when the server reports a positive length. Otherwise nothing is read
     * and downloadedData is null, so the generic error shows.
     */
    private static void fetchLeaderboardData() throws Exception {
        connection = (HttpConnection) Connector.open(requestUrl);
        connection.setRequestMethod(HttpConnection.GET);
        // The connection and stream are held in static fields while the request runs and set back
        // to null after closing.
        connection.setRequestProperty("Cache-Control", "no-transform");
        dataIn = connection.openDataInputStream();
        int len = (int) connection.getLength();
        downloadedData = null;
        if (len > 0) {
            downloadedData = new byte[len];
            dataIn.readFully(downloadedData, 0, downloadedData.length);
        }
        dataIn.close();
        dataIn = null;
        connection.close();
        connection = null;
    }
    public static Image overlayImage;
    public static Image digitImage;
    public static Image heartImage;
    public static Image spriteAtlas;
    public static int offsetY;
    /**
     * For segments and notes, the index is the first entry still on screen. That entry's x is
     * absolute and each later x is a gap from the one before, summed as they are drawn.
     */
    public static int segmentCount, segmentIndex;
    public static byte[] segType;
    public static short[] segX;
    public static int noteIndex, noteCount;
    public static short[] noteX, noteY;
    public static byte[] noteType;
    public static Image skyImage, backdropImage;
    public static int effectX, effectY;
    public static int flashX, flashY;
    public static boolean showingDialog;
    public static int hitFlash;
    public boolean showNumbers;
    public static boolean levelCleared;
    /**
     * popupX of -255 means no popup. popupDelta moves it vertically each frame and the popupSrc
     * fields pick the atlas rectangle.
     */
    public static int popupX, popupY, popupSrcW, popupSrcH, popupSrcX, popupSrcY, popupDelta;
    public static ScrollingLabel dialog;
    public static boolean showingPause;
    public static Image pauseImage;

    /**
     * Type 1 rises by 4 px per frame and types 2 and 3 fall by 4. Any other type keeps the
     * previous source rectangle and delta. The sprite is centred on (l, t) using half its width
     * and height.
     */
    public static void setPopupSprite(int type, int l, int t) {
        switch (type) {
            case 1:
                popupDelta = -4;
                popupSrcX = 32;
                popupSrcY = 40 - 14;
                popupSrcW = 30 - 9;
                popupSrcH = 50 - 44;
                break;
            case 2:
                popupDelta = 4;
                popupSrcX = 84;
                popupSrcY = 48 - 16;
                popupSrcW = 90 - 84;
                popupSrcH = 80 - 64;
                break;
            case 3:
                popupDelta = 4;
                popupSrcX = 78;
                popupSrcY = 48 - 16;
                popupSrcW = 84 - 78;
                popupSrcH = 80 - 64;
                break;
        }
        popupX = l - (popupSrcW >> 1);
        popupY = t - (popupSrcH >> 1);
    }

    private static void wrapDataInput(byte[] data) {
        // Wrap the ByteArrayInputStream with DataInputStream to read multi-byte data types
        dataIn = new DataInputStream(new ByteArrayInputStream(data));
    }
    public static byte[] scriptData;
    /**
     * scrollDir 0 scrolls content left and 1 right. stepsLeft counts remaining waves plus the end
     * steps and is read from the level header.
     */
    public static byte scrollDir, backgroundId, foregroundId, levelSet, stepsLeft;
    /**
     * scriptPos is the read position in scriptData. scrollRemaining holds the pixels left to
     * scroll, scrollStep the current speed in pixels per frame, and scrollState is 1, -1 or 0 for
     * speeding up, braking and stopped.
     */
    public static int scriptPos, scrollRemaining, scrollStep, scrollState;
    public static int totalSpawns;
    /**
     * spawnCount is the number of spawns not yet placed in the current wave, and totalSpawns the
     * number of its enemies not yet removed. The other fields hold the decoded next spawn record.
     */
    public static int spawnCount, spawnDelay, spawnValue, spawnGroup, spawnSlot, spawnRoute;
    /**
     * The nine enemy slots. A group of 0 marks a free slot; groups 1 to 6 draw behind the note
     * lane and higher groups in front.
     */
    public static Enemy[] cells;
    public static int rowHeight;
    public static int containerTopY;
    public static int noteBaseY;
    public static int[] explosionX, explosionY;
    public static int[] explosionSize, explosionStage;
    /**
     * One row per lane sprite: source x, source y, width and height in spriteSheet.
     */
    public static int[][] levelLanes;
    public static int backdropX, overlayX, skyX;

    public final boolean initGameLevel() {
        bonusPoints = 0;
        downloadedData = null;
        showingDialog = false;
        showingPause = false;
        levelCleared = false;
        victory = false;
        // -255 marks no popup, explosionSize -1 an idle explosion slot, and -1 in flash and effect
        // means nothing to draw.
        popupX = -255;
        shakeY = 0;
        shakeX = 0;
        hitFlash = 0;

        loadLevelData();
        
        loadLevelImages();

        // Three sky heights make the playfield, capped at 127, centred vertically. Example: a
        // 32-px sky gives rowHeight 96, offsetY 15 and containerTopY 64.
        rowHeight = skyImage.getHeight() * 3;
        if (rowHeight > 127) {
            rowHeight = 127;
        }
        offsetY = (127 - rowHeight) / 2;
        if (offsetY < 0) {
            offsetY = 0;
        }
        containerTopY = (rowHeight / 3) * 2;

        cells = new Enemy[9];
        
        for (int i = 0; i < 9; i++) {
            cells[i] = new Enemy();
        }
        
        // loadLanes must come before loadNoteData, because note and segment gaps are built from
        // the lane widths.
        loadLanes();
        loadNoteData();
        // Example with rowHeight 96: 64 + 192/65 = 66.
        noteBaseY = (rowHeight / 3) * 2 + 2 * rowHeight / 65;

        spriteAtlas = loadImage(0);
        effectX = effectY = flashX = flashY = -1;
        hudY = 111;
        hudVel = 0;
        hudDelay = 0;
        explosionX = new int[9];
        explosionY = new int[9];
        explosionSize = new int[9];
        explosionStage = new int[9];
        
        for (int i = 0; i < 9; i++) {
            explosionSize[i] = -1;
        }
        
        TerMidlet.playMidi(165);
        return true;
    }

    /**
     * Drops every level reference so the next screen can load its own images. Enemy.releaseFrames
     * frees the shared enemy frames that loadLevelData created.
     */
    public final void releaseLevel() {
        mainImage = null;

        explosionX = explosionY = null;
        explosionSize = explosionStage = null;
        dialog = null;
        pauseImage = null;

        digitImage = null;
        spriteAtlas = null;
        
        Enemy.releaseFrames();
        scriptData = null;

        spriteSheet = null;
        
        clearArray(levelLanes);
        levelLanes = null;
 
        skyImage = backdropImage = overlayImage = null;
        
        noteType = null;
        noteX = noteY = null;

        segType = null;
        segX = null;
        clearArray(cells);
        cells = null;
        
        System.gc();
    }

    /**
     * Builds the multi-tap input from prompt string 35 and choices 32 to 34, starting from the
     * saved name, or empty when none is saved.
     */
    public final boolean initNameEntry() {
        String[] items = new String[3];
        for (int i = 0; i < 3; i++) {
            items[i] = strings[32 + i];
        }
        nameInput = new MultiTapInput(strings[35], items, playerName != null ? playerName : "");
        mainImage = loadImage(110);
        return true;
    }

    /**
     * Waits for the fetch thread, showing the blinking prompt. A reply whose first character is a
     * digit is passed to a new HighScores screen and returns 3. Any other reply text, or string 15
     * when there is none, becomes errorText and returns 25.
     */
    public final int handleFetchResult() {
        drawBlinkingPrompt();
        int key = TerMidlet.pressedKey;
        if (fetchDone) {
            requestUrl = null;
            responseText = null;
            if (downloadedData != null) {
                responseText = readFetchedText();
            }
            if (responseText != null && responseText.charAt(0) >= '0' && responseText.charAt(0) <= '9') {
                TerMidlet.scoreScreen = new HighScores(1);
                TerMidlet.scoreScreen.parseEntries(responseText);
                responseText = null;
                return 3;
            }
            if (responseText != null) {
                errorText = responseText;
            } else {
                errorText = strings[15];
            }
            responseText = null;
            return 25;
        }
        // Key -7 cancels. Clearing requestUrl makes a fetch that finishes later leave fetchDone
        // unset.
        if (key == -7) {
            requestUrl = null;
            return 1;
        }
        return -1;
    }

    /**
     * The sheet and table both come from levelSet: image 46 + levelSet and record 41 + levelSet.
     * The record starts with a row count, then four bytes per row.
     */
    public final void loadLanes() {
        spriteSheet = loadImage(46 + levelSet);
        byte tmpLanes[] = loadRecordData(41 + levelSet);

        int dataPos = 0;
        levelLanes = new int[(tmpLanes[dataPos++])][];
        for (int i = 0; i < levelLanes.length; i++) {
            levelLanes[i] = new int[4];
            levelLanes[i][0] = tmpLanes[dataPos++];
            // Source x and y are stored as unsigned bytes, so negatives gain 256: a byte of -56
            // becomes 200. Width and height are kept signed.
            if (levelLanes[i][0] < 0) {
                levelLanes[i][0] += 256;
            }

            levelLanes[i][1] = tmpLanes[dataPos++];
            if (levelLanes[i][1] < 0) {
                levelLanes[i][1] += 256;
            }
            levelLanes[i][2] = tmpLanes[dataPos++];
            levelLanes[i][3] = tmpLanes[dataPos++];
        }
    }

    /**
     * Converts script units to pixels at 128/87, truncating. Example: 87 gives 128, 10 gives 14.
     */
    public static short toPixels(short units) {
        return (short) ((128 * units) / 87);
    }

    //Загрузка массива всех надписей
    public static boolean loadStrings() {
        // Record 11 holds a short count followed by that many UTF strings. Any failure returns
        // false, and the constructor then ends the program's setup.
        try {
            wrapDataInput(loadRecordData(11));
            strings = new String[dataIn.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = dataIn.readUTF();
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Outlines and numbers each 42 px by rowHeight/3 grid cell that holds a live enemy. The number
     * idx+1 matches the key that hits it. Example: idx 5 is drawn at x 84 in the second row as
     * "6".
     */
    public final void drawGridNumbers() {
        int cellWidth = 42;
        int cellHeight = rowHeight / 3;
        String cellNumber;
        int laneCount = 3;

        int lineThickness = 1;
        int numWidth = graphics.getFont().charWidth('9');
        int bgTop = 0;
        int bgBottom = 16;
        for (int idx = 0; idx < 9; idx++) {
            for (int i = 0; i < 9; i++) {
                if (cells[i].group != 0) {
                    if (cells[i].isInCell(idx)) {
                        int gx = (idx % laneCount) * cellWidth;
                        int gy = (idx / laneCount) * cellHeight + offsetY;
                        if (showNumbers) {
                            cellNumber = String.valueOf(idx + 1);
                            resetClip();
                            graphics.setColor(16777215);
                            graphics.drawRect(gx, gy, cellWidth, cellHeight);
                            graphics.fillRect(gx, gy, numWidth + lineThickness, bgBottom - bgTop);
                            graphics.setColor(0);
                            graphics.drawString(cellNumber, gx + lineThickness, gy + lineThickness, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    }
                }
            }
        }
        // showNumbers flips each call, so the labels appear every other frame and blink.
        showNumbers = !showNumbers;
    }

    /**
     * A new best score is saved before the rank check. Rank 0 to 2 take their own strings; a lower
     * rank shows its number and a suffix. Example: rank 4 gives "5" + string 23. The last label
     * always shows the score.
     */
    public final boolean initEndScreen() {
        if (score > bestScore) {
            bestScore = score;
            saveProgress();
        }
        int rank= HighScores.findRank(score);
        if (rank >= 0) {
            subtitleText = titleText = rank==0? strings[16] : strings[17];
            buttonLabels = new String[3];
            buttonLabels[0] = strings[18];
            if (rank == 0) {
                buttonLabels[0] += strings[19];
                buttonLabels[1] = strings[20];
            } else {
                if (rank == 1) {
                    buttonLabels[0] += strings[21];
                } else if (rank == 2) {
                    buttonLabels[0] += strings[22];
                } else {
                    buttonLabels[0] += "" + (rank + 1) + strings[23];
                }
                buttonLabels[1] = strings[24];
            }
            buttonLabels[2] = "" + score + "!!!";
        }
        mainImage = loadImage(110);
        return true;
    }

    public final void drawFrontEnemies() {
        for (int i = 0; i < 9; i++) {
            if (cells[i].group > 6) {
                cells[i].draw(graphics);
            }
        }
    }
    
    public final int updateLevelIntro() {
        int yOfs,
                lx, ly;
        drawBackground();
        bounceHud();
        drawHud();
        resetClip();
        if (level == 0 && helpCount > 0) {
            yOfs = TerMidlet.proportionalFont.getHeight();
            lx = (128 - mainImage.getWidth()) / 2;
            ly = 10 + offsetY;
            graphics.setFont(TerMidlet.proportionalFont);
            drawImageAt(mainImage, lx, ly - 3);
            graphics.setColor(0);
            drawShadowText(buttonLabels[0], ly);
            drawShadowText(buttonLabels[1], ly + yOfs + 2);
            graphics.setColor(16777215);
            drawCenteredText(buttonLabels[0], ly);
            drawCenteredText(buttonLabels[1], ly + yOfs + 2);
        }

        int digitX;
        // Two-digit level numbers need 7 more pixels, so the heart and digits are re-centred.
        // Example: level index 11 draws glyph 1 from source x 7, then glyph 2 from x 14.
        if (level + 1 > 9) {
            lx = (128 - (heartImage.getWidth() + 18)) >> 1;
        } else {
            lx = (128 - (heartImage.getWidth() + 11)) >> 1;
        }
        ly = ((rowHeight - heartImage.getHeight()) >> 1) + 3 + offsetY;
        drawImageAt(heartImage, lx, ly);

        digitX = lx + heartImage.getWidth() + 4;
        ly += 2;
        if (level + 1 > 9) {
            HighScores.drawClippedImage(graphics, digitImage, digitX, ly, Graphics.LEFT | Graphics.TOP, 7, 0, 7, 12);
            digitX += 7;
            HighScores.drawClippedImage(graphics, digitImage, digitX, ly, Graphics.LEFT | Graphics.TOP, ((level + 1) % 10) * 7, 0, 7, 12);

        } else {
            HighScores.drawClippedImage(graphics, digitImage, digitX, ly, Graphics.LEFT | Graphics.TOP, (level + 1) * 7, 0, 7, 12);
        }
        // The intro lasts 30 frames unless key -6 or FIRE ends it early.
        animTimer++;
        if (animTimer > 30) {
            return 8;
        }
        int key = TerMidlet.pressedKey;
        if (key == -6 || key == Canvas.FIRE) {
            return 8;
        }
        return -1;
    }

    public static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 127);
    }

    /**
     * Returns 1 + 2 + ... + n, or 0 for n ≤ 0. Example: 8 gives 36.
     */
    public final int triangularSum(int n) {
        int res = 0;
        while (n > 0) {
            res += n;
            n--;
        }
        return res;
    }

    /**
     * Unlike most screens, returns 1 on confirm, -1 on key -7 and 0 to stay. The spare height is
     * split into label count + 1 equal gaps around the lines.
     */
    public final int updateTextDialog() {
        int img_w, img_h, y, dh;
        img_w = 128;
        img_h = 127;
        drawTitleScreen(titleText, subtitleText);
        y = mainImage.getHeight();
        if (img_h > 130) {
            Image logo = loadImage(84);
            graphics.drawImage(logo, img_w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += logo.getHeight();
        }
        graphics.setColor(0xFFFFFF);
        graphics.setFont(TerMidlet.proportionalBoldFont);
        dh = (img_h - y - mainImage.getHeight() - (buttonLabels.length * TerMidlet.proportionalBoldFont.getHeight())) / (buttonLabels.length + 1);
        y += dh;
        for (int i = 0; i < buttonLabels.length; i++) {
            graphics.drawString(buttonLabels[i], img_w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += graphics.getFont().getHeight() + dh;
        }
        if ((TerMidlet.pressedKey == -6) || (TerMidlet.pressedKey == Canvas.FIRE)) {
            return 1;
        } else if (TerMidlet.pressedKey == -7) {
            return -1;
        }
        return 0;
    }

    /**
     * Fills with the colour the caller set, then centres mainImage.
     */
    private final void drawFadeBackground() {
        graphics.fillRect(0, 0, 128, 127);
        graphics.drawImage(mainImage, 64, 63, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Tries a resource image at resourcePath(idx) first, then raw bytes from loadRecordData.
     * Returns null when neither gives data.
     */
    public static Image loadImage(int idx) {
        try {
            return Image.createImage(resourcePath(idx));
        } catch (Exception e) {
            byte[] data = loadRecordData(idx);
            return data != null? Image.createImage(data, 0, data.length) : null;
        }
    }

    //Получение массива байтов ресурса с номером idx
    public static byte[] loadRecordData(int idx) {
        // Sources are tried in order: the loaded bundle by id, then record 1 of a store named by
        // resourcePath, then the classpath file of that name. Failures fall through to the next
        // source, and null comes back only when all three fail.
        byte[] result=null;
        if (recordData != null) {
            int i;
            for (i = 0; i < recordData.length; i++) {
                if (idx == recordIds[i]) {
                    result = recordData[i];
                    break;
                }
            }
            if (result != null) {
                return result;
            }
        }
        try {
            recordStore = RecordStore.openRecordStore(resourcePath(idx), false);
            if (recordStore.getNumRecords() > 0) {
                result = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
        if (result == null) {
            try {
                InputStream inStream = TerMidlet.instance.getClass().getResourceAsStream(resourcePath(idx));
                if (inStream != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The file is read in 1000-byte chunks into a growing buffer, so its size does
                    // not need to be known.
                    result = new byte[1000];
                    int len;
                    while ((len = inStream.read(result)) > 0) {
                        baos.write(result, 0, len);
                    }
                    inStream.close();
                    return baos.toByteArray();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Puts the body behind a two-byte big-endian length so that readUTF can decode it as modified
     * UTF-8. Example: a 5-byte body gets 0x00 0x05 in front. A decode failure returns null.
     */
    public final String readFetchedText() {
        try {
            byte[] b = new byte[downloadedData.length + 2];
            System.arraycopy(downloadedData, 0, b, 2, downloadedData.length);
            b[0] = (byte) ((downloadedData.length >> 8) & 0xff);
            b[1] = (byte) (downloadedData.length & 0xff);
            wrapDataInput(b);
            return dataIn.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * May return negative values. Callers take a remainder and then flip the sign or add it to a
     * centre.
     */
    public static int nextRandom() {
        return rng.nextInt();
    }
    public static boolean victory;

    /**
     * animTimer 120 gives updateSplashScreen four 30-frame stages. Only a missing first image
     * fails the init.
     */
    public final boolean initSplashScreen() {
        mainImage = loadImage(59);
        overlayImage = loadImage(108);
        animTimer = 120;
        if (mainImage == null) {
            return false;
        }
        return true;
    }

    public final void drawHud() {
        resetClip();

        graphics.setColor(0); //Цвет заливки
        graphics.fillRect(0, 0, 128, offsetY); //Верхняя черная часть
        // Black bands cover the areas above and below the playfield, so layers drawn past
        // rowHeight are hidden.
        graphics.fillRect(0, offsetY + rowHeight, 128, offsetY + 16); //Нижняя черная часть

        HighScores.drawClippedImage(graphics, spriteAtlas, 111, hudY, Graphics.TOP | Graphics.LEFT, 0, 32, 17, 16);
        HighScores.drawClippedImage(graphics, spriteAtlas, 117, hudY, Graphics.TOP | Graphics.LEFT, 84, 32, 6, 16);
        if (TerMidlet.pressedKey != '*' || ammo > 0) {
            HighScores.drawClippedImage(graphics, spriteAtlas, 123, hudY + 5, Graphics.TOP | Graphics.LEFT, 32 + ammo * 4, 0, 4, 6);//Цифра количества ammo
        }
        HighScores.drawClippedImage(graphics, spriteAtlas, 71, hudY, Graphics.TOP | Graphics.LEFT, 0, 32, 40, 16);
        HighScores.drawClippedImage(graphics, spriteAtlas, 0, hudY, Graphics.TOP | Graphics.LEFT, 7, 32, 71, 16);
        graphics.setColor(0);
        graphics.fillRect(8, hudY + 5, 62, 1); //Верхняя тонкая полоса над шкалой энергии
        graphics.fillRect(8, hudY + 5 + 6 - 1, 62, 1); //Нижняя тонкая полоса под шкалой энергии
        graphics.fillRect(8, hudY + 5, 1, 5);//Левая
        graphics.fillRect(70, hudY + 5, 1, 5);//Правая
        graphics.setColor(0xFF0000);
        // Bars are 59 px at 180. Example: 90 energy gives 29 px. A positive shield is drawn in
        // blue over the start of the red energy bar.
        graphics.fillRect(10, hudY + 7, (59 * energy / 180), 2); //Шкала энергии
        if (shield > 0) {
            graphics.setColor(0xFF);
            graphics.fillRect(10, hudY + 7, (59 * shield / 180), 2);
        }

        HighScores.drawClippedImage(graphics, spriteAtlas, 1, hudY, Graphics.TOP | Graphics.LEFT, 78, 32, 6, 16);
        // The digit count centres the score. Digits are drawn right to left from 91 + digits × 2,
        // 4 px apart. Example: 1234 puts 4 at 99 and 1 at 87.
        int rest = score + bonusPoints;
        int digits = 0;
        do {
            digits++;
            rest /= 10;
        } while (rest > 0);

        int digitX = 91 + digits * 4 / 2;
        int value = score + bonusPoints;
        do {
            HighScores.drawClippedImage(graphics, spriteAtlas, digitX, hudY + 5, Graphics.TOP | Graphics.LEFT, 32 + ((value % 10) * 4), 0, 4, 6);//Цифры очков справа налево
            digitX -= 4;
            value /= 10;
        } while (value > 0);
        // Moving up stops at 111, which starts a 12-frame hold. After the hold the HUD moves down
        // 4 px per frame and stops at 127.
        hudY += hudVel;
        if (hudY < 111) {
            hudY = 111;
            if (hudVel != 0) {
                hudVel = 0;
                hudDelay = 12;
            }
        }

        if (hudY >= 127) {
            hudY = 127;
            hudVel = 0;
        }

        if (hudVel == 0 && hudY < 127) {
            hudDelay--;
            if (hudDelay < 0) {
                hudVel = 4;
            }
        }
    }

    public final void loadSaveData() {
        byte[] data = null;
        try {
            recordStore = HighScores.openStore("rn", true);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
        // The name defaults to empty so saveProgress can always write it.
        playerName = "";
        if (data != null) {
            wrapDataInput(data);
            try {
                // Field order must match saveProgress: soundSetting, vibrationSetting, name,
                // launchCount, bestScore, playerId. A short or damaged record stops at the first
                // failing read, and later fields keep their current values.
                soundSetting = dataIn.readByte();
                vibrationSetting = dataIn.readByte();
                playerName = dataIn.readUTF();
                launchCount = dataIn.readByte();
                // launchCount counts up to 3, and each launch below that restores helpCount to
                // 2. The new stage is stored only at the next saveProgress.
                if (launchCount < 3) {
                    launchCount++;
                    helpCount = 2;
                }
                bestScore = dataIn.readInt();
                playerId = dataIn.readInt();
            } catch (Exception e) {
            }
        } else {
            // No saved record yet, so defaults are written at once and the next launch finds a
            // record.
            saveProgress();
        }
    }

    public final int updateResultScreen() {
        int img_w, img_h, y, yofs, dh;
        img_w = 128;
        img_h = 127;
        drawTitleScreen(titleText, subtitleText);
        y = mainImage.getHeight();
        if (img_h > 130) {
            Image logo = loadImage(84);
            graphics.drawImage(logo, img_w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += logo.getHeight() + 2;
        }
        graphics.setColor(16777215);
        graphics.setFont(TerMidlet.proportionalBoldFont);
        graphics.drawString(buttonLabels[0], img_w / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += TerMidlet.proportionalBoldFont.getHeight();

        // dh spreads the spare height into label count + 2 gaps. When space is short, the lines
        // are pushed to fit above the bottom bar with no gaps.
        dh = (img_h - y - mainImage.getHeight() - (buttonLabels.length * TerMidlet.boldFont.getHeight())) / (buttonLabels.length + 2);
        if (dh < 0) {
            yofs = (img_h - (buttonLabels.length * TerMidlet.boldFont.getHeight()) - mainImage.getHeight());
            dh = 0;
        } else {
            yofs = y + dh / 2;
        }

        int val = 0;
        for (int i = 1; i < buttonLabels.length; i++) {
            // Label 1 shows bonusPoints, label 2 roundBonus and the last label the total score,
            // which initResultScreen has already updated.
            val = i == 1 ? bonusPoints : (i == 2 ? roundBonus : score);
            if ((i == buttonLabels.length - 1)) {
                graphics.setFont(TerMidlet.proportionalBoldFont);
                graphics.setColor(16711680);
                yofs += dh;
            } else {
                graphics.setFont(TerMidlet.boldFont);
                graphics.setColor(16777215);
            }
            yofs += graphics.getFont().getHeight() + dh;
            graphics.drawString(new StringBuffer().append(buttonLabels[i]).append(" ").append(val).toString(), img_w / 2, yofs, Graphics.HCENTER | Graphics.TOP);
            graphics.setFont(TerMidlet.proportionalFont);
        }
        if ((TerMidlet.pressedKey == -6) || (TerMidlet.pressedKey == Canvas.FIRE)) {
            // Surviving the level with index 14 returns 20. Losing returns 10 whatever the level.
            if (level + 1 >= 15 && energy > 0) {
                return 20;
            }
            if (energy > 0) {
                // These are the levels with a bonus screen in initBonusScreen. Going there leaves
                // level unchanged; updateBonusScreen increments it on confirm.
                if (level == 2 || level == 5 || level == 8 || level == 11) {
                    return 18;
                }
                level++;
                return 17;
            }
            return 10;
        }
        return -1;
    }

    public final int updateDifficultyScreen() {
        graphics.setFont(TerMidlet.boldFont);
        int lineHeight = TerMidlet.boldFont.getHeight();
        int msg_w, x, y;
        y = 63;
        msg_w = 128 - overlayImage.getWidth();
        x = (msg_w) >> 1;
        graphics.setClip(0, 0, 128, 127);
        clearScreen();
        graphics.drawImage(backdropImage, 64, 63 + (mainImage.getHeight()) / 2, Graphics.HCENTER | Graphics.VCENTER);
        drawImageAt(mainImage, 0, 0);
        drawImageAt(mainImage, backdropImage.getWidth(), 0);
        graphics.setFont(TerMidlet.boldFont);
        drawShadowText(strings[87], -1);
        graphics.setColor(0xFF0000);
        drawCenteredText(strings[87], -1);
        // frameTimer -1, as set by initDifficultyScreen, shows the choice. Confirming starts a
        // 10-frame countdown, and reaching 0 returns 17.
        if (frameTimer == 0) {
            return 17;
        }
        if (frameTimer > 0) {
            frameTimer--;
            return -1;
        }
        drawImageAt(overlayImage, x, y - 3);
        // The chosen line is white with a black shadow and the other red with a dark red shadow.
        if (difficulty == 1) {
            graphics.setColor(0);
            drawShadowText(buttonLabels[0], y);
            graphics.setColor(33, 0, 0);
            drawShadowText(buttonLabels[1], y + lineHeight + 2);
            graphics.setColor(16777215);
            drawCenteredText(buttonLabels[0], y);
            graphics.setColor(0xFF0000);
            drawCenteredText(buttonLabels[1], y + lineHeight + 2);
        } else {
            graphics.setColor(33, 0, 0);
            drawShadowText(buttonLabels[0], y);
            graphics.setColor(0);
            drawShadowText(buttonLabels[1], y + lineHeight + 2);
            graphics.setColor(0xFF0000);
            drawCenteredText(buttonLabels[0], y);
            graphics.setColor(16777215);
            drawCenteredText(buttonLabels[1], y + lineHeight + 2);
        }
        // Down or '8' selects difficulty 1 and up or '2' selects 0. Confirming starts the
        // countdown without leaving, and -7 returns 1.
        switch (TerMidlet.pressedKey) {
            case -6:
            case Canvas.FIRE:
                frameTimer = 10;
                break;
            case -7:
                return 1;
            case Canvas.DOWN:
            case '8':
                difficulty = 1;
                break;
            case Canvas.UP:
            case '2':
                difficulty = 0;
                break;
        }
        return -1;

    }

    public static void resetClip() {
        graphics.setClip(0, 0, 128, 127);
    }

    /**
     * Empties every occupied cell, removes it from totalSpawns and adds 300 bonus points per cell
     * when addScore is set. levelCleared makes runFrame flash red and shake the screen next frame.
     */
    public static void clearBoard(boolean addScore) {
        levelCleared = true;
        for (int k = 0; k < 9; k++) {
            if ((cells[k].group != 0)) {
                if (addScore) {
                    bonusPoints += 300;
                }
                cells[k].health = 0;
                if (cells[k].health <= 0) {
                    cells[k].group = 0;
                    totalSpawns--;
                }
            }
        }
    }

    /**
     * animTimer counts up from 0. The image holds still until frame 80, then drops by (127 -
     * startY) × 5 × (t - 80) / 100. Example: startY 20 at frame 90 gives 73.
     */
    public final int updateFinaleScreen() {
        int px,
                py;
        animTimer++;
        px = (128 - mainImage.getWidth()) >> 1;
        py = (127 - mainImage.getHeight()) >> 1;
        py -= 10;
        graphics.setClip(0, 0, 128, 127);
        clearScreen();
        int t1 = 80;
        int t2 = t1 + 20;
        if (animTimer > t1) {
            int startY = ((127 - mainImage.getHeight()) >> 1) - 10;
            py = startY + ((127 - startY) * 5 * (animTimer - t1)) / t2;
        }
        graphics.drawImage(mainImage, px, py, Graphics.TOP | Graphics.LEFT);
        // From frame 20, two 17 by 14 clips show frames from an overlay strip 14 px tall per row.
        // Before 60 a 13-frame cycle shows row 1 on phase 1 and row 0 on phases 2 and 3. After
        // that, row 0 shows until 63 and row 1 until 66; row 2 then holds with string 78.
        if (animTimer > 20) {
            graphics.setClip(px + 10, py + 38, 17, 14);
            if (animTimer < 60) {
                int phase = animTimer % 13;
                if (phase != 0) {
                    if (phase == 1) {
                        drawImageAt(overlayImage, px + 10, py + 38 - 14);
                        graphics.setClip(px + 35, py + 35, 17, 14);
                        drawImageAt(overlayImage, px + 35 - 17, py + 35 - 14);
                    } else if (phase < 4) {
                        drawImageAt(overlayImage, px + 10, py + 38);
                        graphics.setClip(px + 35, py + 35, 17, 14);
                        drawImageAt(overlayImage, px + 35 - 17, py + 35);
                    }
                }
            } else if (animTimer < 63) {
                drawImageAt(overlayImage, px + 10, py + 38);
                graphics.setClip(px + 35, py + 35, 17, 14);
                drawImageAt(overlayImage, px + 35 - 17, py + 35);
            } else if (animTimer < 66) {
                drawImageAt(overlayImage, px + 10, py + 38 - 14);
                graphics.setClip(px + 35, py + 35, 17, 14);
                drawImageAt(overlayImage, px + 35 - 17, py + 35 - 14);
            } else {
                drawImageAt(overlayImage, px + 10, py + 38 - 28);
                graphics.setClip(px + 35, py + 35, 17, 14);
                drawImageAt(overlayImage, px + 35 - 17, py + 35 - 28);
                graphics.setColor(255);

                graphics.setClip(0, 0, 128, 127);
                graphics.drawString(strings[78], 128 >> 1, 127 - graphics.getFont().getHeight() - 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        int key = TerMidlet.pressedKey;
        // Ends on key -6, FIRE or -7, or by itself after frame 120. A score that ranks goes to 19,
        // otherwise 1.
        if (key != -6 && key != Canvas.FIRE && key != -7 && animTimer <= t2 + 20) {
            return -1;
        }
        if (HighScores.findRank(score) >= 0) {
            return 19;
        }
        return 1;
    }
    
    /**
     * Black box with a blue frame and a white frame offset by one pixel, used behind labels and
     * prompts.
     */
    public final Image createButtonImage(int img_w, int img_h) {
        Image res = Image.createImage(img_w, img_h);
        Graphics gres = res.getGraphics();
        gres.setColor(0x000000);
        gres.fillRect(0, 0, res.getWidth(), res.getHeight());
        gres.setColor(0xFF);
        gres.drawRect(1, 1, res.getWidth() - 2, res.getHeight() - 2);
        gres.setColor(0xFFFFFF);
        gres.drawRect(0, 0, res.getWidth() - 2, res.getHeight() - 2);
        return res;
    }

    /**
     * Tiles mainImage across the top and at y 111, then draws the title at the top and the
     * optional status at y 110, both in red with black shadows.
     */
    public static void drawTitleScreen(String title, String status) {

        graphics.setClip(0, 0, 128, 127);

        clearScreen();
        for (int x = 0; x < 128; x += mainImage.getWidth()) {
            drawImageAt(mainImage, x, 0);
            drawImageAt(mainImage, x, 111);
        }

        graphics.setFont(TerMidlet.boldFont);
        graphics.setColor(0x000000);
        drawShadowText(title, -1);
        if (status != null) {
            drawShadowText(status, 110);
        }
        graphics.setColor(0xFF0000);
        drawCenteredText(title, -1);
        if (status != null) {
            drawCenteredText(status, 110);
        }
    }

    /**
     * Segments move at half the scroll speed. Direction 0 advances the head index once a segment
     * is two thirds of its width off the left edge; the next segment's gap becomes absolute by
     * adding the previous x. The last segment stays the head.
     */
    public final void updateSegmentsX() {
        int j;
        switch (scrollDir) {
            case 0:
                segX[segmentIndex] -= (scrollStep >> 1);
                j = levelLanes[segType[segmentIndex]][2];
                j -= j / 3;
                if (segX[segmentIndex] <= -j) {
                    if (segmentIndex == segmentCount - 1) {
                        break;
                    }
                    segmentIndex++;
                    segX[segmentIndex] += j + segX[segmentIndex - 1];
                    segX[segmentIndex] -= j;
                }
                break;
            case 1:
                segX[segmentIndex] += (scrollStep >> 1);
                if (segX[segmentIndex] >= 128) {
                    if (segmentIndex == segmentCount - 1) {
                        break;
                    }
                    segmentIndex++;
                    segX[segmentIndex] += segX[segmentIndex - 1];
                }
                break;
        }
    }
    
    /**
     * Notes move at full scroll speed. Direction 0 advances once a note is fully off the left
     * edge, direction 1 once it passes x 128. The next note's stored gap is turned into an
     * absolute x by adding the previous note's x.
     */
    public final void updateNotesX() {
        if (scrollDir == 0) {
            noteX[noteIndex] -= scrollStep;
            int width = levelLanes[noteType[noteIndex]][2];
            if (noteX[noteIndex] <= -width) {
                if (noteIndex == noteCount - 1) {
                    return;
                }
                noteIndex++;
                noteX[noteIndex] += width + noteX[noteIndex - 1];
                noteX[noteIndex] -= width;
            }
        } else if (scrollDir == 1) {
            noteX[noteIndex] += scrollStep;
            if (noteX[noteIndex] >= 128) {
                if (noteIndex == noteCount - 1) {
                    return;
                }
                noteIndex++;
                noteX[noteIndex] += noteX[noteIndex - 1];
            }
        }
    }

    /**
     * Sends score, URL-encoded name and player id as GET parameters. t is 0 when nextScreen is 23
     * or 27, otherwise -1. fetchDone must be false before the thread starts, so handleFetchResult
     * waits for this request.
     */
    public final boolean submitScore() {
        requestUrl = new StringBuffer().append(leaderboardUrl).append("?score=").append(score).append("&name=").append(urlEncode(playerName)).
            append("&id=").append(playerId).append("&t=").toString();

        if (TerMidlet.nextScreen == 23 || TerMidlet.nextScreen == 27) {
            requestUrl += "0";
        } else {
            requestUrl += "-1";
        }
        fetchDone = false;
        new Thread(this).start();
        return true;
    }
    //
    //Наименование: drawSegments
    //Описание: отрисовка сегментов, каждый собирается из четырёх углов картинки
    //
    public final void drawSegments() {
        int x = 0;
        int offset = 0;
        int srcX, srcY, segWidth, segHeight;

        // Segments are skipped entirely for foregroundId 3 and 4.
        if (foregroundId != 4 && foregroundId != 3) {
            for (int i = segmentIndex; i < segmentCount; i++) {
                x += segX[i];
                if (x > 128) {
                    return;
                }

                srcX = levelLanes[segType[i]][0];
                srcY = levelLanes[segType[i]][1];
                segWidth = levelLanes[segType[i]][2];
                segHeight = levelLanes[segType[i]][3];

                // Drawing stops at the first segment off the right edge, or at one that ends left
                // of the screen after shrinking to four fifths.
                if (x + segWidth * 4 / 5 <= 0) {
                    return;
                }
                // Shrunk segments sit with their bottom 2 px above containerTopY.
                offset = containerTopY - 2 - segHeight * 4 / 5;

                // Each segment is drawn at four fifths size from its four corners: the left and
                // top two fifths, plus the right and bottom two fifths taken from three fifths in,
                // so the middle fifth is dropped. Example: width 30 draws two 12-px halves, the
                // right one taken from x + 18.
                HighScores.drawClippedImage(graphics, spriteSheet, x, offset, Graphics.TOP | Graphics.LEFT, srcX, srcY, segWidth * 2 / 5, segHeight * 2 / 5);
                HighScores.drawClippedImage(graphics, spriteSheet, x + segWidth * 2 / 5, offset, Graphics.TOP | Graphics.LEFT, srcX + segWidth * 3 / 5, srcY, segWidth * 2 / 5, segHeight * 2 / 5);
                HighScores.drawClippedImage(graphics, spriteSheet, x, offset + segHeight * 2 / 5, Graphics.TOP | Graphics.LEFT, srcX, srcY + segHeight * 3 / 5, segWidth * 2 / 5, segHeight * 2 / 5);
                HighScores.drawClippedImage(graphics, spriteSheet, x + segWidth * 2 / 5, offset + segHeight * 2 / 5, Graphics.TOP | Graphics.LEFT, srcX + segWidth * 3 / 5, srcY + segHeight * 3 / 5, segWidth * 2 / 5, segHeight * 2 / 5);
            }
        }
    }
    
    
    /**
     * True when no cell has this group number.
     */
    public final boolean isGroupFree(int group) {
        for (int i = 0; i < 9; i++) {
            if (cells[i].group == group) {
                return false;
            }
        }
        return true;
    }

    public final void drawNotesLane() {
        int x = 0;
        for (int i = noteIndex; i < noteCount; i++) {
            x += noteX[i];
            if (x > 128) {
                return;
            }
            int srcX = levelLanes[noteType[i]][0];
            int srcY = levelLanes[noteType[i]][1];
            int segWidth = levelLanes[noteType[i]][2];
            int segHeight = levelLanes[noteType[i]][3];
            if (x + segWidth <= 0) {
                return;
            }
            // Notes sit on the bottom of the playfield, lowered by their scaled noteY.
            int segOffset = rowHeight - levelLanes[noteType[i]][3];
            segOffset += noteY[i];
            HighScores.drawClippedImage(graphics, spriteSheet, x, segOffset, Graphics.TOP | Graphics.LEFT, srcX, srcY, segWidth, segHeight);
        }
    }

    /**
     * Shows string 77 until a key or until frameTimer counts down to 0, then returns 14.
     */
    public final int updateGoodbyeText() {
        clearScreen();
        graphics.setFont(TerMidlet.proportionalBoldFont);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(strings[77], 64, 63 - TerMidlet.proportionalBoldFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        frameTimer--;
        if ((TerMidlet.pressedKey == -6) || (TerMidlet.pressedKey == Canvas.FIRE) || (frameTimer == 0)) {
            return 14;
        }
        return -1;
    }

    public final int updateLostGameText() {
        int txtWait = 30;
        clearScreen();
        if (frameTimer > txtWait) {
            // frameTimer must not exceed 40 here, or the grey value goes negative and setColor
            // rejects it. Above 30 it fades in from black (40 gives 0, 31 gives 229). From 21 to
            // 30 it is white. From 20 down it fades through red to black (20 gives 255,50,50; 10
            // gives 127,25,25).
            int x = (255 * (40 - frameTimer)) / 10;
            graphics.setColor(x, x, x);
        } else if (frameTimer > 20) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor((255 * frameTimer) / 20, (50 * frameTimer) / 20, (50 * frameTimer) / 20);
        }
        graphics.setFont(TerMidlet.proportionalBoldFont);
        drawCenteredText(strings[75], 63 - (7 * TerMidlet.proportionalBoldFont.getHeight()) / 5);
        drawCenteredText(strings[76], 63);
        frameTimer--;
        // A score that ranks goes to 19, otherwise 1.
        if ((TerMidlet.pressedKey == -6) || (TerMidlet.pressedKey == Canvas.FIRE) || (frameTimer == 0)) {
            if (HighScores.findRank(score) >= 0) {
                return 19;
            }
            return 1;
        }
        return -1;
    }

    public static void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A popup moves by popupDelta each frame and is cleared once it leaves the playfield, below
     * rowHeight or above its own height.
     */
    public final void updatePopup() {
        if (popupX > -255) {
            HighScores.drawClippedImage(graphics, spriteAtlas, popupX, popupY + offsetY, Graphics.TOP | Graphics.LEFT, popupSrcX, popupSrcY, popupSrcW, popupSrcH);
            popupY += popupDelta;
            if ((popupY > rowHeight) || (popupY < -popupSrcH)) {
                popupX = -255;
            }
        }
    }

    public final boolean initGameOverScreen() {
        
        mainImage = loadImage(58);
            
        overlayImage = loadImage(108);
        
        TerMidlet.playMidi(170);
        return true;
    }

    public final void releaseImages() {
        mainImage = overlayImage = null;
        nameInput = null;
    }
    public static Image spriteSheet;

    /**
     * Header bytes are scrollDir, backgroundId, a gap byte, foregroundId, levelSet, stepsLeft and
     * the enemy frame count. One enemy type index per frame follows. scriptPos is left on the
     * first scroll-distance byte, which updatePlayerInput later skips together with the spawn
     * count.
     */
    public final void loadLevelData() {
        scriptData = loadRecordData(61 + level);
        byte tmpLevel[] = loadRecordData(25);
        // The first byte of record 25 is dropped before the rest is handed to Enemy.loadFrame.
        byte[] data = new byte[tmpLevel.length - 1];
        System.arraycopy(tmpLevel, 1, data, 0, tmpLevel.length - 1);

        scrollDir = scriptData[0];
        backgroundId = scriptData[1];
        int startGap = scriptData[2];
        foregroundId = scriptData[3];
        levelSet = scriptData[4];
        stepsLeft = scriptData[5];
        byte frameCount = scriptData[6];
        
        scriptPos = 7;
        Enemy.frames = new TileStrip[frameCount];
        Enemy.frameData = new byte[frameCount * 13];
        
        for (int i = 0; i < frameCount; i++) {
            byte enemyTypeIdx = scriptData[scriptPos];
            scriptPos++;
            Enemy.loadFrame(i, enemyTypeIdx, data);
        }
        
        // The scroll starts from rest and speeds up toward the first wave.
        scrollRemaining = toPixels(scriptData[scriptPos]);
        scrollStep = 0;
        scrollState = 1;
    }

    /**
     * Both note and segment records hold a count, then per entry a lane type and a gap (notes add
     * a y byte). A nonzero gap is converted by toPixels. Later on, the gaps are summed into x
     * positions by the draw and update methods.
     */
    public final void loadNoteData() {
        byte[] data = loadRecordData(26 + level);
        noteCount = data[0];
        noteType = new byte[noteCount];
        noteX = new short[noteCount];
        noteY = new short[noteCount];
        int d = 1;
        for (int i = 0; i < noteCount; i++) {
            noteType[i] = data[d++];
            noteX[i] = data[d++];
            // A gap of 0 places entries edge to edge: by the previous width when scrolling left,
            // or by minus its own width when scrolling right. The first entry stays at 0.
            if (noteX[i] == 0) {
                if (i > 0) {
                    switch (scrollDir) {
                        case 0:
                            noteX[i] = (short) levelLanes[noteType[i - 1]][2];
                            break;
                        case 1:
                            noteX[i] = (short) -levelLanes[noteType[i]][2];
                            break;
                    }
                }
            } else {
                noteX[i] = toPixels(noteX[i]);
            }
            noteY[i] = data[d++];
            // y is scaled by 65 / rowHeight. Example: 20 with rowHeight 96 gives 13.
            noteY[i] = (short) ((noteY[i] * 65) / rowHeight);
        }
        noteIndex = 0;


        data = loadRecordData(85 + level);
        segmentCount = data[0];
        segType = new byte[segmentCount];
        segX = new short[segmentCount];
        d = 1;
        for (int i = 0; i < segmentCount; i++) {
            segType[i] = data[d++];
            segX[i] = data[d++];
            // A zero segment gap is two thirds of the width, so segments overlap. Example: width
            // 30 gives 20.
            if (segX[i] == 0) {
                if (i > 0) {
                    switch (scrollDir) {
                        case 0:
                            segX[i] = (short) (levelLanes[segType[i - 1]][2] - (levelLanes[segType[i - 1]][2] / 3));
                            break;
                        case 1:
                            segX[i] = (short) -(levelLanes[segType[i]][2] - (levelLanes[segType[i]][2] / 3));
                            break;
                    }
                }
            } else {
                segX[i] = toPixels(segX[i]);
            }
        }
        segmentIndex = 0;
    }

    public final void releaseStrings() {
        mainImage = null;
        titleText = subtitleText = null;

        clearArray(buttonLabels);
        buttonLabels = null;
    }
    public static RecordStore recordStore;

    public static void saveProgress() {
        try {
            // The store is deleted and rebuilt so it holds a single record 1 for loadSaveData.
            // Errors are ignored. A null playerName stops the write after soundSetting and
            // vibrationSetting, and that short record is still stored.
            HighScores.deleteStore("rn");
        } catch (Exception e) {
        }
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try {
            dos.writeByte(soundSetting);
            dos.writeByte(vibrationSetting);
            dos.writeUTF(playerName);
            dos.writeByte(launchCount);
            dos.writeInt(bestScore);
            dos.writeInt(playerId);
        } catch (Exception e) {
        }

        // The buffer is written even if an earlier write failed, so the stored record holds
        // whatever fields were written.
        try {
            recordStore = HighScores.openStore("rn", true);
            byte[] data = baos.toByteArray();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception ex) {
        }
    }

    /**
     * One gameplay frame. Returns 9 to leave the level and -1 to stay.
     */
    public final int runFrame() {
        // While the dialog is open, nothing else is drawn and the key is consumed. A key that ends
        // the dialog with flag 0x200 sets energy to 0 and returns 9; any other ending closes the
        // dialog.
        if (showingDialog) {
            if (dialog == null) {
                dialog = new ScrollingLabel(16, strings[79]);
            } else {
                dialog.paint(graphics);
                int key = TerMidlet.pressedKey;
                if (key != -1) {
                    if (dialog.handleKey(key) != -1) {
                        if ((dialog.getFlags() & 0x200) == 0x200) {
                            energy = 0;
                            return 9;
                        } else {
                            showingDialog = false;
                            dialog = null;
                        }
                    }
                } else {
                    dialog.reset();
                }
            }
            TerMidlet.pressedKey = -1;
            return -1;
        }
        boolean doScroll;
        doScroll = false;
        Thread.yield();
        int key = TerMidlet.pressedKey;
        TerMidlet.pressedKey = -1;
        // Script and input advance only when not paused, not flashing, alive and not shaking.
        if (!showingPause && !levelCleared && energy > 0 && shakeX == 0 && shakeY == 0) {
            switch (updatePlayerInput(key)) {
                case 0:
                    doScroll = true;
                    break;
                case 1:
                    doScroll = false;
                    break;
                case 2:
                    return 9;
            }
        }
        if (!showingPause) {
            // A board clear shows one full red frame and starts a 16-px vertical shake.
            if (levelCleared) {
                shakeY = -16;
                shakeX = 0;
                levelCleared = false;
                graphics.setColor(16711680);
                graphics.fillRect(0, 0, 128, 127);
                return -1;
            }
            // Shake flips sign and keeps 9/10 each frame. From -16 it goes 14, -12, 10, -9, 8, -7,
            // 6, -5, 4, -3, 2, -1, 0.
            shakeY = -(shakeY * 9) / 10;
            shakeX = -(shakeX * 9) / 10;
        }
        if (shakeY != 0 || shakeX != 0) {
            graphics.translate(shakeX, shakeY);
        }
        // Layers scroll at a quarter, half and full speed for depth.
        if (doScroll) {
            skyX = wrapScroll(skyImage, skyX, scrollStep >> 2);
            backdropX = wrapScroll(backdropImage, backdropX, scrollStep >> 1);
            overlayX = wrapScroll(overlayImage, overlayX, scrollStep);
            updateSegmentsX();
            updateNotesX();
        }
        drawBackground();
        if (!showingPause) {
            clearFlashEffect();
            clearEffect();
        }
        drawExplosions();
        updatePopup();
        // Cell numbers appear only on the first two levels while unpaused.
        if (level < 2 && !showingPause) {
            drawGridNumbers();
        }
        drawHud();
        resetClip();
        // On death a red band grows 4 px per frame from the top as frameTimer drops; from 30 it
        // starts 7 px tall. Victory shows only the message. At frameTimer 0 the method returns 9,
        // and while dead it returns before any key is handled.
        if (energy <= 0 || victory) {
            showingPause = false;
            graphics.setColor(200, 0, 0);
            if (energy <= 0) {
                graphics.fillRect(0, offsetY, 128, 127 - 4 * frameTimer);
            }
            if (frameTimer <= 0) {
                victory = false;
                return 9;
            }
            graphics.setColor(0);
            if (!showingPause) {
                frameTimer--;
            }
            if (victory) {
                titleText = strings[86];
            } else {
                titleText = strings[68];
            }
            int mw = TerMidlet.proportionalFont.stringWidth(titleText);
            int y = 48;
            Image box = createButtonImage(mw + 8, TerMidlet.proportionalFont.getHeight() + 8);
            graphics.setFont(TerMidlet.proportionalFont);
            graphics.drawImage(box, 64, y - 4, Graphics.TOP | Graphics.HCENTER);
            drawShadowText(titleText, y);
            graphics.setColor(16777215);
            drawCenteredText(titleText, y);
            if (energy <= 0) {
                return -1;
            }
        }
        // Key -7 opens the dialog on the next frame and stops the music.
        if (key == -7) {
            showingDialog = true;
            TerMidlet.stopMidi(-1);
        }
        // The pause image is loaded on first use. Key -6 or FIRE toggles the pause on and off.
        if (showingPause) {
            if (pauseImage == null) {
                pauseImage = loadImage(107);
            }
            graphics.drawImage(pauseImage, (128 - pauseImage.getWidth()) / 2,
                    (rowHeight - pauseImage.getHeight()) / 2 + offsetY, Graphics.TOP | Graphics.LEFT);
            if ((key == -6) || (key == Canvas.FIRE)) {
                showingPause = false;
            }
            return -1;
        }
        if (key == -6 || key == Canvas.FIRE) {
            showingPause = true;
        }
        // hitFlash counts down the frames in which applyHit ignores new damage.
        if (hitFlash > 0) {
            hitFlash--;
        }
        return -1;
    }

    /**
     * nextScreen -2 is set first and becomes 14 if the bundle or strings fail to load. The rest
     * only runs after both loads succeed, because later steps use the strings.
     */
    public GameCanvas() {
        TerMidlet.nextScreen = -2;
        if (!loadBundle(null) || !loadStrings()) {
            TerMidlet.nextScreen = 14;
            return;
        }
        // String 83 gets the MIDlet version appended with string 84 as suffix, and 84 is then
        // released.
        strings[83] = strings[83] + TerMidlet.instance.getAppProperty("MIDlet-Version") + strings[84];
        
        strings[84] = null;
        
        rng.setSeed(System.currentTimeMillis());
        
        loadSaveData();
        
        leaderboardUrl = TerMidlet.instance.getAppProperty("URL-Leaderboard");
    }

    /**
     * Nulls each element so that the shared objects can be collected. A null array is ignored.
     */
    public static void clearArray(Object[] array) {
        for (int idx = 0; array != null && idx < array.length; idx++) {
            array[idx] = null;
        }
    }

    /**
     * Draws the 14 by 12 hit mark once, centred on the point from setFlashPosition, then clears
     * it.
     */
    public final void clearFlashEffect() {
        if (flashX >= 0) {
            flashX -= 7;
            flashY -= 6;
            HighScores.drawClippedImage(graphics, spriteAtlas, flashX, flashY + offsetY, Graphics.TOP | Graphics.LEFT, 63, 6, 14, 12);
            flashX = -1;
        }
    }

    /**
     * Draws the 32 by 32 damage mark once at the random spot from applyHit, then clears it.
     */
    public final void clearEffect() {
        if (effectX >= 0) {
            HighScores.drawClippedImage(graphics, spriteAtlas, effectX, effectY + offsetY, Graphics.TOP | Graphics.LEFT, 0, 0, 32, 32);
            effectX = -1;
        }
    }

    /**
     * Places the damage mark at x 0 to 95 and y 0 to rowHeight - 33. Damage counts only when
     * hitFlash is 0, then starts 10 safe frames on difficulty 0 or 5 otherwise. A shield takes
     * 17/20 of the damage, so 20 costs 17 shield; without one, energy loses it all and the HUD
     * rises.
     */
    public static void applyHit(int damage) {
        effectX = nextRandom() % 96;
        effectY = nextRandom() % (rowHeight - 32);
        if (effectX < 0) {
            effectX = -effectX;
        }
        if (effectY < 0) {
            effectY = -effectY;
        }
        if (hitFlash == 0) {
            TerMidlet.playMidi(167);
            if (difficulty == 0) {
                damage = (damage * 10) / 10;
            }
            if (shield > 0) {
                shield -= ((damage * 17) / 20);
                if (shield < 0) {
                    shield = 0;
                }
            } else {
                energy -= damage;
                bounceHud();
            }
            if (difficulty == 0) {
                hitFlash = 10;
            } else {
                hitFlash = 5;
            }
        }
    }

    /**
     * Centres on the sprite with a random shift below a quarter of its size each way. Example:
     * width 40 gives x + 20 plus -9 to 9.
     */
    public final void setFlashPosition(int x, int y, int w, int h) {
        flashX = x + (w >> 1) + ((GameCanvas.nextRandom()) % (w >> 2));
        flashY = y + (h >> 1) + ((GameCanvas.nextRandom()) % (h >> 2));
    }

    public final boolean initBonusScreen() {
        
        mainImage = loadImage(110);
            
        overlayImage = loadImage(2);
        
        buttonLabels = new String[2];
        // The first label also serves as the title drawn by drawTitleScreen.
        buttonLabels[0] = titleText = strings[69];
        frameTimer = 0;
        bonusKind = 0;
        // Bonus by level: level 5 restores 45 energy on difficulty 0 and 90 otherwise; level 8
        // adds 90 shield; level 11 adds 180; level 2 adds 3 ammo. bonusKind picks the 30-px icon
        // frame shown by updateBonusScreen. The values are then capped at 180, 180 and 9.
        if (level == 5) {
            subtitleText = strings[70];
            buttonLabels[1] = level == 5 ? ((difficulty == 1) ? "+50%" : "+25%") : "+50%";
            energy += 180 / (level == 5 ? ((difficulty == 1) ? 2 : 4) : 2);
            bonusKind = 0;
        } else if (level == 8 || level == 11) {
            subtitleText = strings[71];
            buttonLabels[1] = level == 8 ? "+50%" : "+100%";
            shield += 180 / (level == 8 ? 2 : 1);
            bonusKind = 1;
        } else if (level == 2) {
            subtitleText = strings[72];
            buttonLabels[1] = "+3";
            ammo += 3;
            bonusKind = 2;
        }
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
}
