/*
 * Runs the game's single canvas: a background thread calls repaint after each 25 ms sleep, and
 * paint advances whichever screen the static state byte selects, from the scrolling splash (0) and
 * asset loading (2) to the menu (3), play (4), the exit screen (1) and the one-frame hand-offs (6
 * to 10). Key events are normalised in keyPressed and keyReleased, then pressKey and releaseKey
 * turn them into Game's static direction, fire and soft-key flags and keyBits, which processInput
 * reads in the menu and updateGame and the state 4 round read in play. Music is requested through
 * setTrack and markPending or through GameMenu.pendingState, and processLevelCommand serves those
 * requests at the top of each paint. waitForRelease, shared by all input paths, lets one press
 * trigger one menu action. Much of the state is static and shared with Game and GameMenu.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Implements Runnable so startThread can run the repaint loop in run on a thread of its own, apart
 * from the thread that delivers paint and the key callbacks.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    // Fonts
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Input Codes
    static boolean recordingCode = false;
    /**
     * Set by the first of the two key codes in releaseKey and not cleared anywhere in this class;
     * once set, releasing '#' outside the menu ends the current level.
     */
    static boolean cheatUnlocked = false;

    /**
     * run checks this at the top of each pass; startThread sets it before the thread starts and
     * stopThread clears it.
     */
    public boolean running = false;

    /**
     * paint's state 2 calls loadStep on it once per frame until its loaded flag is set, and passes
     * its progress to drawCredits as the bar width in pixels.
     */
    public static AssetLoader loader = new AssetLoader();

    /**
     * Static fields initialise in text order; this must stay above menu, which reads it.
     */
    private static int screenHeight = Sprite.screenHeight;

    /**
     * Created during class initialisation with a 176 px width, the same fixed width this class
     * uses for its clips, and the screenHeight read just above.
     */
    public static GameMenu menu = new GameMenu(176, screenHeight);
    /**
     * Track 0 is the one processLevelCommand loops for pendingState 1, and track 1 the one it
     * plays once for pendingState 2. The array length sizes players, playerStarted, trackStreams
     * and trackCount.
     */
    public static final String[] musicPaths = {"/musicTHEME.mid", "/sfx.mid"};
    /**
     * One player per path, filled by loadPlayers; an entry whose resource or player creation threw
     * stays null.
     */
    private static Player[] players = new Player[musicPaths.length];
    /**
     * Set at the end of loadPlayers even when some players failed; playCurrentTrack does nothing
     * until then.
     */
    public static boolean initialized = false;
    /**
     * True for a track only after its start call returned; stopPlayers stops and deallocates only
     * the tracks marked here.
     */
    public static boolean[] playerStarted = new boolean[musicPaths.length];
    public static boolean musicEnabled = true;
    public static boolean loopMusic = true;
    /**
     * setTrack accepts only 0 to trackCount - 1, while stopMusic sets -1; only setTrack gives it a
     * valid index again.
     */
    public static int currentTrack = 0;
    private static InputStream[] trackStreams = new InputStream[musicPaths.length];
    public static short trackCount = (short) musicPaths.length;
    /**
     * Raised by setTrack and markPending and checked at the top of each paint through
     * processLevelCommand. playCurrentTrack lowers it only after passing its initialized and
     * musicEnabled checks, so a request made while music is disabled waits and is retried every
     * frame until music is enabled.
     */
    private static boolean musicPending = false;

    /**
     * Screen selector read by paint: 0 splash, 1 exit screen, 2 loading, 3 menu, 4 play, and 6 to
     * 10 short hand-offs that each last one frame. hideNotify, updateGame, processInput and paint
     * itself write it.
     */
    public static byte state = 0;

    /**
     * Player x saved by updateGame in each frame without a backstage code above 100, so during
     * contact it still holds the x from before; codes 101 to 103 fling the player back toward that
     * side.
     */
    int prevPos = 0;

    /**
     * Holds the five key codes released after '#' opens code entry in the menu; codeIndex is the
     * next free slot and returns to 0 once five are in.
     */
    static int[] codeBuffer = new int[5];

    static int codeIndex = 0;

    /**
     * Read from the canvas size while fields initialise, which happens before the constructor body
     * calls setFullScreenMode; drawSplash overwrites canvasHeight with screenHeight on each call.
     */
    private int width = getWidth();
    private int canvasHeight = getHeight();

    /**
     * Halves by shift: a 176 px wide canvas gives centerX 88.
     */
    private int centerX = width >> 1;
    private int centerY = canvasHeight >> 1;

    /**
     * Computed by loadImages from the logo size; logoSlack stays 0 when no logo image loaded.
     */
    private int logoRight, logoLeft, logoTop, logoSlack;

    private Image backgroundImage, logoImage;

    /**
     * drawSplash draws it near the bottom only while it is non-null; loadImages resets it to null.
     */
    public static String message;

    /**
     * Position of the sweep in drawSplash: it starts at width, state 0 lowers it by 6 each frame,
     * and when the splash ends it becomes Integer.MIN_VALUE, which drawSplash treats as finished
     * and draws the whole logo.
     */
    private int scrollX = width;
    /**
     * -1 until the exit screen (state 1) first paints; it then times the 4 s before quitting.
     */
    private long startTime = -1;

    /**
     * Time of the last once-per-second tick in updateGame; starting at 0 makes the first call tick
     * at once.
     */
    long lastTick = 0L;

    /**
     * Screen coordinates of the light triangle's three vertices, refilled each frame it is drawn.
     */
    int[] triangleX = new int[3];
    int[] triangleY = new int[3];

    /**
     * Scratch values for drawGame's visibility test; hitIndex is -1 when no free slot's triangle
     * is on screen, otherwise twice the slot number.
     */
    int relX, relY, hitIndex, triIndex, subIndex;
    boolean hit;

    /**
     * sparkSlot is the bigSparkSprites slot held for the sweep and sparkX its x; sparkX 0 means
     * not started, and it runs from sparkStartX up to sparkEndX.
     */
    int sparkSlot;
    int sparkStartX = 40;
    int sparkEndX = 81;
    int sparkX = 0;
    /**
     * Starts the spark sweep in drawGame when set; drawGame clears it when the sweep ends or no
     * slot is free.
     */
    public static boolean sparkRun;
    public static boolean needsRepaint;

    /**
     * Stays true for the frames after a triangle leaves view, while shadeIndex counts up to the
     * last index of shades.
     */
    boolean triangleVisible = false;

    /**
     * Only the length of this array is read here: six entries keep the triangle drawn for five
     * more frames after its last sighting, as shadeIndex goes from 1 to 5.
     */
    int[] shades = {0x80000000, 0x60000000, 0x40000000, 0x20000000, 0x10000000, 0x00000000};

    public static int shadeIndex = 0;
    /**
     * Even row index into lightTriangles of the triangle being drawn; row hitSide holds its x
     * values and hitSide + 1 its y values.
     */
    int hitSide;

    /**
     * Frames since a notepad was picked up on level 1; the two hint lines show while it is under
     * 50, and it is held at 0 while none is carried.
     */
    int blinkCounter;

    /**
     * Direction index from directionIndex, read by drawDirectionPad, where 0 points right, 4 up, 8
     * left and 12 down.
     */
    public static int facing = 0;

    /**
     * Set on the first drawCredits call and used for its 1 s, 3 s and 6 s phases.
     */
    private long creditsStart = 0L;
    /**
     * drawCredits shows these three lines on its dark panel from 3 s to 6 s.
     */
    private String copyrightLine1 = "TM Northwind Press,";
    private String copyrightLine2 = "Ltd. ©2004 Brightfield Studios.";
    private String copyrightLine3 = "All Rights Reserved.";

    /**
     * One-shot gate for menu and soft-key actions: set when an action is taken and cleared by any
     * key release or by showNotify.
     */
    static boolean waitForRelease = false;

    /**
     * Passing false to GameCanvas keeps keyPressed and keyReleased receiving events, which is how
     * all input reaches this class. The music players are created here, during construction.
     */
    public MainCanvas() {
        super(false);
        setFullScreenMode(true);
        loadPlayers();
    }

    /**
     * The thread runs until stopThread clears running.
     */
    public final void startThread() {
        // running goes true before the thread starts so run's loop does not exit on its first
        // check.
        running = true;
        new Thread(this).start();
    }

    /**
     * Out-of-range indexes are dropped without raising musicPending; with two tracks, setTrack(2)
     * leaves both the current track and any request unchanged.
     */
    public static final void setTrack(int trackIndex) {
        if (trackIndex < 0) return;
        if (trackIndex >= trackCount) return;
        currentTrack = trackIndex;
        markPending();
    }

    public static final void markPending() {
        musicPending = true;
    }

    /**
     * Stops whatever is playing, then realizes, prefetches and starts the selected player with 150
     * ms and 25 ms pauses between steps. It runs inside paint, so a track change holds that frame
     * for at least 175 ms. Any exception, such as a null player or currentTrack -1, is swallowed
     * after musicPending is cleared, so that request is not retried and playerStarted stays false.
     */
    private final void playCurrentTrack() {
        if (!initialized) return;
        if (!musicEnabled) return;
        stopPlayers();
        musicPending = false;
        try {
            players[currentTrack].realize();
            try { 
                Thread.sleep(150);
            } catch (InterruptedException e) {}
            players[currentTrack].prefetch();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {}
            if (loopMusic) {
                // A loop count of -1 repeats the MIDI until it is stopped and 1 plays it once; the
                // count is set before start, as the Player interface requires.
                players[currentTrack].setLoopCount(-1);
            } else {
                players[currentTrack].setLoopCount(1);
            }
            players[currentTrack].start();
            // Marking the track lets stopPlayers stop it on the next change.
            playerStarted[currentTrack] = true;
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds every player from its resource stream, releasing any old one first. Each track has
     * its own try, so one missing resource leaves that entry null while the rest still load.
     */
    public final void loadPlayers() {
        stopPlayers();
        short index;
        for (index = 0; index < trackCount; index++) {
            try {
                if (players[index] != null) {
                    players[index].stop();
                    players[index].deallocate();
                    playerStarted[index] = false;
                }
                players[index] = null;
                System.gc();
                trackStreams[index] = this.getClass().getResourceAsStream(musicPaths[index]);
                players[index] = Manager.createPlayer(trackStreams[index], "audio/midi");
                playerStarted[index] = false;
            } catch (Exception ignored) {
            }
        }

        initialized = true;
    }

    /**
     * Stops and deallocates each started player. The try encloses the whole loop, so an exception
     * on one track leaves the tracks after it untouched.
     */
    public static final void stopPlayers() {
        try {
            for (short index = 0; index < trackCount; index++) {
                if (playerStarted[index]) {
                    players[index].stop();
                    players[index].deallocate();
                    playerStarted[index] = false;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears every held direction and fire flag and the keyBits so keys held while hidden
     * do not stay down, and reopens processInput.
     */
    public final void showNotify() {
        Game.resetFlags();
        Game.upKey = false;
        Game.downKey = false;
        Game.leftKey = false;
        Game.rightKey = false;
        Game.fireKey = false;
        Game.keyBits = 0;
        waitForRelease = false;
        // Clearing paused lets run resume its repaint loop.
        SabrinaMidlet.paused = false;
        GameMenu.musicPlaying = false;
    }

    /**
     * Unless already in the menu (3) or loading (2), stores the current state in
     * menu.returnScreen and switches to menu screen 5.
     */
    public final void hideNotify() {
        // run stops calling repaint while this is set; showNotify clears it.
        SabrinaMidlet.paused = true;
        // Loading and the menu already own the screen; any other state is saved so the menu can
        // return to it.
        if (state != 3 && state != 2) {
            menu.returnScreen = state;
            state = 3;
            GameMenu.screenState = 5;
        }
        waitForRelease = true;
    }

    /**
     * Loads the splash images on this thread, then calls repaint after each 25 ms sleep while
     * running; all frame work happens in paint, which repaint schedules.
     */
    public final void run() {
        loadImages();
        state = 0;
        setFullScreenMode(true);

        while (running) {
            if (!SabrinaMidlet.paused) {
                try {
                    Thread.yield();
                    Thread.sleep(25);
                } catch (Exception ignored) {
                }
                repaint();
            }
        }
    }

    public final void loadImages() {
        // A failed load leaves the image field null, and every drawImage on these images is
        // guarded by a null check.
        try {
            backgroundImage = Image.createImage("/mf0");
            logoImage = Image.createImage("/mf1");
        } catch (Exception ignored) {
        }

        // The logo is split into a 35-row band at logoTop, 17 px above centre, and logoSlack rows
        // beneath it that the spreading lines uncover. logoRight stops 10 px short of the logo's
        // right edge. Without a logo image the other three keep their values and drawSplash skips
        // the logo.
        logoTop = centerY - 17;
        if (logoImage != null) {
            logoSlack = logoImage.getHeight() - 35;
            logoLeft = centerX - (logoImage.getWidth() >> 1);
            logoRight = logoLeft + logoImage.getWidth() - 10;
        }
        message = null;
        // Resetting scrollX to width restarts the sweep from the right edge.
        scrollX = width;
    }

    /**
     * Redraws the whole splash on each call: black fill, centred background, optional message,
     * then the logo stage that scrollX selects.
     */
    public final void drawSplash(Graphics g) {
        g.setColor(0);
        // canvasHeight takes Sprite.screenHeight here, so the black fill and the message use that
        // height rather than getHeight.
        canvasHeight = screenHeight;
        g.fillRect(0, 0, width, canvasHeight);

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, centerX, centerY, 3);
        }

        if (message != null) {
            g.setColor(0xFF_FF_FF);
            g.setFont(font);
            // Anchor 33 is HCENTER | BOTTOM, so the text's bottom edge sits centerY / 4 above the
            // bottom; for centerY 104 that is 26 px up.
            g.drawString(message, centerX, (canvasHeight - (centerY >> 2)), 33);

            // Negating Integer.MIN_VALUE overflows back to itself, so this matches the value
            // paint's state 0 leaves in scrollX, and this line appears only after the splash has
            // ended, as on the exit screen.
            if (scrollX == -0x80_00_00_00) {
                g.drawString("®2004 Acme Mobile Ltd.", centerX, (centerY >> 2), 17);
            }
        }

        // Drawing is clipped to the 35-row logo band until the slack rows are opened below.
        g.setClip(0, logoTop, width, 35);

        // While scrollX is at or right of logoLeft, the logo shows only between scrollX + 38 and
        // logoRight, and a 40 px window at scrollX shows the logo's first 40 columns, so that
        // slice slides left. Example: width 176 and a 100 px logo give logoLeft 38 and logoRight
        // 128; at scrollX 50 the window at x 50 to 89 shows columns 0 to 39, and x 88 to 127 shows
        // the centred logo's columns 50 to 89.
        if (scrollX >= logoLeft) {
            g.clipRect(scrollX + 38, logoTop, logoRight - (scrollX + 38), 35);

            if (logoImage != null) {
                g.drawImage(logoImage, centerX, logoTop, 17);
            }

            g.setClip(0, logoTop, width, 35);
            g.clipRect(scrollX, logoTop, 40, 35);

            if (logoImage != null) {
                g.drawImage(logoImage, scrollX, logoTop, 20);
            }
        } else {
            if (scrollX == -0x80_00_00_00) {
                if (logoImage != null) {
                    g.drawImage(logoImage, centerX, logoTop, 17);
                }
            } else {
                // Past logoLeft, d = logoLeft - scrollX grows 6 per frame. Two white lines at
                // centerX - d and centerX + d run down the logoSlack rows under the band, and the
                // logo is redrawn clipped between them so its lower part opens from the middle.
                // Example: scrollX 20 with logoLeft 38 gives d 18, and lines at x 70 and 106 for
                // centerX 88. Once d reaches centerX the whole logo, band and slack, is drawn.
                if (logoLeft - scrollX < centerX) {
                    if (logoImage != null) {
                        g.drawImage(logoImage, centerX, logoTop, 17);
                    }

                    // With no slack rows there are no lines to draw, so scrollX jumps a further
                    // centerX left, shortening state 0.
                    if (logoSlack == 0) {
                        scrollX -= centerX;

                        return;
                    }

                    g.setColor(0xFF_FF_FF);
                    g.setClip(centerX - (logoLeft - scrollX), logoTop + 35, 1 + ((logoLeft - scrollX) << 1), logoSlack);
                    g.fillRect(centerX - (logoLeft - scrollX), logoTop + 35, 1, logoSlack);
                    g.fillRect(centerX + (logoLeft - scrollX), logoTop + 35, 1, logoSlack);

                    if (logoImage != null) {
                        g.drawImage(logoImage, centerX, logoTop, 17);
                    }
                } else {
                    g.setClip(0, logoTop, width, 35 + logoSlack);

                    if (logoImage != null) {
                        g.drawImage(logoImage, centerX, logoTop, 17);
                    }
                }
            }
        }
    }

    /**
     * Called by pressKey on a fresh fire press: during ordinary play (state 4, not the spell
     * round) with GameMenu.musicOn set, it requests pendingState 2, which processLevelCommand
     * turns into track 1 played once.
     */
    private static final void updateLevelState() {
        if (!GameMenu.musicOn) return;

        if (state != 4) return;

        if (Game.spellcastStage) return;

        GameMenu.pendingState = 2;
    }

    public final void paint(Graphics g) {
        // Music requests and pending menu commands are served before the screen is drawn.
        processLevelCommand();

        switch (state) {
            case 0:
                // Each splash frame waits 80 ms on top of run's 25 ms. From a 176 px width with
                // centerX 88, scrollX needs 45 steps of 6 to fall below -88, so the sweep takes
                // roughly 4.7 s or more.
                if (scrollX >= -centerX) {
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException ignored) {
                    }

                    drawSplash(g);
                    scrollX -= 6;
                } else {
                    state = 2;
                    // 0x80000000 is Integer.MIN_VALUE, the sentinel drawSplash checks.
                    scrollX = 0x80000000;
                }
                break;

            case 1:
                // Exit screen: draws the splash with three text lines and, 4 s after its first
                // frame, stops the thread and quits the MIDlet.
                if (startTime == -1) {
                    startTime = System.currentTimeMillis();
                }
                drawSplash(g);
                g.setFont(font);
                g.setClip(0, 0, 176, screenHeight);
                g.setColor(255, 255, 255);
                g.drawString("COPYRIGHT 2004", 88, 20, 33);
                g.drawString("Acme Mobile Ltd", 88, 20, 17);
                g.drawString("www.acmemobile.example", 88, screenHeight - 5, 33);

                if (System.currentTimeMillis() - startTime > 4000) {
                    stopThread();
                    SabrinaMidlet.instance.quit();
                }
                break;

            case 2:
                // One load step per frame keeps the screen updating during loading; drawCredits
                // still draws on the frame in which loading finishes and state moves to 3.
                loader.loadStep();

                if (loader.loaded) {
                    state = 3;
                }

                drawCredits(g, loader.progress);
                break;

            case 3:
                // processInput runs on both branches; launchLevel is called on every menu frame
                // once menu.resourcesLoaded is set.
                if (menu.resourcesLoaded) {
                    menu.launchLevel();
                    processInput();
                } else {
                    processInput();
                }

                menu.paint(g);
                break;

            case 4:
                // Ordinary play: one update and one draw per frame.
                if (!Game.spellcastStage) {
                    updateGame();
                    drawGame(g);
                    break;
                }

                // With Game.spellcastStage set, state 4 runs a repeat-the-sequence round over the game
                // view. Game.spellPhase is its phase, Game.spellSequence the sequence, Game.answerIndex the
                // position being answered and Game.roundsWon the rounds won. Phases: 0 builds a new
                // sequence, 1 reveals one entry per second, 2 covers one every 250 ms, 3 awaits
                // input, 4 marks a round won and 5 a round lost.
                updateGame();
                drawGame(g);

                // Each won round draws a three-frame rune stack, 32 px apart from x 24; with two
                // rounds won they sit at x 24 and 56.
                for (int index = 0; index < Game.roundsWon; index++) {
                    Game.runeSprite.setFrame(0);
                    Game.runeSprite.setPosition(24 + index * 32, 37);
                    Game.runeSprite.paint(g);
                    Game.runeSprite.setFrame(1);
                    Game.runeSprite.setPosition(24 + index * 32 - 6, 28);
                    Game.runeSprite.paint(g);
                    Game.runeSprite.setFrame(2);
                    Game.runeSprite.setPosition(24 + index * 32 + 3, 21);
                    Game.runeSprite.paint(g);
                }

                // Remaining game-over screen animation
                switch (Game.spellPhase) {
                    case 0:
                        // Phase 0 builds a new sequence. Answers in phase 3 can match only 0 to 3,
                        // and each entry is drawn as optionsSprite frame entry + 2.
                        for (int index = 0; index < Game.spellSequence.length; index++) {
                            Game.spellSequence[index] = Game.randomInt(4);
                        }
                        Game.spellPhase = 1;
                        Game.answerIndex = 0;
                        stepTime = System.currentTimeMillis();
                        step = 1;
                        // Spreads the entries over 112 px from x 32. With 5 entries spacing is 28,
                        // giving x 32, 60, 88, 116 and 144. Game.spellSequence needs at least two entries
                        // here.
                        spacing = 112 / (Game.spellSequence.length - 1);
                        break;
                    case 1:
                        // Phase 1 shows the first step entries, and step grows once a second; a
                        // second after the last entry appears, phase 2 begins, so 5 entries take
                        // about 5 s.
                        for (int index = 0; index < step; index++) {
                            try {
                                Game.optionsSprite.setFrame(Game.spellSequence[index] + 2);
                                Game.optionsSprite.setPosition(spacing * index + 32, 80);
                                Game.optionsSprite.paint(g);
                            } catch (Exception ignored) {
                            }
                        }
                        if (System.currentTimeMillis() - stepTime > 1000) {
                            step++;
                            if (step > Game.spellSequence.length) {
                                Game.spellPhase = 2;
                                step = 1;
                            }
                            stepTime = System.currentTimeMillis();
                        }
                        break;
                    case 2:
                        for (int index = 0; index < Game.spellSequence.length; index++) {
                            try {
                                // Phase 2 covers entries below step with frame 7, one more every
                                // 250 ms, so 5 entries are hidden after about 1.25 s and input
                                // starts.
                                if (index < step) {
                                    Game.optionsSprite.setFrame(2 + 5);
                                } else {
                                    Game.optionsSprite.setFrame(Game.spellSequence[index] + 2);
                                }
                                Game.optionsSprite.setPosition(spacing * index + 32, 80);
                                Game.optionsSprite.paint(g);
                            } catch (Exception ignored) {
                            }
                        }
                        if (System.currentTimeMillis() - stepTime > 250) {
                            step++;
                            if (step > Game.spellSequence.length) {
                                Game.spellPhase = 3;
                                step = 1;
                            }
                            stepTime = System.currentTimeMillis();
                        }
                        break;
                    case 3:
                        // Reset each frame so only an answer given in this frame can fail the
                        // round.
                        selectionFailed = false;

                        int index;
                        for (index = 0; index < Game.spellSequence.length; index++) {
                            try {
                                // Frame 6 marks the entry being answered, entries before it show
                                // their value and later ones stay covered by frame 7.
                                if (index == Game.answerIndex) {
                                    Game.optionsSprite.setFrame(6);
                                } else {
                                    if (index <= Game.answerIndex) {
                                        Game.optionsSprite.setFrame(Game.spellSequence[index] + 2);
                                    } else {
                                        Game.optionsSprite.setFrame(2 + 5);
                                    }
                                }
                                Game.optionsSprite.setPosition(spacing * index + 32, 80);
                                Game.optionsSprite.paint(g);
                            } catch (Exception ignored) {
                            }
                        }

                        // Answers come from the flags set by pressKey: up (upKey) answers 0,
                        // down (downKey) 1, left (leftKey) 2 and right (rightKey) 3. Each
                        // flag is cleared after use, so one press answers once. Frame 6 above
                        // marks the position being answered.
                        if (Game.upKey) {
                            if (Game.spellSequence[Game.answerIndex] == 0) {             
                                Game.answerIndex++;
                            } else {
                                selectionFailed = true;
                            }
                            Game.upKey = false;
                        } else if (Game.downKey) {                 
                            if (Game.spellSequence[Game.answerIndex] == 1) {
                                Game.answerIndex++;
                            } else {
                                selectionFailed = true;
                            }
                            Game.downKey = false;
                        } else if (Game.leftKey) {                  
                            if (Game.spellSequence[Game.answerIndex] == 2) {
                                Game.answerIndex++;
                            } else {
                                selectionFailed = true;
                            }
                            Game.leftKey = false;
                        } else if (Game.rightKey) {                  
                            if (Game.spellSequence[Game.answerIndex] == 3) {
                                Game.answerIndex++;
                            } else {
                                selectionFailed = true;
                            }
                            Game.rightKey = false;
                        }
                        // A wrong key moves to phase 5 and costs one won round, floored at 0; a
                        // miss with 0 rounds won stays at 0.
                        if (selectionFailed) {
                            Game.spellPhase = 5;                 
                            stepTime = System.currentTimeMillis();
                            Game.roundsWon--;
                            if (Game.roundsWon < 0) {
                                Game.roundsWon = 0;
                            }
                        } else {
                            // With every entry answered the round is won: phase 4 starts its timer
                            // and answerIndex returns to 0.
                            if (Game.answerIndex >= Game.spellSequence.length) {             
                                Game.spellPhase = 4;
                                stepTime = System.currentTimeMillis();
                                Game.answerIndex = 0;
                                Game.roundsWon++;
                            }
                        }
                        break;
                    case 4:
                        // Five rounds won ends the level 4 s later through triggerCode, which
                        // updateGame acts on.
                        if (Game.roundsWon == 5) {
                            if (System.currentTimeMillis() - stepTime > 4000) { 
                                Game.triggerCode = 1;
                            }
                            break;
                        }
                        // With fewer than five rounds won the sequence stays shown for 2 s, then
                        // phase 0 builds a new one.
                        for (int slot = 0; slot < Game.spellSequence.length; slot++) {
                            try {
                                Game.optionsSprite.setFrame(Game.spellSequence[slot] + 2);
                                Game.optionsSprite.setPosition(spacing * slot + 32, 80);
                                Game.optionsSprite.paint(g);
                            } catch (Exception ignored) {
                            }
                            if (System.currentTimeMillis() - stepTime > 2000) {           
                                Game.spellPhase = 0;
                                step = 1;
                                Game.answerIndex = 0;
                                stepTime = System.currentTimeMillis();
                            }
                        }
                        break;

                    case 5:
                        // Phase 5 draws the correct sequence at y 120 while the row at y 80 marks
                        // the failed position with frame 1. After 2 s it returns to phase 1, not
                        // 0, so the same sequence is shown again.
                        for (int slot = 0; slot < Game.spellSequence.length; slot++) {
                            try {
                                Game.optionsSprite.setFrame(Game.spellSequence[slot] + 2);

                                Game.optionsSprite.setPosition(spacing * slot + 32, 80 + 40);
                                Game.optionsSprite.paint(g);

                                if (slot == Game.answerIndex) {
                                    Game.optionsSprite.setFrame(1);
                                } else {
                                    if (slot <= Game.answerIndex) {
                                        Game.optionsSprite.setFrame(Game.spellSequence[slot] + 2);
                                    } else {
                                        Game.optionsSprite.setFrame(2 + 5);
                                    }
                                }

                                Game.optionsSprite.setPosition(spacing * slot + 32, 80);
                                Game.optionsSprite.paint(g);
                            } catch (Exception ignored) {
                            }
                            if (System.currentTimeMillis() - stepTime > 2000) {          
                                Game.spellPhase = 1;
                                step = 1;
                                Game.answerIndex = 0;
                                stepTime = System.currentTimeMillis();
                            }
                        }
                        break;
                }
                break;

            case 6:
                // Level end for levels other than 3: state 6 arms waitForRelease and moves to 9,
                // which draws a last game frame, calls menu.completeLevel and moves to 10; state
                // 10 paints the menu once and settles in state 3.
                state = 9;
                waitForRelease = true;
                break;

            case 7:
                // State 7 paints the menu for one frame, and state 8 then runs one game frame
                // before play resumes in state 4.
                menu.paint(g);
                state = 8;
                break;

            case 8:
                updateGame();
                drawGame(g);
                state = 4;
                break;

            case 9: 
                drawGame(g);
                state = 10;
                menu.completeLevel();
                break;

            case 10:
                menu.paint(g);
                state = 3;
                break;
        }

        // The clip and colour are left at 176 by 176 and yellow when paint returns.
        g.setClip(0, 0, 176, 176);
        g.setColor(255, 255, 0);
    }

    static final void playTrack(int trackIndex, boolean loop) {
        // Clearing pendingState first makes each command run once; setTrack then raises
        // musicPending, so the track starts at the top of the next paint.
        GameMenu.pendingState = 0;
        loopMusic = loop;
        setTrack(trackIndex);
    }

    static final void stopMusic() {
        GameMenu.pendingState = 0;
        stopPlayers();
        currentTrack = -1;
    }

    public final void processLevelCommand() {
        // musicPending is checked before the switch, so a track queued by the switch is played at
        // the top of the next paint.
        if (musicPending) playCurrentTrack();

        switch (GameMenu.pendingState) {
            case 1:
                playTrack(0, true);
                break;

            case 2:
                playTrack(1, false);
                break;

            case 3:
                stopMusic();
                break;
        }
    }

    /**
     * triggerCode carries codes from the game objects. 555 with notepadCarried set counts
     * notepadsDelivered up and yields 0 once it reaches 3, and 444 becomes 0. 101 to 103 fling the
     * player unless key slot 0 to 2 is taken, and 201 to 203 take that slot. Any value left at 0 or
     * above ends the level below.
     */
    private final void updateGame() {
        try {
            // The pools and triggers update first, so a triggerCode raised during these updates is
            // handled in this same call.
            Game.effectPool.updateAll();
            Game.particles.updateParticles();
            Game.triggers.updateAll();

            if (Game.officeStage && Game.triggerCode == 555) {
                // The code is consumed whether or not a notepad is carried, so reaching the drop
                // point empty-handed does nothing; the third delivery sets 0, which ends the level
                // below.
                Game.triggerCode = -1;
                if (Game.notepadCarried) {
                    Game.notepadCarried = false;
                    Game.notepadsDelivered++;
                    if (Game.notepadsDelivered >= 3) {
                        Game.triggerCode = 0;
                    }
                    Game.particles.emitBurst(Game.player.getPosX(), Game.player.getPosY() - 15);
                }
            }

            if (Game.backstageStage && Game.triggerCode == 444) {
                Game.triggerCode = 0;
            }

            // In frames that take this branch prevPos is not updated, so it keeps the x from
            // before contact: with prevPos 100 and the player at 104, fling(-11, -4, true) pushes
            // back left.
            if (Game.backstageStage && Game.triggerCode > 100) {
                switch (Game.triggerCode) {
                    case 101:
                        if (!Game.switchesOn[0]) {
                            if (prevPos < Game.player.getPosX()) {
                                Game.player.fling(-11, -4, true);
                            } else {
                                Game.player.fling(11, -4, true);
                            }
                        }
                        break;

                    case 102:
                        if (!Game.switchesOn[1]) {
                            if (prevPos < Game.player.getPosX()) {
                                Game.player.fling(-11, -4, true);

                            } else {
                                Game.player.fling(11, -4, true);

                            }
                        }
                        break;
                    case 103:
                        if (!Game.switchesOn[2]) {
                            if (prevPos < Game.player.getPosX()) {
                                Game.player.fling(-11, -4, true);

                            } else {
                                Game.player.fling(11, -4, true);
                            }
                        }
                        break;
                    case 201:
                        Game.switchesOn[0] = true;
                        break;
                    case 202:
                        Game.switchesOn[1] = true;
                        break;
                    case 203:
                        Game.switchesOn[2] = true;
                        break;
                }

                // switchCount is the number of slots taken, 0 to 3.
                Game.switchCount = 0;

                for (int index = 0; index < 3; index++) {
                    if (Game.switchesOn[index]) {
                        Game.switchCount++;
                    }
                }

                // On the backstage stage every code above 100 is consumed here, so only lower
                // codes reach the level-end test.
                Game.triggerCode = -1;
            } else {
                prevPos = Game.player.getPosX();
            }

            if (Game.triggerCode > -1) {
                // Level 3 skips the hand-off states and completes straight into the menu.
                if (menu.levelIndex == 3) {
                    state = 3;
                    menu.completeLevel();
                    waitForRelease = true;
                } else {
                    state = 6;
                }
            }

            // Key 22 during play opens menu screen 5; waitForRelease stops it firing again before a
            // release.
            if (Game.rightSoftKey && !waitForRelease) {
                Game.resetFlags();
                state = 3;
                GameMenu.screenState = 5;
                waitForRelease = true;
            }

            // Once per second timeLeft and tickRate fall by one, and both are kept at or above
            // 0.
            if (System.currentTimeMillis() - lastTick > 1000) {
                Game.timeLeft--;
                Game.tickRate--;
                if (Game.tickRate < 0) {
                    Game.tickRate = 0;
                }
                lastTick = System.currentTimeMillis();
            }

            if (Game.timeLeft < 0) {
                Game.timeLeft = 0;
            }
        } catch (Exception e) {
            // An exception ends this update early but is only printed, so paint still draws the
            // frame.
            e.printStackTrace();
        }
    }

    /**
     * Spell-round state kept across frames: stepTime is the start of the current wait, step the
     * count of entries shown or covered, spacing the x gap between entries, and selectionFailed
     * the result of this frame's answer.
     */
    long stepTime;
    int step;
    int spacing;
    boolean selectionFailed;

    /**
     * Scratch fields for drawNumber, static because drawNumber is static.
     */
    public static int unit;
    public static int digit;
    public static int remainder;
    /**
     * Width and height of one digit glyph in Game.numbersImage, as drawNumber clips it.
     */
    public static int digitWidth = 7;
    public static int digitHeight = 7;

    /**
     * Scratch fields for directionIndex: rawDx and rawDy keep the signed deltas, while absDx and
     * absDy are made absolute and scaled.
     */
    int absDx;
    int absDy;
    int shift;
    int maxDelta;
    int rawDx;
    int rawDy;
    int direction;

    public final void drawGame(Graphics g) {
        try {
            // Scrolling is updated before either tile pass so both passes and the overlays use the
            // same offsets.
            Game.cameraScroller.update();

            // The tile view is drawn in two passes so the triangle highlight falls between
            // them.
            Game.tileView.render(g, Game.offsetX, Game.offsetY, true); 

            // Level 2 only: finds a free key slot whose triangle has a vertex strictly inside the
            // screen. For slot k, lightTriangles row 2k holds the x values and row 2k + 1 the y
            // values. The last visible slot wins.
            if (menu.levelIndex == 2 && !Game.bonusStage && !Game.spellcastStage) {
                hitIndex = -1;

                for (triIndex = 0; triIndex < 3; triIndex++) {
                    if (!Game.switchesOn[triIndex]) {
                        hit = false;

                        for (subIndex = 0; subIndex < 3; subIndex++) {
                            relX = menu.lightTriangles[menu.selectedOption][triIndex << 1][subIndex] - Game.offsetX;

                            relY = menu.lightTriangles[menu.selectedOption][(triIndex << 1) + 1][subIndex] - Game.offsetY;

                            // Strictly inside means x from 1 to 175 and y from 1 to screenHeight -
                            // 1; a vertex on an edge does not count.
                            if (relX > 0 && relY > 0 && relX < 176 && relY < screenHeight) {
                                hit = true;                               
                            }
                        }
                        if (hit) {
                            hitIndex = triIndex << 1;
                        }
                    }
                }

                // A new sighting restarts the fade at 0 and picks that triangle; with no sighting,
                // a shown triangle keeps drawing while shadeIndex counts up, and at the last index
                // of shades it is hidden.
                if (triangleVisible || hitIndex > -1) {
                    if (hitIndex != -1) {
                        shadeIndex = 0;
                        hitSide = hitIndex;
                        triangleVisible = true;
                    } else {
                        if (triangleVisible) {
                            shadeIndex++;
                        }
                    }

                    triangleX[0] = menu.lightTriangles[menu.selectedOption][hitSide][1] - Game.offsetX;

                    triangleX[1] = menu.lightTriangles[menu.selectedOption][hitSide][0] - Game.offsetX;

                    triangleX[2] = menu.lightTriangles[menu.selectedOption][hitSide][2] - Game.offsetX;

                    triangleY[0] = menu.lightTriangles[menu.selectedOption][hitSide + 1][1] - Game.offsetY;

                    triangleY[1] = menu.lightTriangles[menu.selectedOption][hitSide + 1][0] - Game.offsetY;

                    triangleY[2] = menu.lightTriangles[menu.selectedOption][hitSide + 1][2] - Game.offsetY;
                    // clipRect intersects with the current clip, keeping the fill within the play
                    // area.
                    g.clipRect(0, 0, 176, screenHeight);
                    g.setColor(200, 230, 255);
                    g.fillTriangle(triangleX[0], triangleY[0], triangleX[1], triangleY[1], triangleX[2], triangleY[2]);

                    if (shadeIndex == shades.length - 1) {
                        shadeIndex = 0;
                        triangleVisible = false;
                    }
                }
            }

            // The second tile pass draws over the triangle.
            Game.tileView.render(g, Game.offsetX, Game.offsetY, false); 
            g.setClip(0, 0, 176, screenHeight);
            Game.effectPool.paintAll(g, Game.offsetX, Game.offsetY);
            g.setClip(0, 0, 176, screenHeight);
            Game.particles.renderParticles(g, Game.offsetX, Game.offsetY);

            // The spell round draws its own overlay in paint, so the HUD below is skipped.
            if (Game.spellcastStage) return;
            g.setClip(0, 0, 176, screenHeight);
            g.setColor(224, 224, 224);
            // The frame spans x 27 to 128, holding the 100 px health fill that starts at x 28.
            g.drawRect(27, screenHeight - 20, 101, 7);

            // Game.playerHealth fills a 100 px bar from x 28. A drop since the last frame adds to
            // healthLoss, shown in orange above the bar and shrinking 1 px per frame. For example,
            // health falling from 60 to 50 adds 10, drawn 10 px wide from x 78. A rise only lowers
            // healthLoss, and values at or below 0 draw nothing.
            if (Game.playerHealth != Game.shownHealth) {
                if (Game.healthLoss > 0) {
                    Game.healthLoss += Game.shownHealth - Game.playerHealth;
                } else {
                    Game.healthLoss = Game.shownHealth - Game.playerHealth;
                }
            }

            Game.shownHealth = Game.playerHealth;
            g.setColor(255, 255, 0);
            // Health is drawn as a pixel width, so a value from 0 to 100 fills from the left and
            // the rest of the 100 px stays black.
            g.fillRect(28, screenHeight - 19, Game.playerHealth, 6);
            g.setColor(0, 0, 0);
            g.fillRect(28 + Game.playerHealth, screenHeight - 19, 100 - Game.playerHealth, 6);

            if (Game.healthLoss > 0) {
                g.setColor(255, 180, 0);
                g.fillRect(28 + Game.playerHealth, screenHeight - 25, Game.healthLoss, 6);
                Game.healthLoss--;
            }

            // tickRate is drawn as two 2 px blue lines that many pixels wide, at screenHeight - 25
            // and screenHeight - 21.
            if (Game.tickRate > 0) {
                g.setColor(0, 0, 255);
                g.fillRect(28, screenHeight - 25, Game.tickRate, 2);
                g.fillRect(28, screenHeight - 21, Game.tickRate, 2);
            }

            // One counter per level: runes on level 0, notepads delivered on level 1 and switches
            // on level 2, each drawn beside a fixed 3 at x 72.
            if (menu.selectedOption != 5) {
                switch (menu.levelIndex) {
                    case 0:
                        // With all three runes held, level 0 draws no counter, and the direction
                        // pad points to the goal instead of the pickup.
                        if (Game.runeCount == 3) {
                            g.setClip(40, screenHeight - 17, 41, 11);
                        } else {
                            g.setClip(40, screenHeight - 17, 14, 11);
                            g.setClip(0, 0, 176, screenHeight);
                            drawArrowButton(g);
                            drawNumber(g, Game.runeCount, 1, 60, screenHeight - 11);
                            g.setClip(0, 0, 176, screenHeight);
                            drawNumber(g, 3, 1, 72, screenHeight - 9);
                        }
                        break;

                    case 1:
                        // While a notepad is carried, level 1 replaces the count with the two hint
                        // lines, shown for 50 frames and only for option 0.
                        if (Game.notepadCarried) {
                            if (menu.selectedOption == 0) {
                                if (blinkCounter++ < 50) {
                                    g.setClip(0, 0, 176, screenHeight);
                                    GameMenu.drawOutlinedText(g, Game.hintLine1, 88, 8, 17, 0, 14540287);
                                    GameMenu.drawOutlinedText(g, Game.hintLine2, 88, 24, 17, 0, 14540287);
                                }
                            }
                            g.setClip(40, screenHeight - 17, 41, 11);
                        } else {
                            blinkCounter = 0;
                            g.setClip(40, screenHeight - 17, 14, 11);
                            g.setClip(0, 0, 176, screenHeight);
                            drawArrowButton(g);
                            drawNumber(g, Game.notepadsDelivered, 1, 60, screenHeight - 17);
                            g.setClip(0, 0, 176, screenHeight);
                            drawNumber(g, 3, 1, 72, screenHeight - 15);
                        }
                        break;

                    case 2:
                        g.setClip(40, screenHeight - 17, 14, 11);
                        g.setClip(0, 0, 176, screenHeight);
                        drawArrowButton(g);
                        drawNumber(g, Game.switchCount, 1, 60, screenHeight - 17);
                        g.setClip(0, 0, 176, screenHeight);
                        drawNumber(g, 3, 1, 72, screenHeight - 15);
                        break;
                }
            }

            // The pad is skipped on level 3, for option 5 and at difficulty 2, where the timer is
            // shown instead.
            if (menu.levelIndex != 3 && menu.selectedOption != 5 && Game.difficulty != 2) {
                if (menu.levelIndex != 2) {
                    // && binds tighter than ||, so the pickup is the target when level 0 lacks
                    // runes or level 1 has no notepad; otherwise the goal is.
                    if (Game.runeCount != 3 && menu.levelIndex == 0 || !Game.notepadCarried && menu.levelIndex == 1) {
                        // Y is negated for directionIndex so up on screen counts as positive.
                        // Level 2 aims at the pickup row for the current switchCount, so
                        // switchPositions needs a row for each switchCount reached here.
                        facing = directionIndex(Game.player.getPosX(), -Game.player.getPosY(), Game.pickupX, -Game.pickupY);
                    } else {
                        facing = directionIndex(Game.player.getPosX(), -Game.player.getPosY(), Game.goalX, -Game.goalY);
                    }
                } else {
                    facing = directionIndex(Game.player.getPosX(), -Game.player.getPosY(), menu.switchPositions[menu.selectedOption][Game.switchCount][0], -menu.switchPositions[menu.selectedOption][Game.switchCount][1]);
                }
                g.setClip(0, 0, 176, screenHeight);
                drawDirectionPad(g);
            }

            g.setClip(0, 0, 176, screenHeight);

            if (sparkRun) {
                // First frame of a sweep: take a slot and restart the animation; with no free slot
                // (-1) the sweep is dropped.
                if (sparkX == 0) {
                    sparkX = sparkStartX;
                    sparkSlot = ParticleSystem.bigSparkSprites.acquireSlot();
                    ParticleSystem.bigSparkSprites.saveState(sparkSlot);
                    ParticleSystem.bigSparkSprites.restart();
                    if (sparkSlot == -1) {
                        sparkRun = false;
                        sparkX = 0;
                    }

                } else {

                    ParticleSystem.bigSparkSprites.saveState(sparkSlot);

                    ParticleSystem.bigSparkSprites.setPosition(sparkX, screenHeight - 8);
                    ParticleSystem.bigSparkSprites.paint(g);
                    if (ParticleSystem.bigSparkSprites.finished) {
                        ParticleSystem.bigSparkSprites.restart();
                    }

                    // Later frames paint at sparkX and step 3 px; from 40 it paints at 40, 43 and
                    // so on up to 79, 14 frames, then frees the slot once sparkX reaches 82.
                    sparkX += 3;
                    if (sparkX >= sparkEndX) {
                        sparkRun = false;
                        sparkX = 0;
                        ParticleSystem.bigSparkSprites.releaseSlot(sparkSlot);
                    }
                }
            }

            if (Game.bonusStage) {
                g.setColor(0x000000);
                // Game.startX is drawn as text, black at x 151 and white one pixel right and down,
                // both centred on their x.
                g.drawString((new StringBuffer()).append("").append(Game.startX).toString(), 151, screenHeight - 22, 17);
                g.setColor(0xFFFFFF);
                g.drawString((new StringBuffer()).append("").append(Game.startX).toString(), 152, screenHeight - 21, 17);
            } else {
                // At difficulty 2 the plain button and a three-digit timeLeft replace the
                // direction pad.
                if (Game.difficulty == 2) {
                    drawIdleButton(g);

                    drawNumber(g, Game.timeLeft, 3, 142, screenHeight - 19);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws a 19 px square with a red centre dot and a white line from (150, screenHeight - 11)
     * toward facing. The two switches give the line's end relative to (142, screenHeight - 19);
     * the defaults 8 and 8 end at the centre.
     */
    private static final void drawDirectionPad(Graphics g) { 
        int lineDy = 8;
        int lineDx = 8;

        switch (facing) {
            // lineDx runs from 16 at facing 0 down to 0 at facing 8 and mirrors for 9 to 15, so
            // facing 0 ends 8 px right of centre and facing 8 ends 8 px left.
            case 0:
                lineDx = 16;
                break;

            case 1:
            case 15:
                lineDx = 15;
                break;

            case 2:
            case 14:
                lineDx = 14;
                break;

            case 3:
            case 13:
                lineDx = 11;
                break;

            case 4:
                lineDx = 8;
                break;

            case 5:
            case 11:
                lineDx = 5;
                break;

            case 6:
            case 10:
                lineDx = 2;
                break;

            case 7:
            case 9:
                lineDx = 1;
                break;

            case 8:
                lineDx = 0;
                break;
        }

        // lineDy is 0 at facing 4 (top) and 16 at facing 12 (bottom); facing 2, for example, gives
        // dx 14 and dy 2, ending at (156, screenHeight - 17), up and to the right.
        switch (facing) {
            case 1:
            case 7:
                lineDy = 5;
                break;

            case 2:
            case 6:
                lineDy = 2;
                break;

            case 3:
            case 5:
                lineDy = 1;
                break;

            case 4:
                lineDy = 0;
                break;

            case 9:
            case 15:
                lineDy = 11;
                break;

            case 10:
            case 14:
                lineDy = 14;
                break;

            case 11:
            case 13:
                lineDy = 15;
                break;

            case 12:
                lineDy = 16;
                break;
        }

        g.setColor(0, 0, 160);
        g.fillRect(141, screenHeight - 20, 19, 19);
        g.setColor(255, 0, 0);
        g.fillRect(149, screenHeight - 12, 3, 3);
        g.setColor(255, 255, 255);
        g.drawRect(141, screenHeight - 20, 19, 19);
        g.drawLine(150, screenHeight - 11, 142 + lineDx, (screenHeight - 19) + lineDy);
    }


    /**
     * A release clears waitForRelease, so processInput takes one action per press. While recordingCode is
     * set, the next five released key codes are collected and compared with two fixed digit
     * sequences. The '#' release that starts recording is not itself stored, because recordingCode
     * is only set after the buffer step.
     */
    public static final void releaseKey(int keyCode, int x) {
        waitForRelease = false;

        if (recordingCode) {
            // Codes are stored in release order; after the fifth, recording stops whether or not a
            // sequence matched.
            codeBuffer[codeIndex++] = keyCode;
            if (codeIndex == 5) {
                codeIndex = 0;
                recordingCode = false;
                // The first sequence sets cheatUnlocked and the second marks every levelUnlocks
                // entry as 1; either match sets menu.cheatTimer to 30.
                if (codeBuffer[0] == '0' && codeBuffer[1] == '1' && codeBuffer[2] == '6' && codeBuffer[3] == '2' && codeBuffer[4] == '5') {
                    cheatUnlocked = true;
                    menu.cheatTimer = 30;
                } else {
                    if (codeBuffer[0] == '0' && codeBuffer[1] == '1' && codeBuffer[2] == '6' && codeBuffer[3] == '3' && codeBuffer[4] == '4') {
                        for (int level = 0; level < menu.levelUnlocks.length; level++) {
                            for (int slot = 0; slot < menu.levelUnlocks[level].length; slot++) {
                                menu.levelUnlocks[level][slot] = 1;
                            }
                        }
                        menu.cheatTimer = 30;
                    }

                }
            }

        }

        // Game actions here are 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN and 8 FIRE. Releases toggle
        // keyBits with XOR instead of clearing them.
        switch (x) {
            case 1:
                Game.upKey = false;
                Game.keyBits ^= 0x08;
                break;
            case 5:
                Game.rightKey = false;
                Game.keyBits ^= 0x02;
                break;
            case 6:
                Game.downKey = false;
                Game.keyBits ^= 0x80;
                break;
            case 2:
                Game.leftKey = false;
                Game.keyBits ^= 0x01;
                break;
            case 8:
                Game.fireKey = false;
                Game.keyBits ^= 0x8000;
                break;

        }

        switch (keyCode) {
            // Keys 0, 9 and 7 (codes 48, 57 and 55) toggle bit 31 of keyBits on release.
            case 48:

                Game.keyBits ^= 0x80000000;
                break;

            case 57:

                Game.keyBits ^= 0x80000000;
                break;

            case 55:
                Game.keyBits ^= 0x80000000;
                break;

            // The soft keys 21 and 22 release by resetting every flag through Game.resetFlags.
            case 21:
                Game.resetFlags();
                break;

            case 22:
                Game.resetFlags();
                break;


            // Keys 1 and 3 (codes 49 and 51) release like up, and '*' (42) like fire.
            case 49:
            case 51:

                Game.upKey = false;
                Game.keyBits ^= 0x08;
                break;

            case 42:

                Game.fireKey = false;
                Game.keyBits ^= 0x8000;
                break;

            case 35:

                // In the menu '#' restarts code entry at slot 0.
                if (state == 3) {
                    codeIndex = 0;
                    recordingCode = true;
                } else {
                    // Outside the menu, '#' after an unlock ends the level through triggerCode
                    // 0.
                    if (cheatUnlocked) {
                        Game.triggerCode = 0;
                    }
                }

                // '#' also releases as fire.
                Game.fireKey = false;
                Game.keyBits ^= 0x8000;
                break;

        }
    }

    /**
     * fireJustPressed stays true only when fireKey was clear before this press and set after
     * it. updateLevelState therefore runs on a fresh fire press, not while fire is already held.
     */
    public static final void pressKey(int keyCode, int x) {
        boolean fireJustPressed = true;

        if (Game.fireKey) {
            fireJustPressed = false;
        }

        switch (x) {
            case 1:

                Game.upKey = true;
                // Up sets 0x04, right 0x02, down 0x08, left 0x01 and fire 0x10 in keyBits
                // alongside the flags.
                Game.keyBits |= 0x04;
                break;

            case 5:

                Game.rightKey = true;
                Game.keyBits |= 0x02;
                break;

            case 6:

                Game.downKey = true;
                Game.keyBits |= 0x08;
                break;

            case 2:

                Game.leftKey = true;
                Game.keyBits |= 0x01;
                break;

            case 8:

                Game.fireKey = true;
                Game.keyBits |= 0x10;
                break;

        }

        // The key code is checked after the game action, so a key with both a game action and a
        // case here sets both.
        switch (keyCode) {
            case 21:
                Game.leftSoftKey = true;   
                Game.keyBits |= 0x400;      
                break;

            case 22:
                Game.rightSoftKey = true;
                Game.keyBits |= 0x800;
                break;

            case 48:

                // Keys 0, 9 and 7 set 0x200, 0x100 and 0x80 in keyBits.
                Game.keyBits |= 0x200;             
                break;

            case 57:

                Game.keyBits |= 0x100;
                break;

            case 55:

                Game.keyBits |= 0x80;                
                break;

            // Keys 1 and 3 press up, while '#' and '*' press fire and so also count as a fresh
            // fire press.
            case 49:
            case 51:

                Game.upKey = true;   
                Game.keyBits |= 0x04;      
                break;

            case 35:

                Game.fireKey = true;   
                Game.keyBits |= 0x10;     
                break;

            case 42:

                Game.fireKey = true;     
                Game.keyBits |= 0x10;         
                break;

        }

        if (!Game.fireKey) {
            fireJustPressed = false;
        }

        if (fireJustPressed) {
            updateLevelState();
        }
    }

    /**
     * Codes 21 and 22 of either sign are folded to the positive value and never reach
     * getGameAction. That leaves game action 0, so only the keyCode switch reacts. Key 21 sets
     * Game.leftSoftKey and 22 sets Game.rightSoftKey.
     */
    protected final void keyPressed(int keyCode) {
        int mapAction = 1;
        int gameAction = 0;
        switch (keyCode) {
            case 21:
            case -21:
                mapAction = 0;
                keyCode = 21;
                break;

            case 22:
            case -22:
                mapAction = 0;
                keyCode = 22;
                break;
        }
        if (mapAction != 0) {
            gameAction = getGameAction(keyCode);
        }
        pressKey(keyCode, gameAction);
    }

    /**
     * Mirrors keyPressed: the soft keys 21 and 22 of either sign release as positive codes with
     * game action 0, and other keys carry getGameAction.
     */
    protected final void keyReleased(int keyCode) {
        int mapAction = 1;
        int gameAction = 0;
        switch (keyCode) {
            case 21:
            case -21:
                mapAction = 0;
                keyCode = 21;
                break;

            case 22:
            case -22:
                mapAction = 0;
                keyCode = 22;
                break;
        }
        if (mapAction != 0) {
            gameAction = getGameAction(keyCode);
        }
        releaseKey(keyCode, gameAction);
    }

    /**
     * Times its phases from its first call: nothing is drawn in the first second, the logo and
     * progress bar from 1 s to 3 s and again from 6 s on, and the three text lines on a dark panel
     * from 3 s to 6 s.
     */
    public final void drawCredits(Graphics g, int progress) {
        if (creditsStart == 0L) {
            creditsStart = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - creditsStart >= 3000L && System.currentTimeMillis() - creditsStart < 6000L) {
            g.setColor(22, 0, 102);
            g.fillRect(0, 0, 176, screenHeight);
            g.setColor(255, 250, 165);
            g.drawString(copyrightLine1, 88, 32, 17);
            g.drawString(copyrightLine2, 88, 64, 17);
            g.drawString(copyrightLine3, 88, 96, 17);
        } else if (System.currentTimeMillis() - creditsStart > 1000L) {
            if (GameMenu.logoImage != null) {
                GameMenu.drawLogo(g);
            }

            g.setColor(255, 250, 130);
            // progress is the fill width in pixels inside a 104 px frame from x 36, so a progress
            // of 100 ends at x 137, inside the frame's right edge at 140.
            g.fillRoundRect(38, 157, progress, 20, 8, 8);
            g.setColor(132, 89, 68);
            g.drawRoundRect(36, 155, 104, 24, 8, 8);
            g.setColor(255, 255, 255);
            g.drawString((new StringBuffer()).append("V").append(Game.version).toString(), 2, screenHeight - 20, 20);
        }
    }

    public final void stopThread() {
        // run leaves its loop on its next check; the thread is not waited for.
        running = false;
    }

    /**
     * Menu input, highest priority first: up, down, fire, key 21, key 22. Each handled action sets
     * waitForRelease, which only a key release clears. Fire or key 21 on cursor 1 of screen 4 enters exit
     * state 1, and the menu still handles the key afterwards.
     */
    public final void processInput() {
        if (waitForRelease) return;
        if (Game.upKey) {
            waitForRelease = true;

            menu.selectPrevious();
        } else {
            if (Game.downKey) {
                waitForRelease = true;
                menu.selectNext();
            } else {
                if (Game.fireKey) {
                    if (menu.cursor == 1 && GameMenu.screenState == 4) {
                        state = 1;
                        // fireKey is cleared along with entering state 1, and menu.onFireKey still
                        // handles the press below.
                        Game.fireKey = false;

                    }

                    menu.onFireKey();
                    waitForRelease = true;
                } else {
                    if (Game.leftSoftKey) {
                        Game.resetFlags();
                        if (menu.cursor == 1) {
                            if (GameMenu.screenState == 4) {
                                state = 1;

                            }
                        }
                        menu.handleSelect();
                        waitForRelease = true;
                    } else {
                        if (Game.rightSoftKey) {
                            Game.resetFlags();
                            menu.onConfirmPress();
                            waitForRelease = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the empty 24 by 13 button at x 57 on the bottom edge; drawArrowButton draws the same
     * box plus a yellow stroke.
     */
    public static final void drawIdleButton(Graphics g) {
        g.setColor(96, 0, 32);
        g.fillRect(57, screenHeight - 13, 24, 13);
        g.setColor(224, 224, 224);
        g.drawRect(57, screenHeight - 13, 24, 13);

    }

    public static final void drawArrowButton(Graphics g) {
        g.setColor(96, 0, 32);
        g.fillRect(57, screenHeight - 13, 24, 13);
        g.setColor(224, 224, 224);
        g.drawRect(57, screenHeight - 13, 24, 13);
        g.setColor(224, 224, 0);
        // The stroke runs from (67, screenHeight - 3) up to (71, screenHeight - 10).
        g.drawLine(57 + 10, screenHeight - 22 + 19, 57 + 14, screenHeight - 22 + 12);
    }

    /**
     * Draws value with a fixed count of digits by sliding Game.numbersImage left under a one-digit
     * clip, so the image is read as a row of digitWidth-wide glyphs for 0 to 9. Example: value 42
     * with digits 2 uses unit 10, so 4 is drawn with the image at x - 28; the remainder 2 is then
     * drawn with unit 1 at x + 6. Each step advances digitWidth - 1, so neighbouring digits share
     * one column. A value with fewer significant digits gets leading zeros. Digits above 5 all use
     * unit 100000. The scratch fields are static, so calls must come from one thread at a time.
     * The clip is always left at width 176 and screenHeight.
     */
    public static final void drawNumber(Graphics g, int value, int digits, int x, int y) {
        try {
            remainder = value;
            switch (digits) {
                case 1:
                    unit = 1;
                    break;
                case 2:
                    unit = 10;
                    break;
                case 3:
                    unit = 100;
                    break;
                case 4:
                    unit = 1000;
                    break;
                case 5:
                    unit = 10000;
                    break;
                default:
                    unit = 100000;
                    break;
            }
            for (int pos = 0; pos < digits; pos++) {
                digit = remainder / unit;
                // Negative positions are moved to 0 before the clip is set.
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }
                if (x <= 176 - digitWidth && x >= 175) {
                    break;
                }
                g.setClip(x, y, digitWidth, digitHeight);
                g.drawImage(Game.numbersImage, x - (digit * digitWidth), y, 20);
                remainder -= digit * unit;
                unit /= 10;
                x += digitWidth - 1;
            }
            g.setClip(0, 0, 176, screenHeight);
        } catch (Exception ignored) {
        }
    }

    /**
     * The parameters shadow the centerX and centerY fields, so here they are the start point, not
     * the screen centre. The result is the facing index that drawDirectionPad reads.
     */
    public final int directionIndex(int centerX, int centerY, int targetX, int targetY) {
        absDx = targetX - centerX;
        absDy = targetY - centerY;
        rawDx = absDx;
        rawDy = absDy;
        // Math.abs leaves Integer.MIN_VALUE negative, which is the case the clamps to 0 below
        // catch.
        absDx = Math.abs(absDx);
        absDy = Math.abs(absDy);

        if (absDx > absDy) {
            maxDelta = absDx;
        } else {
            maxDelta = absDy;
        }
        // Scales both components by the same power of two so the larger one drops below 16 and can
        // index Game.levelConfigs with their ratio kept. For example, dx 40 and dy 10 give maxDelta
        // 40, which lies in 0x20..0x3F, so shift is 2 and the result is 10 and 2. Values under 16
        // keep shift 0. Values of 0x8000 and above also keep shift 0 and are cut to 15 below.
        shift = 0;

        // Determine shift size based on largest component
        if (maxDelta >= 0x10 && maxDelta < 0x20) {
            shift = 1;
        } else {
            if (maxDelta >= 0x20 && maxDelta < 0x40) {
                shift = 2;
            } else {
                if (maxDelta >= 0x40 && maxDelta < 0x80) {
                    shift = 3;
                } else {
                    if (maxDelta >= 0x80 && maxDelta < 0x100) {
                        shift = 4;
                    } else {
                        if (maxDelta >= 0x100 && maxDelta < 0x200) {
                            shift = 5;
                        } else {
                            if (maxDelta >= 0x200 && maxDelta < 0x400) {
                                shift = 6;
                            } else {
                                if (maxDelta >= 0x400 && maxDelta < 0x800) {
                                    shift = 7;
                                } else {
                                    if (maxDelta >= 0x800 && maxDelta < 0x1000) {
                                        shift = 8;
                                    } else {
                                        if (maxDelta >= 0x1000 && maxDelta < 0x2000) {
                                            shift = 9;
                                        } else {
                                            if (maxDelta >= 0x2000 && maxDelta < 0x4000) {
                                                shift = 10;
                                            } else {
                                                if (maxDelta >= 0x4000 && maxDelta < 0x8000) {
                                                    shift = 11;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (shift > 0) {
            absDx >>= shift;
            absDy >>= shift;
        }

        // Clamp normalized components
        if (absDx > 15) {
            absDx = 15;
        } else {
            if (absDx < 0) {
                absDx = 0;
            }
        }

        if (absDy > 15) {
            absDy = 15;
        } else {
            if (absDy < 0) {
                absDy = 0;
            }
        }

        // Return direction based on sign combos
        if (rawDx < 0) {
            // The signs pick the quadrant around the lookup value v: dx at or above 0 with dy at
            // or above 0 uses v, dx below 0 with dy at or above 0 uses 8 - v, both below 0 use 8 +
            // v, and dx at or above 0 with dy below 0 uses 16 - v, where 16 folds to 0. For v 2
            // these give 2, 6, 10 and 14.
            return rawDy < 0 ? 8 + Game.levelConfigs[absDx][absDy] : 8 - Game.levelConfigs[absDx][absDy];
        } else {
            if (rawDy < 0) {
                direction = 16 - Game.levelConfigs[absDx][absDy];
                // wrap 16 back to 0
                if (direction == 16) {
                    return 0;
                }
                return direction;
            }
            return Game.levelConfigs[absDx][absDy];
        }
    }
}
