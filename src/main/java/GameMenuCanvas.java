/*
 * Runs the game's menus as a full-screen canvas. The integer `screen` chooses what paint draws and
 * how keys and form commands are handled, and `cursor` picks the entry within that screen. Left
 * and right keys cycle the cursor within maxIndex bounds. Fire and soft keys go to handleKey,
 * which switches screens, opens LCDUI forms through showMessage or showCodeInput, or sets
 * pendingAction and starts the worker thread. The worker's run loop turns pendingAction into a
 * call on the game object and repaints, while forms report back through commandAction keyed on the
 * same screen value. Record stores hold the score and time rankings and the flag behind
 * hasSavedGame, and static fields carry the last cursor of each menu across canvas instances.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// ============================================================
// GameMenuCanvas - 游戏菜单画布
// ============================================================
final class GameMenuCanvas extends FullCanvas implements Runnable, CommandListener {

    // 每个 screen 的最大选项index
    private static final int[] maxIndex = {5, 2, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 1, 0, 0, 1};

    // ---- 核心状态 ----
    private final MahjonggDrop game;
    /**
     * Loop condition of run(). startWorker sets it to true and stop() clears it, which ends the
     * worker after its current 35 ms tick.
     */
    public boolean running = true;
    /**
     * Shared by the key handler, paint, commandAction and the worker thread, which sets it to 13
     * after a game call returns. Values from 20 up lie past maxIndex, so left and right keys do
     * nothing there.
     */
    public int screen;
    /**
     * Job for the worker: 1 single game, 2 time game, 3 multiplayer, 4 continue, 5 verify. 0 means
     * idle, and run() puts it back to 0 once a job is taken. It also tells paint whether screen 20
     * shows the loading box or 没有记录.
     */
    public int pendingAction = 0;
    /**
     * Held so startWorker can tell whether a thread is still alive before it creates another.
     */
    public Thread worker = null;

    /**
     * Index of the selected entry on the current screen, kept between 0 and maxIndex[screen] by
     * the left/right wrap logic.
     */
    private int cursor;
    /**
     * Cached once in the constructor and used for all menu layout, so later size changes are not
     * picked up.
     */
    private int canvasWidth = 0, canvasHeight = 0;
    /**
     * charWidth is the width of one CJK glyph, and drawBoard sizes its panel as ten of these.
     */
    private int charWidth = 0, fontHeight = 0;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // ---- 图片 ----
    private Image logo;

    // ---- UI组件 ----
    private Command okCommand = null;
    /**
     * Both commands are recreated by every showMessage or showCodeInput call, and commandAction
     * compares by identity against the most recent pair.
     */
    private Command cancelCommand = null;
    private Form form = null;
    /**
     * Replaced by each showMessage call along with the form that holds it.
     */
    private StringItem infoItem = null;
    /**
     * Numeric field whose trimmed text commandAction copies into game.verifyCode on screen 5.
     */
    private TextField codeField = null;
    /**
     * Drawn as the single centred line of screen 11.
     */
    public String message = null;
    /**
     * Read on screen 11: true returns to the main menu, false reopens the code form.
     */
    public boolean verified = false;

    // ---- 各菜单上次的光标位置 ----
    public static int savedMenu;
    /**
     * Cursor of the mode menu (screen 1). It is restored when backing out of screen 2 and read by
     * the constructor when returning from a game.
     */
    public static int savedSub;
    /**
     * Cursor of the ranking submenu (screen 16). It is restored from screens 17 and 18 and reset
     * to 0 when screen 16 is left for the main menu.
     */
    public static int savedRankMenu;
    /**
     * Cursor of the settings menu (screen 3), restored when leaving the sound and clear-ranking
     * screens.
     */
    public static int savedSettingsMenu;
    /**
     * Recomputed on every key press in keyPressed.
     */
    private static boolean skipContinue;

    // ---- 从游戏返回菜单时显示的画面 ----
    public static int gameMode;

    // ============================================================
    // 构造函数
    // ============================================================
    public GameMenuCanvas(MahjonggDrop game, boolean newGame) {
        // Clears the static GameCanvas.active flag as soon as the menu is built.
        GameCanvas.active = false;

        this.game = game;
        // Runs before any key is handled, so record 1 of "hRs" exists by the time keyPressed calls
        // hasSavedGame.
        initRecordStore();
        // A fresh start opens the main menu with the cursor on 继续游戏 (index 4).
        if (newGame) {
            screen = 0;      // 主菜单
            cursor = 4;     // 默认光标在"继续游戏"
        } else {
            // Coming back from a game, savedMenu 4 means the menu was left through 继续游戏, so the
            // mode menu opens at its first entry and both saved cursors are reset. Otherwise
            // screen comes from gameMode and cursor from savedSub. For example, gameMode 1 and
            // savedSub 1 reopen screen 1 on 时间模式.
            if (savedMenu == 4) {
                cursor = 0;
                screen = 1;
                savedMenu = 0;
                savedSub = 0;
            } else {
                cursor = savedSub;
                screen = gameMode;
            }
        }
        // Read once here; paint and drawBoard rely on these cached values.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        fontHeight = font.getHeight();
        // A wide CJK glyph serves as the layout unit for the menu panel.
        charWidth = font.stringWidth("中");
        // A failed load is only logged, and construction still completes.
        try {
            logo = Image.createImage("/logo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void keyPressed(int keyCode) {
        // Game actions make arrow keys and their numeric equivalents behave the same way.
        int action = getGameAction(keyCode);
        // skipContinue is true when record 1 of "hRs" decodes to "1". initRecordStore seeds that
        // value, so on the main menu the 继续游戏 entry (cursor 4) is then stepped over in both
        // directions.
        skipContinue = !hasSavedGame();
        // Left wraps from 0 to the screen's maximum. On screen 0, with a maximum of 5, cursor 0
        // becomes 5.
        if (action == LEFT) {
            // maxIndex has twenty entries, so screens 20 and above ignore left and right.
            if (screen < maxIndex.length) {
                if (cursor <= 0) cursor = maxIndex[screen];
                else if (cursor > 0) cursor--;

                // Stepping left from 5 lands on 4, which is skipped to 3 when 继续游戏 is hidden.
                if (skipContinue == true && cursor == 4 && screen == 0) {
                    --cursor;
                }

                // Only screens 0, 1, 3 and 16 remember their cursor. Sub-screens restore these
                // statics when they back out, for example 15 and 19 restore savedSettingsMenu.
                switch (screen) {
                    case 0 :
                        savedMenu = cursor;
                        break;
                    case 1:
                        savedSub = cursor;
                        break;
                    case 3:
                        savedSettingsMenu = cursor;
                        break;
                    case 16:
                        savedRankMenu = cursor;
                        break;
                }
            }
        } else if (action == RIGHT) {
            if (screen < maxIndex.length) {
                // Right wraps from the maximum back to 0. On screen 1, with a maximum of 2, cursor
                // 2 becomes 0.
                if (cursor >= maxIndex[screen]) cursor = 0;
                else if (cursor < maxIndex[screen]) cursor++;
                
                // Stepping right from 3 lands on 4, which is pushed to 5 when 继续游戏 is hidden.
                if (skipContinue == true && cursor == 4 && screen == 0) {
                    ++cursor;
                }
                
                switch (screen) {
                    case 0:
                        savedMenu = cursor;
                        break;
                    case 1:
                        savedSub = cursor;
                        break;
                    case 3:
                        savedSettingsMenu = cursor;
                        break;
                    case 16:
                        savedRankMenu = cursor;
                        break;
                }
            }
        } else if (action == FIRE ||
                   keyCode == KEY_SOFTKEY1 ||
                   keyCode == KEY_SOFTKEY3 ||
                   keyCode == KEY_SOFTKEY2) {
            // Fire and the three soft keys are handled per screen. Up and down are not used by
            // these menus.
            handleKey(action, keyCode);
        }
        // Repaints after every key, handled or not, so cursor changes appear at once.
        repaint();
    }

    // ============================================================
    // paint()
    // ============================================================
    public final void paint(Graphics g) {
        // Sets the menu font, because drawButton and the rank tables switch fonts within a frame.
        g.setFont(font);
        System.gc();
        // Screen 20 is the loading box while an action is pending, checked first. It is drawn
        // alone over the previous frame, with no background or logo. Else it shows 没有记录.
        if (screen == 20 && pendingAction != 0) {
            g.setColor(0x000000);
            g.drawRect(0, 124, 176, 21);
            g.setColor(0xffffff);
            g.fillRect(1, 125, 175, 20);
            g.setColor(0x000000);
            g.drawString("加载中...", 88, 127, Graphics.HCENTER | Graphics.TOP);
        } else {
            // The background comes first, and the logo or overlay is layered over it.
            g.drawImage(game.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Ranking tables and verification screens get a dark translucent overlay in place of
            // the logo and arrow panel, so their white text stays legible.
            if (screen == 17 || screen == 18
                    || screen == 10 || screen == 11 || screen == 12) {
                fillBackground(g);
            } else {
                g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawBoard(g);
            }
            // Blue is the colour for menu labels. Screens 10 to 12 switch to white.
            g.setColor(0x0000ff);

            // Each menu screen draws only the selected entry's label, centred at canvasHeight - (2
            // * fontHeight + 12). That is two pixels below the panel top drawn by drawBoard: with
            // height 208 and font height 16, the text sits at 164 and the panel top at 162.
            if (screen == 0) {
                switch (cursor) {
                    
                    case 0: 
                        g.drawString("新游戏", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 1:
                        g.drawString("排行榜", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 2:
                        g.drawString("游戏设置", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 3:
                        g.drawString("购买游戏", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 4:
                        g.drawString("继续游戏", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 5:
                        g.drawString("游戏帮助", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                }
                // The left button is type 4 (确定) at x 0. The right button is type 2 (退出) here,
                // while sub-screens use type 3 (返回) at x 135.
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 2);
            } else if (screen == 4) {
                switch(cursor) {
                    case 0:
                        g.drawString("买验证码", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 1:
                        g.drawString("游戏验证", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 2:
                        g.drawString("钱包充值", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 3:
                        g.drawString("购买帮助", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 4:
                        g.drawString("验证帮助", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                }
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 1) {
                switch (cursor) {
                    case 0:
                        g.drawString("单人模式", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 1:
                        g.drawString("时间模式", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 2:
                        g.drawString("多人对战", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                }
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 2) {
                g.drawString("登陆", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP);
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 3) {
                switch (cursor) {
                    case 0:
                        g.drawString("声音", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 1:
                        g.drawString("清空排行", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                }
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 15) {
                switch (cursor) {
                    case 0:
                        g.drawString("- 打开", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 1:
                        g.drawString("- 关闭", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                }
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 19) {
                switch (cursor) {
                    case 0:
                        g.drawString("- 取消", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 1:
                        g.drawString("- 确定", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                }
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 16) {
                switch (cursor) {
                    case 0: 
                        g.drawString("单人模式", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                    case 1: 
                        g.drawString("时间模式", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP); break;
                }
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 17) {
                drawScoreRanks(g);
            } else if (screen == 18) {
                drawTimeRanks(g);
            } else if (screen == 20) {
                // Reached when 继续游戏 is chosen with no saved game, since pendingAction is then 0.
                g.drawString("没有记录", canvasWidth / 2, canvasHeight - (2 * fontHeight + 12), Graphics.HCENTER | Graphics.TOP);
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 10) {
                g.setColor(255, 255, 255);
                // Shown while the worker runs game.verify for pendingAction 5. No buttons are
                // drawn, and handleKey has no case for screen 10.
                g.drawString("请稍等正在验证...", canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.TOP);
            } else if (screen == 11) {
                g.setColor(255, 255, 255);
                g.drawString(message, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.TOP);
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            } else if (screen == 12) {
                g.setColor(255, 255, 255);
                // Fixed y positions of 20 and 40 place the two lines near the top, above the
                // overlay's centre.
                g.drawString("您已经购买并验证过了,", canvasWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
                g.drawString("不需要再购买和验证了.", canvasWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
                drawButton(g, 0, 190, 4);
                drawButton(g, 135, 190, 3);
            }
        }
    }

    /**
     * Starts the worker unless it already runs, so only one thread takes each pendingAction.
     */
    private void startWorker() {
        // Running is set before the check so a thread that stop() cleared resumes polling.
        running = true;
        // Creates a thread only if none exists or the previous one has ended, so a single worker
        // polls pendingAction.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
    }

    // ============================================================
    // handleKey
    // ============================================================
    private void handleKey(int action, int keyCode) {
        // Form-based screens (5 to 9, 21 to 23) are handled in commandAction instead, and screens
        // with no case here ignore the keys.
        switch (screen) {
            case 0:
                if (action == FIRE || keyCode == KEY_SOFTKEY1) {
                    // Choosing 新游戏 sets gameMode to 1, so the constructor reopens the mode menu
                    // after a game ends.
                    if (cursor == 0) { cursor = 0; gameMode = 1; screen = 1; }
                    else if (cursor == 1) { cursor = 0; screen = 16; }
                    else if (cursor == 2) { cursor = 0; screen = 3; }
                    else if (cursor == 3) { cursor = 0; screen = 4; }
                    else if (cursor == 5) {
                        // Screen 7 marks the help form, whose commands lead back to screen 0 in
                        // commandAction.
                        screen = 7;
                        showMessage("游戏帮助", "提示",
                            "1.按键操作：中心或5键交换麻将，上或2键快速下落，左或4键向左移动，右或6键向右移动，下或8键向下移动。\n"
                            + " 2.游戏资费：本游戏资费为8元，通过购买验证码的方式支付，购买后在“游戏验证”菜单里验证，验证后就可以终身畅玩游戏了。\n"
                            + " 3.开发商：Sample Studio 示例工作室。\n"
                            + " 4.网址：www.studio.example \n"
                            + " 5.运营商：示例运营。\n"
                            + " 6.电脑官网：http://www.portal.example \n"
                            + " 7.手机官网：http://wap.portal.example \n"
                            + " 8.客服电话：010-00000000 \n"
                            + " 9.客服传真：010-00000001 \n"
                            + " 10.客服信箱：service@portal.example");
                    }
                    else if (cursor == 4) { if (hasSavedGame()) { screen = 20; pendingAction = 4; startWorker(); } else { screen = 20; } }
                } else if (keyCode == KEY_SOFTKEY2) {
                    // Soft key 2 on the main menu quits: destroyApp is called first, and any
                    // exception is only logged before notifyDestroyed.
                    try { game.destroyApp(true); } catch (Exception e) { e.printStackTrace(); }
                    game.notifyDestroyed();
                }
                break;

            case 1:
                if (action == FIRE || keyCode == KEY_SOFTKEY1) {
                    if (cursor == 0) {
                        // Unregistered players get a purchase prompt. Screen 22 leads to a trial
                        // single game and screen 23 to a trial time game on cancel. Registered
                        // players go straight to loading with action 1 or 2.
                        if (!License.isRegistered()) {
                            screen = 22; showMessage("购买游戏", "提示", "本游戏资费为8元终身。立即买验证码请点击“确定”，免费试玩请点击“取消”。");
                        } else { screen = 20; pendingAction = 1; startWorker(); }
                    } else if (cursor == 1) {
                        if (!License.isRegistered()) {
                            screen = 23; showMessage("购买游戏", "提示", "本游戏资费为8元终身。立即买验证码请点击“确定”，免费试玩请点击“取消”。");
                        } else { screen = 20; pendingAction = 2; startWorker(); }
                    } else if (cursor == 2) { cursor = 0; screen = 2; }
                } else if (keyCode == KEY_SOFTKEY2) { screen = 0; cursor = savedMenu; }
                break;

            case 15: // 声音
                if (action == FIRE || keyCode == KEY_SOFTKEY1) {
                    // Either choice stores the sound setting through License and returns to
                    // settings at the saved cursor.
                    if (cursor == 0) { License.setSound(true); screen = 3; cursor = savedSettingsMenu; }
                    else if (cursor == 1) { License.setSound(false); screen = 3; cursor = savedSettingsMenu; }
                } else if (keyCode == KEY_SOFTKEY2) { screen = 3; cursor = savedSettingsMenu; }
                break;

            case 19: // 清空排行
                if (action == FIRE || keyCode == KEY_SOFTKEY1) {
                    // Entry 0 (取消) leaves the rankings untouched, and entry 1 (确定) resets both
                    // stores to their defaults.
                    if (cursor == 0) { screen = 3; cursor = savedSettingsMenu; }
                    else if (cursor == 1) { resetRecords(); screen = 3; cursor = savedSettingsMenu; }
                } else if (keyCode == KEY_SOFTKEY2) { screen = 3; cursor = savedSettingsMenu; }
                break;

            case 2:
                if (action == FIRE || keyCode == KEY_SOFTKEY1) {
                    if (cursor == 0) {
                        // Screen stays 2 while the intro form is up, so commandAction case 2
                        // answers its buttons. OK starts a trial multiplayer game if the trial is
                        // unused, and otherwise returns to the mode menu.
                        if (!License.isRegistered()) {
                            if (License.isTrialUsed()) {
                                showMessage("提示信息", "介绍", "您没有付费，您已经试玩过一次。购买本游戏您将有机会获得索尼PS2一台，请购买验证码。本游戏资费为8元终身畅玩。请手机登陆 wap.portal.example ,进入本游戏的“支付系统”中购买验证码,然后在游戏主菜单的“游戏验证”里进行验证。");
                            } else {
                                showMessage("提示信息", "介绍", "在您没有付费之前，您只能试玩一次，点击确定后您将开始试玩。购买本游戏您将有机会获得索尼PS2一台，请购买验证码，在游戏主菜单的“买验证码”中购买。本游戏资费为8元终身畅玩。请在游戏主菜单的“游戏验证”中输入验证码，完成验证。");
                            }
                        } else { screen = 20; pendingAction = 3; startWorker(); }
                    } else if (cursor == 1) { screen = 0; }
                } else if (keyCode == KEY_SOFTKEY2) { screen = 1; cursor = savedSub; }
                break;

            case 3:
                if (action == FIRE || keyCode == KEY_SOFTKEY1) {
                    // The sound screen opens with its current setting preselected: on gives cursor
                    // 0 (打开) and off gives 1 (关闭).
                    if (cursor == 0) { cursor = License.loadSoundSetting() ? 0 : 1; screen = 15; }
                    else if (cursor == 1) { screen = 19; }
                    else if (cursor == 2) { screen = 0; }
                } else if (keyCode == KEY_SOFTKEY2) { screen = 0; cursor = savedMenu; }
                break;

            case 11:
                // Any confirm or soft key leaves the result message.
                if (action == FIRE || keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2) {
                    // When verified is false, the code input form is shown again so the player
                    // can re-enter the code.
                    if (verified) { screen = 0; cursor = 0; }
                    else { screen = 5; showCodeInput(); }
                }
                break;

            case 4:
                // Registered players are sent to screen 12 from both the buy and verify entries
                // instead of the purchase flow.
                if (action == FIRE || keyCode == KEY_SOFTKEY1) {
                    if (cursor == 0) {
                        if (License.isRegistered()) { screen = 12; }
                        else { screen = 6; showMessage("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。请手机登陆 wap.portal.example ,进入本游戏的“支付系统”中购买验证码,然后在游戏主菜单的“游戏验证”里进行验证。"); }
                    } else if (cursor == 1) {
                        if (License.isRegistered()) { screen = 12; }
                        else { screen = 5; showCodeInput(); }
                    } else if (cursor == 2) {
                        // Screens 21, 8 and 9 are only markers for their info forms, and
                        // commandAction returns all three to screen 4.
                        screen = 21; showMessage("钱包充值", "提示", "请手机登陆 wap.portal.example ， 进入游戏的“支付系统”中为手机钱包充值并购买验证码，然后在游戏主菜单的“游戏验证”里进行验证。");
                    } else if (cursor == 3) {
                        screen = 8; showMessage("买验证码帮助", "提示", "1.验证码是通过发送短信购买的，如果手机提示您发送短信，请确定。\n 2.购买验证码同时会开通手机钱包,开通手机钱包是免费的。所以您可能会收到短信告知您的钱包密码。这条短信是免费的。\n 3.验证码会通过短信通知您，为12位。您收到后请用笔抄下来，然后到游戏验证中输入。\n 4.如果您的手机钱包里的余额不足以购买这个游戏的验证码，请先为钱包充值。请点击“钱包充值”按钮进行联网充值。\n 5.您还可以通过发短信直接购买验证码，发送7到100000000000。\n 6.如果您点击确定购买验证码后没有收到任何短信回复。可能是因为您所属地区的短信服务出现故障，请用手机登陆http://wap.portal.example,找到本游戏的专区的支付系统里购买。");
                    } else if (cursor == 4) {
                        screen = 9; showMessage("游戏验证帮助", "提示", "1.输入游戏验证码后，如果手机提示您联网，请点击确定。\n 2.联网认证过程中，手机键盘是无法进行操作的，请耐心等待。\n 3.如果认证失败请检查认证码的输入是否有误。\n 4.一个验证码只能使用一次，多次使用将无效。\n");
                    }
                } else if (keyCode == KEY_SOFTKEY2) {
                    screen = 0; cursor = savedMenu;
                }
                break;

            case 12: // 已购买提示
                // Any confirm or back key leaves the already-purchased note for the main menu.
                if (action == FIRE || keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2) {
                    screen = 0; cursor = savedMenu;
                }
                break;

            case 20: // 加载中
                if (action == FIRE || keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2) {
                    // Leaves the loading or no-record screen without clearing pendingAction.
                    screen = 0;
                }
                break;

            case 17: // 分数排行
                // Ranking tables only react to soft key 2, which returns to the ranking submenu at
                // its saved cursor.
                if (keyCode == KEY_SOFTKEY2) {
                    screen = 16; cursor = savedRankMenu;
                }
                break;

            case 18: // 时间排行
                if (keyCode == KEY_SOFTKEY2) {
                    screen = 16; cursor = savedRankMenu;
                }
                break;

            case 16: // 排行榜子菜单
                // Entering either table resets cursor to 0, which is restored from savedRankMenu
                // on the way back.
                if (action == FIRE || keyCode == KEY_SOFTKEY1) {
                    if (cursor == 0) { cursor = 0; screen = 17; }
                    else if (cursor == 1) { cursor = 0; screen = 18; }
                } else if (keyCode == KEY_SOFTKEY2) {
                    // savedRankMenu is cleared so the submenu next opens on its first entry.
                    screen = 0; cursor = savedMenu; savedRankMenu = 0;
                }
                break;
        }
    }

    // ============================================================
    // fillBackground -- 半透明黑色遮罩
    // ============================================================
    private void fillBackground(Graphics g) {
        // Covers the whole canvas with ARGB 0xB2000000: black at alpha 178 of 255, about 70
        // percent opaque. DirectGraphics does the drawing because plain Graphics has no alpha
        // fill.
        final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] x = { 0, 0, canvasWidth, canvasWidth };
        int[] y = { 0, canvasHeight, canvasHeight, 0 };
        dg.fillPolygon(x, 0, y, 0, 4, 0xB2000000);
    }

    /**
     * Returns six strings. Entries 0 to 2 are drawn in the right column and 3 to 5 in the left
     * column of the rank table. The defaults are 100, 50, 20 and three 无 placeholders.
     */
    private String[] loadRecords(boolean type) { // true 为 time 记录
        String[] records = new String[6];
        records[0] = "100";
        records[1] = "50";
        records[2] = "20";
        records[3] = "无";
        records[4] = "无";

        RecordStore recordStore = null;
        records[5] = "无";
        try {
            if (type == true) {
                // true opens "TimeRecode" and false opens "ScoreRecode", creating the store if
                // needed.
                recordStore = RecordStore.openRecordStore("TimeRecode", true);
            } else if (type == false) {
                recordStore = RecordStore.openRecordStore("ScoreRecode", true);
            }

            // An empty store is seeded with the defaults as records 1 to 6 in order, so later
            // reads and setRecord calls can address those IDs.
            if (recordStore.getNumRecords() <= 0) {
                recordStore.addRecord(Util.toBytes(records[0]), 0, records[0].getBytes().length);
                recordStore.addRecord(Util.toBytes(records[1]), 0, records[1].getBytes().length);
                recordStore.addRecord(Util.toBytes(records[2]), 0, records[2].getBytes().length);
                recordStore.addRecord(Util.toBytes(records[3]), 0, Util.toBytes(records[3]).length);
                recordStore.addRecord(Util.toBytes(records[4]), 0, Util.toBytes(records[4]).length);
                recordStore.addRecord(Util.toBytes(records[5]), 0, Util.toBytes(records[5]).length);
            } else {
                // A filled store is read back from IDs 1 to 6 and decoded by Util.toText.
                for (int i = 0; i < 6; i++) {
                    records[i] = Util.toText(recordStore.getRecord(i + 1), 0, recordStore.getRecord(i + 1).length);
                }
            }
            // Closed on every path that reaches here. Any exception is swallowed, and whatever the
            // array holds at that point is returned.
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) { 
        
        }
        return records;
    }

    /**
     * Reads the time store again on every paint of screen 18.
     */
    private void drawTimeRanks(Graphics g) {
        try {
            String[] records = loadRecords(true);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            // Rows sit at y 40, 60 and 80, with rank labels at x 8, names at x 30 and values at x
            // 125.
            g.drawString("Ranks", 42, 10, Graphics.LEFT | Graphics.TOP);
            g.drawString(" 1. ", 8, 40, Graphics.LEFT | Graphics.TOP);
            g.drawString(" 2. ", 8, 60, Graphics.LEFT | Graphics.TOP);
            g.drawString(" 3. ", 8, 80, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[0], 125, 40, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[1], 125, 60, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[2], 125, 80, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[3], 30, 40, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[4], 30, 60, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[5], 30, 80, Graphics.LEFT | Graphics.TOP);
            // Only the 返回 button is drawn, matching the single soft key handled on screens 17 and
            // 18.
            drawButton(g, 135, 190, 3);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Same layout as the time table, fed from "ScoreRecode".
     */
    private void drawScoreRanks(Graphics g) {
        try {
            String[] records = loadRecords(false);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(255, 255, 255);
            g.drawString("Ranks", 42, 10, Graphics.LEFT | Graphics.TOP);
            g.drawString(" 1. ", 8, 40, Graphics.LEFT | Graphics.TOP);
            g.drawString(" 2. ", 8, 60, Graphics.LEFT | Graphics.TOP);
            g.drawString(" 3. ", 8, 80, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[0], 125, 40, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[1], 125, 60, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[2], 125, 80, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[3], 30, 40, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[4], 30, 60, Graphics.LEFT | Graphics.TOP);
            g.drawString(records[5], 30, 80, Graphics.LEFT | Graphics.TOP);
            drawButton(g, 135, 190, 3);

        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Draws a 40 by 24 box at (x, y) with a one-pixel outline. type selects the label: 0 开始, 1 继续,
     * 2 退出, 3 返回, 4 确定. Any other value leaves it blank.
     */
    private void drawButton(Graphics g, int x, int y, int type) {
        g.setColor(0x529079);
        g.drawRect(x - 1, y - 1, 41, 24);
        g.setColor(0x2c5146);
        g.fillRect(x, y, 40, 24);
        g.setColor(0xffffff);
        // Resets the font because callers may have changed it.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (type) {
            case 0: g.drawString("开始", x + 4, y + 2, Graphics.TOP | Graphics.LEFT); break;
            case 1: g.drawString("继续", x + 4, y + 2, Graphics.TOP | Graphics.LEFT); break;
            case 2: g.drawString("退出", x + 4, y + 2, Graphics.TOP | Graphics.LEFT); break;
            case 3: g.drawString("返回", x + 4, y + 2, Graphics.TOP | Graphics.LEFT); break;
            case 4: g.drawString("确定", x + 4, y + 2, Graphics.TOP | Graphics.LEFT); break;
            default: break;
        }
    }

    /**
     * Writes the default six values back into both ranking stores at record IDs 1 to 6.
     */
    private void resetRecords() {
        RecordStore recordStore = null;
        String[] records = new String[6];
        records[0] = "100";
        records[1] = "50";
        records[2] = "20";
        records[3] = "无";
        records[4] = "无";
        records[5] = "无";

        try {
            // setRecord only overwrites existing IDs 1–6, so loadRecords first seeds a store that
            // was never seeded.
            loadRecords(false);
            loadRecords(true);
            // Overwrites the score store, then the time store, with the same defaults. Exceptions
            // are swallowed, so a failure leaves whatever was already written.
            recordStore = RecordStore.openRecordStore("ScoreRecode", true);
            if (recordStore != null) {
                for (int i = 0; i < 6; i++) {
                    recordStore.setRecord(i + 1, Util.toBytes(records[i]), 0, Util.toBytes(records[i]).length);
                }
            }
            recordStore.closeRecordStore();
            recordStore = RecordStore.openRecordStore("TimeRecode", true);
            if (recordStore != null) {
                for (int i = 0; i < 6; i++) {
                    recordStore.setRecord(i + 1, Util.toBytes(records[i]), 0, Util.toBytes(records[i]).length);
                }
            }
            recordStore.closeRecordStore();
            System.gc();
        } catch (Exception e) {
            
        }
    }

    /**
     * Decodes record 1 of "hRs" as text. "0" gives true, "1" gives false, and any other number
     * gives false.
     */
    public final boolean hasSavedGame() {
        RecordStore recordStore = null;
        String flag = null;
        boolean saved = false;
        try {
            // Opening with create set to true makes the store if it is absent, and initRecordStore
            // has normally seeded record 1 already.
            recordStore = RecordStore.openRecordStore("hRs", true);

            byte[] data = recordStore.getRecord(1);
            flag = Util.toText(data, 0, data.length);
            recordStore.closeRecordStore();

        } catch (Exception e) {
            
        }
        if (Integer.parseInt(flag) == 1) {
            saved = false;
        } else if (Integer.parseInt(flag) == 0) {
            saved = true;
        }
        return saved;
    }

    /**
     * Creates "hRs" and adds "1" as record 1 only when the store is empty, so an existing flag is
     * never overwritten. Until something stores "0", hasSavedGame returns false and the main menu
     * skips 继续游戏.
     */
    public final void initRecordStore() {
        RecordStore recordStore = null;
        String flag = "1";
        try {
            recordStore = RecordStore.openRecordStore("hRs", true);

            if (recordStore.getNumRecords() <= 0) {
                recordStore.addRecord(Util.toBytes(flag), 0, flag.getBytes().length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            
        }
    }

    // ============================================================
    // drawBoard -- 菜单文字面板及左右箭头
    // ============================================================
    private void drawBoard(Graphics g) {
        // Builds a translucent panel ten glyphs wide with a red arrow on each side. With width
        // 176, charWidth 12, height 208 and fontHeight 16: x1 = 28 + 10 = 38, x2 = 28 + 120 - 10 =
        // 138, y1 = 162 and y4 = 182.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // 面板四角: 左上、右上、右下、左下
        int x1 = (canvasWidth - 10 * charWidth) / 2 + 10;
        int y1 = canvasHeight - (2 * fontHeight + 14);
        int x2 = (canvasWidth - 10 * charWidth) / 2 + 10 * charWidth - 10;
        int y2 = canvasHeight - (2 * fontHeight + 14);
        int x3 = (canvasWidth - 10 * charWidth) / 2 + 10 * charWidth - 10;
        int y3 = canvasHeight - (fontHeight + 10);
        int x4 = (canvasWidth - 10 * charWidth) / 2 + 10;
        int y4 = canvasHeight - (fontHeight + 10);

        // Each arrow uses four points with one repeated, so it fills as a triangle. Here the left
        // arrow's tip is (22, 173), with its base from (33, 167) to (33, 179), since 176 / 32 = 5
        // and 208 / 32 = 6.
        int[] leftArrowX = { x1 - fontHeight, x1 - fontHeight, x1 - canvasWidth / 32, x1 - canvasWidth / 32 };
        int[] leftArrowY = { y1 + (fontHeight + canvasHeight / 32) / 2, y1 + (fontHeight + canvasHeight / 32) / 2,
                y1 + (fontHeight + canvasHeight / 32) / 2 - canvasHeight / 32,
                y1 + (fontHeight + canvasHeight / 32) / 2 + canvasHeight / 32 };
        // The mirror image on the right: base at x2 + 5 = 143 and tip at x2 + fontHeight = 154, at
        // mid height 173.
        int[] rightArrowX = { x2 + canvasWidth / 32, x2 + canvasWidth / 32, x2 + fontHeight, x2 + fontHeight };
        int[] rightArrowY = { y2 + (fontHeight + canvasHeight / 32) / 2 - canvasHeight / 32,
                y2 + (fontHeight + canvasHeight / 32) / 2 + canvasHeight / 32,
                y2 + (fontHeight + canvasHeight / 32) / 2, y2 + (fontHeight + canvasHeight / 32) / 2 };
        int[] panelXs = { x1, x2, x3, x4 };
        int[] panelYs = { y1, y2, y3, y4 };

        // Drawn first so the 0xB2FFFFFF white panel fills next to them rather than over them.
        dg.fillPolygon(leftArrowX, 0, leftArrowY, 0, 4, 0xFFFF0000);
        dg.fillPolygon(rightArrowX, 0, rightArrowY, 0, 4, 0xFFFF0000);
        // 半透明白色面板
        dg.fillPolygon(panelXs, 0, panelYs, 0, 4, 0xB2FFFFFF);

        g.setColor(0, 0, 0);
        // A black outline the size of the panel, drawn with plain Graphics after the
        // DirectGraphics fills.
        g.drawRect(x1, y1, x2 - x1, y4 - y1);
    }

    // ============================================================
    // run() / worker / commands
    // ============================================================
    public final void stop() { running = false; }

    /**
     * Polls pendingAction every 35 ms until stop() clears running.
     */
    public final void run() {
        // Each tick handles at most one job. Jobs 1 to 4 call the game, then set screen 13 and
        // clear pendingAction once the call returns.
        while (running) {
            switch (pendingAction) {
                case 1: game.startSingleGame(); screen = 13; pendingAction = 0; break;
                case 2: game.startTimeGame(); screen = 13; pendingAction = 0; break;
                case 3: game.startMultiplayer(); screen = 13; pendingAction = 0; break;
                case 4: game.continueGame(); screen = 13; pendingAction = 0; break;
                // Job 5 clears pendingAction before calling verify, so a long verification is not
                // started again on the next tick.
                case 5: pendingAction = 0; game.verify(); break;
            }
            // Repaints on every tick, so the loading and verifying screens keep refreshing while a
            // job runs.
            repaint();
            try { Thread.sleep(35); } catch (InterruptedException e) { e.printStackTrace(); }
        }
    }
    /**
     * Answers commands from the forms built by showMessage and showCodeInput. The current screen
     * value tells which form is showing, and most cases put this canvas back on the display.
     */
    public final void commandAction(Command c, Displayable d) {
        switch (screen) {
            case 2:
                // Screen 2 commands only matter for unregistered players. OK returns to the mode
                // menu if the trial is spent, otherwise it starts a trial multiplayer game.
                if (!License.isRegistered()) {
                    if (c == okCommand) {
                        if (License.isTrialUsed()) { screen = 1; cursor = savedSub; Display.getDisplay(game).setCurrent(this); }
                        else { screen = 20; pendingAction = 3; startWorker(); }
                    } else if (c == cancelCommand) { screen = 1; cursor = savedSub; Display.getDisplay(game).setCurrent(this); }
                }
                break;
            case 5: // 验证码输入
                if (c == okCommand) {
                    // The code is trimmed before use. An empty entry does nothing, and the form
                    // stays on display.
                    game.verifyCode = codeField.getString().trim();
                    // A non-empty code moves to screen 10 and hands verification to the worker as
                    // job 5.
                    if (game.verifyCode.length() > 0) { screen = 10; pendingAction = 5; startWorker(); Display.getDisplay(game).setCurrent(this); }
                } else if (c == cancelCommand) { screen = 4; Display.getDisplay(game).setCurrent(this); }
                break;
            case 6: // 购买说明
                if (c == okCommand) { screen = 4; Display.getDisplay(game).setCurrent(this); }
                else if (c == cancelCommand) { screen = 4; Display.getDisplay(game).setCurrent(this); }
                break;
            case 8: case 9: case 21: // 其他提示确定
                if (c == okCommand || c == cancelCommand) { screen = 4; Display.getDisplay(game).setCurrent(this); }
                break;
            case 7: 
                if (c == okCommand || c == cancelCommand) { screen = 0; Display.getDisplay(game).setCurrent(this); }
                break;
            case 22: // 试玩/购买选择
                // On the trial prompt, OK shows the purchase note (screen 6, which returns to 4)
                // and cancel starts a single-game trial through the worker.
                if (c == okCommand) { screen = 6; showMessage("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。请手机登陆 wap.portal.example ,进入本游戏的“支付系统”中购买验证码，然后在游戏主菜单的“游戏验证”里进行验证。"); }
                else if (c == cancelCommand) { screen = 20; pendingAction = 1; startWorker(); }
                break;
            case 23:
                // Same as screen 22, except cancel starts a time-game trial as job 2.
                if (c == okCommand) { screen = 6; showMessage("购买说明", "提示", "请购买验证码。本游戏资费为8元终身畅玩。请手机登陆 wap.portal.example ,进入本游戏的“支付系统”中购买验证码，然后在游戏主菜单的“游戏验证”里进行验证。"); }
                else if (c == cancelCommand) { screen = 20; pendingAction = 2; startWorker(); }
                break;
        }
    }

    /**
     * Builds a new form for every message and replaces the shared command fields, so only the
     * newest pair is matched in commandAction.
     */
    public final void showMessage(String title, String label, String text) {
        okCommand = null; cancelCommand = null; infoItem = null; form = null;
        form = new Form(title);
        infoItem = new StringItem(label, text);
        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.BACK, 1);
        form.append(infoItem);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        Display.getDisplay(game).setCurrent(form);
    }

    public final void showCodeInput() {
        okCommand = null; cancelCommand = null; codeField = null; form = null;
        form = new Form("游戏验证");
        // Allows up to 20 digits. Only the NUMERIC constraint is set, with no length check beyond
        // that limit.
        codeField = new TextField("请在这里输入您购买的验证码", "", 20, TextField.NUMERIC);
        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.BACK, 1);
        form.append(codeField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        // Replaces the canvas on the display. commandAction restores it on OK or cancel.
        Display.getDisplay(game).setCurrent(form);
    }
}
