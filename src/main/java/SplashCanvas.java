/*
 * Draws the timed full-screen sequences shown between screens: a logo splash, a loading screen
 * that restores a saved game, a new-game story that scrolls upwards, and a closing text. run
 * advances frame once every 300 ms, doing the loading steps at fixed frames and calling repaint.
 * paint draws according to mode and frame, and once frame reaches the end of its mode it does the
 * hand-off itself by showing the menu or the game, or by exiting. The runner thread and the paint
 * calls share frame and textY.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {

    /**
     * Drawing assumes a fixed 128 by 128 screen rather than asking the canvas for its size.
     */
    private int canvasWidth = 128;

    private int canvasHeight = 128;

    /**
     * 0 loads the saved game, 1 starts a new game with the story, 2 is the logo splash followed by
     * the menu, and 3 shows the closing text and then exits.
     */
    private int mode;

    private Image logo;

    private int frame;

    /**
     * Baseline of the first text line; run lowers it in modes 1 and 3 to scroll the text upwards.
     */
    private int textY;

    public static Font font;

    /**
     * Never started; it serves only as the object whose monitor run holds, so that it can wait 300
     * ms between frames.
     */
    public static Thread frameLock;

    public SplashCanvas(int mode) {
        this.mode = mode;
        textY = 40;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Only mode 2 draws the logo, so the other modes skip loading it; a failed load leaves
        // logo null.
        if (mode == 2) {
            try {
                logo = Image.createImage("/logo.png");
            } catch (IOException e) {
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.setFont(font);
        if (mode != 3) {
            if (frame < 11) {
                if (mode != 2) {
                    g.setColor(0xffffff);
                    g.drawString("载入中.....", 30, 50, 0);
                } else {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    // Centers the logo vertically: a logo 48 pixels high lands at y = (128 - 48) /
                    // 2 = 40.
                    g.drawImage(logo, 0, (canvasHeight - logo.getHeight()) / 2, 0);
                }
            } else if (mode == 1) {
                if (frame < 70) {
                    g.setColor(0xffffff);
                    g.drawString("当年, 徐敬业同骆宾王", 0, textY, 0);
                    g.drawString("在关外聚集十万大军, ", 0, textY + 15, 0);
                    g.drawString("准备讨伐武后, 岂料寡", 0, textY + 30, 0);
                    g.drawString("不敌众, 拼死奋战, 仅", 0, textY + 45, 0);
                    g.drawString("余千人逃出, 之前骆宾", 0, textY + 60, 0);
                    g.drawString("王帐下有一员大将逃出", 0, textY + 75, 0);
                    g.drawString("重围后来到关内隐姓埋", 0, textY + 90, 0);
                    g.drawString("名生下一子名叫李景鸿", 0, textY + 105, 0);
                    g.drawString("。如今已长大成人，为", 0, textY + 120, 0);
                    g.drawString("完成父亲的遗愿，决定", 0, textY + 135, 0);
                    g.drawString("前往蓬莱仙岛寻找徐敬", 0, textY + 150, 0);
                    g.drawString("业与骆宾王的遗孀，辅", 0, textY + 165, 0);
                    g.drawString("助完成复国大业...", 0, textY + 180, 0);
                } else {
                    // At frame 70 the story ends and the game created at frame 3 is shown, with
                    // its sound started.
                    MenuCanvas.worker = null;
                    MenuCanvas.midlet.showScreen(MenuCanvas.game);
                    MenuCanvas.game.sound.playSound(0, 0);
                }
            } else if (frame < 20) {
                if (mode != 2) {
                    g.setColor(0xffffff);
                    g.drawString("载入中.....", 30, 50, 0);
                } else {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0x000000);
                    g.drawString("示例软件荣誉出品", 10, 50, 0);
                }
            } else {
                // Frame 20 ends modes 0 and 2; mode 0 goes straight into the game restored during
                // loading.
                MenuCanvas.worker = null;
                if (mode == 2) {
                    // Clears the static splash reference and the logo once the menu is
                    // shown.
                    MenuCanvas.midlet.showScreen(MG.menu);
                    MG.splashScreen = null;
                } else {
                    MenuCanvas.midlet.showScreen(MenuCanvas.game);
                    MenuCanvas.game.sound.playSound(0, 0);
                }
                logo = null;
            }
        } else if (frame < 40) {
            g.setColor(0xffffff);
            g.drawString("景鸿, 你经历了诸多磨", 0, textY, 0);
            g.drawString("难, 打败了无数敌人, ", 0, textY + 15, 0);
            g.drawString("为二位将军的复国大业", 0, textY + 30, 0);
            g.drawString("立下了汗马功劳, 如今", 0, textY + 45, 0);
            g.drawString("正是严冬, 等这个冬天", 0, textY + 60, 0);
            g.drawString("过后, 你就跟随二位将", 0, textY + 75, 0);
            g.drawString("军一起出征吧!", 0, textY + 90, 0);
            g.drawString("..........", 0, textY + 105, 0);
            g.setColor(0xffff00);
            g.drawString("请关注后续版本，谢谢！", 0, textY + 160, 0);
        } else {
            // After 40 frames the whole application exits.
            MenuCanvas.midlet.exit();
        }
    }

    public void run() {
        frame = 0;
        frameLock = new Thread(MenuCanvas.worker);
        synchronized (frameLock) {
            // one frame every 300 ms; loading work is spread over fixed frames
            int max = mode == 1 ? 70 : (mode == 3 ? 40 : 20);
            while (frame < max) {
                try {
                    switch (mode) {
                        case 0:
                            // Loading is spread over frames 1, 3, 7 and 10 so the screen repaints
                            // between steps. MenuCanvas.game must exist before load writes into it
                            // at frame 7, and the stats at frame 10 use the loaded level.
                            if (frame == 1) {
                                GameCanvas.areaIndex = 0;
                                GameCanvas.loadImages();
                            } else if (frame == 3) {
                                if (MenuCanvas.game == null) {
                                    MenuCanvas.game = new GameCanvas();
                                }
                                MenuCanvas.game.resetState();
                                MenuCanvas.game.initSound();
                            } else if (frame == 7) {
                                new RecordStorage().load();
                            } else if (frame == 10) {
                                // Stats come from the loaded level; level 3 gives maxVigor 60 + 30
                                // + 9 = 99, maxQi 80 and baseAttack 17.
                                MenuCanvas.game.maxVigor = 60 + 10 * MenuCanvas.game.level + MenuCanvas.game.level * MenuCanvas.game.level;
                                MenuCanvas.game.maxQi = 20 + 20 * MenuCanvas.game.level;
                                MenuCanvas.game.baseAttack = 2 + 5 * MenuCanvas.game.level;
                                MenuCanvas.game.attackPower = MenuCanvas.game.baseAttack;
                                // A finished first quest puts the player at the area's start point
                                // with no dialog; otherwise the game opens in dialog with the
                                // player at (384, 32).
                                if (MenuCanvas.game.questDone[0]) {
                                    MenuCanvas.game.inDialog = false;
                                    MenuCanvas.game.textImage = null;
                                    GameCanvas.playerX = GameCanvas.initialX[GameCanvas.areaIndex];
                                    GameCanvas.playerY = GameCanvas.initialY[GameCanvas.areaIndex];
                                } else {
                                    MenuCanvas.game.inDialog = true;
                                    GameCanvas.playerX = 384;
                                    GameCanvas.playerY = 32;
                                }
                                // Centers a 128-pixel view on the player, clamped to the map: on a
                                // map 30 units wide (480 px), x 200 gives camera 136, x 30 gives
                                // 0, and x 450 gives 480 - 128 = 352.
                                if (GameCanvas.playerX >= 64) {
                                    if (GameCanvas.playerX <= GameCanvas.mapWidth[GameCanvas.areaIndex] * 16 - 64) {
                                        GameCanvas.cameraX = GameCanvas.playerX - 64;
                                    } else {
                                        GameCanvas.cameraX = GameCanvas.mapWidth[GameCanvas.areaIndex] * 16 - 128;
                                    }
                                } else {
                                    GameCanvas.cameraX = 0;
                                }
                                if (GameCanvas.playerY >= 64) {
                                    if (GameCanvas.playerY <= GameCanvas.mapHeight[GameCanvas.areaIndex] * 16 - 64) {
                                        GameCanvas.cameraY = GameCanvas.playerY - 64;
                                    } else {
                                        GameCanvas.cameraY = GameCanvas.mapHeight[GameCanvas.areaIndex] * 16 - 128;
                                    }
                                } else {
                                    GameCanvas.cameraY = 0;
                                }
                                MenuCanvas.game.repaint();
                            }
                            break;
                        case 1:
                            if (frame == 1) {
                                GameCanvas.areaIndex = 0;
                                GameCanvas.loadImages();
                            } else if (frame == 3) {
                                // A new game always gets a fresh GameCanvas, unlike mode 0, which
                                // reuses an existing one.
                                MenuCanvas.game = new GameCanvas();
                                MenuCanvas.game.resetState();
                                MenuCanvas.game.initSound();
                            } else if (frame > 10) {
                                // Two pixels per frame over frames 11 to 69, so textY goes from 40
                                // to -78.
                                textY -= 2;
                            }
                            break;
                        case 3:
                            // One pixel per frame, from 40 down to 0 over the 40 frames.
                            textY--;
                            break;
                        default:
                            break;
                    }
                    repaint();
                    frame++;
                    // wait requires holding the monitor, which is why the loop sits inside
                    // synchronized; it returns after 300 ms unless notified sooner.
                    frameLock.wait(300);
                } catch (InterruptedException e) {
                }
            }
            // The paint of the last repaint may run before frame++, so one more paint does the
            // hand-off.
            repaint();
        }
    }
}
