import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator without a window (once per test JVM) and runs its frames
 * on the test thread, so that keys and frames follow each other in a known order.
 */
final class GameRun {
    static MainCanvas canvas;
    static Graphics g;

    static synchronized MainCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "src/main/jad/game.jad", "SabrinaMidlet" });
            canvas = SabrinaMidlet.instance.screen;
            // The MIDlet's own thread only asks for repaints; frames are run here instead.
            canvas.stopThread();
            Thread.sleep(300);
            g = Image.createImage(176, 208).getGraphics();
        }
        return canvas;
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) canvas.paint(g);
    }

    /** Runs the loading steps (past the logo slide, which StartTest watches) until the menu is up. */
    static void toMenu() throws Exception {
        start();
        if (MainCanvas.state == 0) MainCanvas.state = 2;
        for (int i = 0; i < 400 && MainCanvas.state != 3; i++) frames(1);
    }

    /** Back to the main menu, with no key held. */
    static void menu() {
        MainCanvas.state = 3;
        GameMenu.screenState = 0;
        MainCanvas.menu.cursor = 1;
        Game.spellcastStage = false;
        release(code(FIRE));
    }

    /** Chooses a stage from the main menu, skips its pages and runs frames until play starts. */
    static void launch(int group, int stage) {
        menu();
        tapAction(FIRE);
        for (int i = 0; i < group; i++) tapAction(DOWN);
        tapAction(FIRE);
        for (int i = 0; i < stage; i++) tapAction(DOWN);
        tapAction(FIRE);
        tap(SELECT);
        for (int i = 0; i < 10 && MainCanvas.state != 4; i++) frames(1);
    }

    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void hold(int keyCode) { canvas.keyPressed(keyCode); }

    static void release(int keyCode) { canvas.keyReleased(keyCode); }

    /** Presses and releases a key with a frame in between, then runs one more frame. */
    static void tap(int keyCode) {
        hold(keyCode);
        frames(1);
        release(keyCode);
        frames(1);
    }

    static void tapAction(int gameAction) { tap(code(gameAction)); }

    static final int SELECT = -21, BACK = -22;
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
