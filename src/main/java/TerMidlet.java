/*
 * Runs the application as a MIDlet. startApp builds the canvas and starts a thread whose loop
 * repaints about every 100 ms, while a second thread keeps repainting the loading text until
 * initCommands has built the game. renderFrame runs one frame of a screen state machine kept in
 * statics: advanceState sets up the screen requested in nextScreen, the current screen's update
 * returns the next request or -1, and leaveScreen frees what the old screen held. Keys arrive
 * through handleKey, soft keys come from setCommands masks, and playMidi switches among ten MIDI
 * players.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class TerMidlet extends MIDlet implements Runnable {
    public static Canvas canvas;

    public static Display display;

    /**
     * Both loops in run continue while this is non-null; destroyApp clears it to end them.
     */
    public Thread thread;

    /**
     * Start time of the last frame; run waits until 100 ms have passed since it.
     */
    public long lastFrameTime;

    /**
     * Set by pauseApp; run then sleeps while the canvas is hidden and clears the flag once the
     * canvas is shown again.
     */
    public static boolean paused;

    /**
     * Set by startApp and cleared by destroyApp; both check it to ignore repeat calls.
     */
    public static TerMidlet instance;

    /**
     * Filled by initCommands; each index is a bit position in a setCommands mask.
     */
    public static Command[] commands;

    /**
     * Soft-key commands chosen by the last setCommands, null when the mask selects none for that
     * side; messageDismissed also reads them to decide which keys can close a message.
     */
    public static Command leftCommand;

    public static Command rightCommand;

    /**
     * Starts at 0, so a first setCommands(0) changes nothing.
     */
    public static int currentCommandMask;

    /**
     * One player per track id 164 to 173; a slot stays null when its track fails to load.
     */
    public static Player[] players;

    /**
     * Slot of the playing track, or -1 when none is playing.
     */
    public static int playingIndex = -1;

    /**
     * Soft-key mask for each screen id 0 to 32, read by setScreenCommands. For example, 320 sets
     * bits 6 and 8, giving OK on the left and BACK on the right, while 1024 sets only bit 10,
     * giving BACK alone.
     */
    public static final int[] screenCommandMasks = {
        16, 3, 512, 512, 12, 512, 512, 512, 160, 16, 64, 64, 16, 0, 12, 3, 16, 16, 16, 64,
        64, 512, 320, 1024, 512, 64, 12, 1024, 1024, 1024, 12, 1024, 12
    };

    /**
     * Screen whose update renderFrame runs; it takes the value of nextScreen only when that
     * screen's setup succeeds.
     */
    public static int screenType;

    /**
     * The frame that GameScreen2 paints.
     */
    public static Image backBuffer;

    /**
     * Pending screen request: below -1 the game is still loading (-3 at start), -1 means no
     * request, and 0 or more names the screen to set up on the next frame.
     */
    public static int nextScreen = -3;

    /**
     * True after a successful setup and while that screen runs; leaveScreen clears it.
     */
    public static boolean actionOk;

    public static ListPicker menuScreen;

    public static HighScores scoreScreen;

    public static GameCanvas game;

    /**
     * While non-null, this message takes over key handling until messageDismissed closes it.
     */
    public static ScrollingLabel messageBox;

    /**
     * pressedKey and keyCode both hold the last translated key, or -1 for none; readers try
     * keyCode first and fall back to pressedKey.
     */
    public static int pressedKey;

    public static int keyCode;

    public static final Font proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static final Font proportionalBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Keeps the digit keys, '#', '*' and the codes -6, -7 and -8 as they are, and turns any other
     * code into its game action. Game actions such as UP or FIRE are small numbers below the digit
     * character codes, so both kinds share one value space. Code 0 maps to 0, and a code the
     * canvas rejects is returned unchanged.
     */
    public final int translateKey(int k) {
        if ((k >= '0' && k <= '9') || k == '#' || k == '*' || k == -6 || k == -7) {
            return k;
        }

        if (k == -8) {
            return k;
        }
        int s = 0;
        try {
            if (k != 0) {
                s = canvas.getGameAction(k);
            }
        } catch (Exception e) {
            return k;
        }
        return s;
    }

    /**
     * Clears keyCode only; pressedKey keeps its value.
     */
    public final void clearKey(int code) {
        if (keyCode == -1) {
            return;
        } else {
            keyCode = -1;
            return;
        }
    }

    public static void quit() {
        instance.destroyApp(true);
    }

    /**
     * A short vibration while the vibration setting (GameScreen.vibrationSetting 0) is on.
     */
    public static void vibrate() {
        if (GameScreen.vibrationSetting == 0) {
            display.vibrate(200);
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * This runs only once, because a non-null game returns at once. Eleven command slots are
     * filled from only two Command objects, of types OK and BACK. Only those two are added to the
     * canvas.
     */
    public final void initCommands() {
        try {
            if (game != null) {
                return;
            }
            // game is set before the other steps, so any later call returns early even if a step
            // below fails.
            game = new GameCanvas();
            loadPlayers();
            int[] cmdSlots = {
                Command.OK, Command.BACK, Command.OK, Command.BACK, Command.OK, Command.BACK,
                Command.OK, Command.OK, Command.BACK, Command.OK, Command.BACK
            };
            commands = new Command[cmdSlots.length];
            Command cmdMenu = new Command(GameCanvas.strings[50], Command.OK, 1);
            Command cmdBack = new Command(" ", Command.BACK, 1);
            for (int i = 0; i < cmdSlots.length; i++) {
                commands[i] = (cmdSlots[i] == Command.OK) ? cmdMenu : cmdBack;
            }
            canvas.addCommand(cmdMenu);
            canvas.addCommand(cmdBack);
            // nextScreen 0 requests the first screen, which also ends the loader thread's loop in
            // run. A failure before this point leaves nextScreen below -1, so the loading text
            // stays on screen.
            if (nextScreen < 0 && nextScreen != 14) {
                nextScreen = 0;
                return;
            } else {
                return;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sets up the screen in nextScreen once per request. Keys are cleared first so a press on the
     * old screen does not reach the new one. Each case either runs the screen's init and records
     * its result in actionOk, or picks a strings index for a message box.
     */
    public static void advanceState() {
        String errText = null;
        short stringId = -1;
        if (nextScreen == -1) {
            return;
        }
        pressedKey = -1;
        keyCode = -1;
        System.gc();
        actionOk = true;
        switch (nextScreen) {
            case 0:
                actionOk = game.initSplashScreen();
                break;
            case 1:
                if (menuScreen == null) {
                    menuScreen = new ListPicker(83);
                }
                break;
            case 2:
                // Falls through to case 24, so screen 2 builds a fresh mode-0 table and then loads
                // image 110 as screen 24 does.
                scoreScreen = new HighScores(0);
            case 24:
                GameCanvas.mainImage = GameCanvas.loadImage(110);
                break;
            case 3:
                GameCanvas.mainImage = GameCanvas.loadImage(110);
                break;
            case 4:
            case 26:
                actionOk = game.initSendScoreDialog();
                break;
            case 5:
                stringId = 80;
                break;
            case 6:
                stringId = 81;
                break;
            case 7:
                stringId = 82;
                break;
            case 8:
                actionOk = true;
                break;
            case 9:
                actionOk = game.initResultScreen();
                break;
            case 10:
                actionOk = game.initGameOverScreen();
                break;
            case 11:
                actionOk = game.initFinaleScreen();
                break;
            case 12:
                playMidi(173);
                GameCanvas.frameTimer = 40;
                break;
            case 13:
                GameCanvas.frameTimer = 10;
                break;
            case 14:
                quit();
                break;
            case 15:
                actionOk = game.initDifficultyScreen();
                break;
            case 16:
                actionOk = game.initGameLevel() && game.initLevelIntro();
                break;
            case 17:
                // The level number serves directly as a strings index.
                stringId = GameCanvas.level;
                break;
            case 18:
                actionOk = game.initBonusScreen();
                break;
            case 19:
                actionOk = game.initEndScreen();
                break;
            case 20:
                stringId = 85;
                break;
            case 21:
                stringId = 83;
                break;
            case 22:
                actionOk = game.initNameEntry();
                break;
            case 23:
            case 32:
                actionOk = game.submitScore();
                break;
            case 25:
                errText = GameCanvas.errorText;
                break;
            case 27:
            case 31:
                if (nextScreen == 27) {
                    // Screen 27 submits with a score of 0 and restores the real score afterwards.
                    int oldScore = GameCanvas.score;
                    GameCanvas.score = 0;
                    actionOk = game.submitScore();
                    GameCanvas.score = oldScore;
                }
                break;
            case 29:
                errText = GameCanvas.errorText;
                break;
            case 30:
                errText = GameCanvas.errorText;
                break;
            default:
                actionOk = false;
                break;
        }
        // Soft keys follow the requested screen even when its setup fails.
        setScreenCommands(nextScreen);
        if (actionOk) {
            screenType = nextScreen;
            nextScreen = -1;
        } else {
            // On failure the message is strings[15] and nextScreen keeps its value.
            screenType = 25;
            stringId = 15;
        }
        // A text from GameCanvas.errorText takes priority over a strings index.
        if (errText != null) {
            messageBox = new ScrollingLabel(0, errText);
        } else if (stringId >= 0) {
            messageBox = new ScrollingLabel(0, GameCanvas.strings[stringId]);
        }
        pressedKey = -1;
    }

    /**
     * Plays only when GameCanvas.soundSetting is 0. Ids 164 to 173 map to the ten player slots, so
     * 173 maps to slot 9.
     */
    public static void playMidi(int newTrack) {
        if (GameCanvas.soundSetting != 0) {
            return;
        }
        // Track resources start at id 164
        int idx = newTrack - 164;
        try {
            // Stopping first releases any other track that is playing. On failure the player in
            // this slot is closed and dropped, and loadPlayers refills the empty slots, so the
            // next call gets a fresh player.
            stopMidi(idx);
            players[idx].start();
            Thread.yield();
            playingIndex = idx;
        } catch (Exception e) {
            try {
                if (players[idx] != null) {
                    players[idx].close();
                    players[idx] = null;
                }
                loadPlayers();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Setup runs before the update, so a screen requested on one frame is set up and first updated
     * on the next. Any exception ends the frame quietly, leaving the state as it stood at that
     * point.
     */
    public static void renderFrame() {
        Graphics g = GameCanvas.graphics;
        int nxtState = -1;
        try {
            // Below -1 the game is still loading, so only the two fixed strings are drawn on the
            // 128 by 127 area: the first above y 61, the second below y 65.
            if (nextScreen < -1) {
                String loadMsg = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...";
                g.setClip(0, 0, 128, 127);
                g.setColor(0);
                g.fillRect(0, 0, 128, 127);
                g.setColor(10526964);
                g.drawString(loadMsg, 64, 61, Graphics.BOTTOM | Graphics.HCENTER);
                // The second line blinks, showing for 750 ms of each second.
                if (System.currentTimeMillis() % 1000L > 250L) {
                    String waitMsg = "\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435...";
                    g.drawString(waitMsg, 64, 65, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            g.setFont(proportionalFont);
            advanceState();
            if (actionOk) {
                // Each update returns the screen to go to next, or -1 to stay.
                switch (screenType) {
                    case 0:
                        nxtState = game.updateSplashScreen();
                        break;
                    case 1:
                        nxtState = game.handleCommand(menuScreen, menuScreen.paint(g));
                        break;
                    case 2:
                    case 3:
                    case 24:
                        switch (scoreScreen.drawList(g)) {
                            case 0:
                                nxtState = -1;
                                break;
                            case 1:
                                // Confirming screen 24 goes to the send-score dialog 4 when
                                // findRank returns 1 for the current score; every other confirm
                                // returns to the menu.
                                if (screenType == 24 && HighScores.findRank(GameCanvas.score) == 1) {
                                    nxtState = 4;
                                    break;
                                } else {
                                    nxtState = 1;
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 4:
                    case 26:
                        // For screens 4 and 26, -1 backs out (4 to the menu, 26 to 27), 1 goes on
                        // to submit on 23, and 0 stays.
                        switch (game.updateTextDialog()) {
                            case -1:
                                if (screenType == 4) {
                                    nxtState = 1;
                                    break;
                                } else {
                                    nxtState = 27;
                                    break;
                                }
                            case 0:
                                nxtState = -1;
                                break;
                            case 1:
                                nxtState = 23;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 21:
                    case 25:
                        if (messageDismissed()) {
                            nxtState = 1;
                            break;
                        }
                        break;
                    case 8:
                        nxtState = game.runFrame();
                        break;
                    case 9:
                        nxtState = game.updateResultScreen();
                        break;
                    case 10:
                        nxtState = game.updateGameOverScreen();
                        break;
                    case 11:
                        nxtState = game.updateFinaleScreen();
                        break;
                    case 12:
                        nxtState = game.updateLostGameText();
                        break;
                    case 13:
                        nxtState = game.updateGoodbyeText();
                        break;
                    case 15:
                        nxtState = game.updateDifficultyScreen();
                        break;
                    case 16:
                        nxtState = game.updateLevelIntro();
                        break;
                    case 17:
                        if (messageDismissed()) {
                            nxtState = 16;
                        }
                        break;
                    case 18:
                        nxtState = game.updateBonusScreen();
                        break;
                    case 19:
                        switch (game.updateTextDialog()) {
                            case -1:
                            case 0:
                                nxtState = -1;
                                break;
                            case 1:
                                nxtState = 22;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 20:
                        if (messageDismissed()) {
                            nxtState = 11;
                            break;
                        }
                        break;
                    case 22:
                        switch (game.runNameEntry()) {
                            case 0:
                                nxtState = -1;
                                break;
                            case 1:
                                nxtState = 24;
                                // After name entry, a fresh mode-0 table takes the score and name,
                                // addScore saves it, and screen 24 shows it highlighted.
                                scoreScreen = new HighScores(0);
                                scoreScreen.addScore(GameCanvas.score, GameCanvas.playerName);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                    case 27:
                    case 31:
                    case 32:
                        nxtState = game.handleFetchResult();
                        break;
                }
                // Whenever gameplay returns anything other than 8, including -1 for staying, the
                // soft keys are set by whether a dialog is open: 12 selects commands 2 and 3, 160
                // selects 5 and 7. setCommands returns early on an unchanged mask, so repeating
                // this every frame is cheap.
                if (nxtState != screenType && screenType == 8) {
                    if (game.isDialogOpen()) {
                        setCommands(12);
                    } else {
                        setCommands(160);
                    }
                }
                nextScreen = nxtState;
            }
            // A held key carries over between frames only while gameplay stays on screen 8;
            // everywhere else each press is used for a single frame.
            if (screenType != 8 || nextScreen != -1) {
                pressedKey = -1;
            }
            // Runs after nextScreen is set, so resources are released only when a change is
            // pending.
            leaveScreen();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Gameplay is flagged to show its pause state, and the run loop then sleeps until the canvas
     * is shown again.
     */
    public final void pauseApp() {
        if (screenType == 8) {
            GameCanvas.showingPause = true;
        }
        paused = true;
    }

    public static void repaintCanvas() {
        canvas.repaint();
        // serviceRepaints waits for the paint to finish, so each frame completes before the loop
        // times the next.
        canvas.serviceRepaints();
    }

    /**
     * The instance check makes a second call do nothing; clearing thread ends both loops in run.
     */
    public final void destroyApp(boolean condition) {
        if (instance != null) {
            thread = null;
            instance = null;
            notifyDestroyed();
        }
    }

    public final void handleKey(int key) {
        int translated = translateKey(key);
        pressedKey = translated;
        keyCode = translated;
    }

    /**
     * A non-null instance means the app is resuming, so nothing is rebuilt.
     */
    public final void startApp() {
        if (instance == null) {
            canvas = new GameCanvas2();
            display = Display.getDisplay(this);
            instance = this;
            display.setCurrent(canvas);
            actionOk = false;
            pressedKey = -1;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Returns true when no message is open or when the message closes on this call. An open
     * message is painted on each call. A key result of 0 closes it only when a right command
     * exists, and a result of 1 only when a left command exists; with no key pressed the box is
     * reset.
     */
    public static boolean messageDismissed() {
        if (messageBox == null) {
            return true;
        } else {
            messageBox.paint(GameCanvas.graphics);
            int keyCheck = keyCode;
            if (keyCheck == -1) {
                keyCheck = pressedKey;
            }
            if (keyCheck != -1) {
                int shouldDismiss = messageBox.handleKey(keyCheck);
                if (shouldDismiss == 0 && rightCommand != null || shouldDismiss == 1 && leftCommand != null) {
                    messageBox = null;
                    return true;
                }
            } else {
                messageBox.reset();
            }
            return false;
        }
    }

    /**
     * Bit i of the mask selects commands[i], and only bits 0 to 10 exist. For example, 160 sets
     * bits 5 and 7, so the OK command goes left and the BACK command goes right. 512 sets
     * only bit 9, so rightCommand stays null. An unchanged mask returns early and keeps both
     * fields as they are.
     */
    public static void setCommands(int bitmask) {
        if (bitmask == currentCommandMask) {
            return;
        }
        rightCommand = null;
        leftCommand = null;
        // 725 covers bits 0, 2, 4, 6, 7 and 9, exactly the slots initCommands fills with the
        // OK command. 1322 covers bits 1, 3, 5, 8 and 10, the BACK slots. Changing cmdSlots
        // means changing both masks.
        for (int i = 0; i < commands.length; i++) {
            int bit = 1 << i;
            if ((bitmask & bit) != 0) {
                // Bits in 725 map to the left soft key, bits in 1322 to the right one
                if ((bit & 725) != 0) {
                    leftCommand = commands[i];
                } else if ((bit & 1322) != 0) {
                    rightCommand = commands[i];
                }
            }
        }
        currentCommandMask = bitmask;
    }

    /**
     * Ids outside 0 to 32 leave the soft keys as they are. The menu at its top level, with no
     * history, uses mask 33 (bits 0 and 5) in place of its table entry 3.
     */
    public static void setScreenCommands(int screen) {
        if (screen >= 0 && screen < screenCommandMasks.length) {
            if (screen == 1 && ListPicker.historyLength == 0) {
                setCommands(33);
            } else {
                setCommands(screenCommandMasks[screen]);
            }
        }
    }

    /**
     * The thread started by startApp passes this test and starts a second run. That second run
     * fails the test and repaints every 100 ms while nextScreen stays below -1, so the loading
     * text keeps drawing while initCommands runs here. A failed setup quits the app.
     */
    public final void run() {
        if (thread == Thread.currentThread()) {
            new Thread(this).start();
            try {
                initCommands();
            } catch (Throwable t) {
                quit();
                return;
            }
            lastFrameTime = now();
            while (thread != null) {
                try {
                    // While paused, the loop polls every 500 ms until the canvas is visible again.
                    if (paused) {
                        if (!canvas.isShown()) {
                            Thread.sleep(500L);
                            continue;
                        } else {
                            paused = false;
                        }
                    }
                    // Yields until 100 ms have passed since the last frame started, which caps the
                    // rate at about ten frames per second.
                    while (now() - lastFrameTime < 100L) {
                        Thread.yield();
                    }
                    lastFrameTime = now();
                    repaintCanvas();
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            return;
        } else {
            while (thread != null && nextScreen < -1) {
                repaintCanvas();
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
            return;
        }
    }

    /**
     * Frees what the current screen held, but only when that screen ran successfully and a new
     * screen is pending. The menu is kept for moves to screens 2, 3, 5, 6, 7, 21, 26, 27 and 28
     * and dropped for any other move. Clearing actionOk at the end marks the old screen as
     * finished.
     */
    public static void leaveScreen() {
        if (!actionOk) {
            return;
        }
        if (nextScreen == -1) {
            return;
        }
        switch (screenType) {
            case 0:
            case 10:
            case 11:
            case 22:
                game.releaseImages();
                break;
            case 1:
                if (nextScreen != 5 && nextScreen != 6 && nextScreen != 7 && nextScreen != 2 && nextScreen != 3 && nextScreen != 21 && nextScreen != 27 && nextScreen != 26 && nextScreen != 28) {
                    menuScreen = null;
                    break;
                }
                break;
            case 2:
            case 3:
            case 24:
                scoreScreen = null;
                // The highlight is static, so it is reset here rather than carried into the next
                // table.
                HighScores.highlightIndex = -1;
                GameCanvas.mainImage = null;
                break;
            case 4:
            case 9:
            case 18:
            case 26:
            case 29:
            case 30:
                game.releaseStrings();
                break;
            case 8:
                game.releaseLevel();
                break;
            case 15:
                game.releaseDifficultyScreen();
                break;
            case 16:
                game.releaseLevelIntro();
                break;
        }
        actionOk = false;
    }

    /**
     * Fills only null slots, so existing players are kept. After a successful load the index stays
     * put, and the next pass sees the slot filled and moves on; a failed load leaves the slot null
     * and moves on.
     */
    public static void loadPlayers() {
        if (players == null) {
            players = new Player[10];
        }
        byte track = 0;
        do {
            if (players[track] == null) {
                try {
                    players[track] = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.loadRecordData(track + 164)), "audio/midi");
                } catch (Exception e) {
                    track++;
                }
            } else {
                track++;
            }
        } while (track < 10);
    }

    /**
     * Stops and deallocates the playing track unless it is keepIdx; in both cases playingIndex
     * becomes -1, while an exception leaves it unchanged.
     */
    public static void stopMidi(int keepIdx) {
        if (playingIndex < 0) {
            return;
        }
        try {
            if (keepIdx != playingIndex) {
                players[playingIndex].stop();
                players[playingIndex].deallocate();
            }
            Thread.yield();
            playingIndex = -1;
        } catch (Exception e) {
        }
    }
}
