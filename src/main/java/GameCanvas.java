import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// ============================================================
// GameCanvas - 游戏画布, 运行 BombGame
// The frame is kept in an image, because BombGame redraws only what changed; the background is
// drawn under it again whenever BombGame marks it dirty or the state changes.
// ============================================================
final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static boolean active = false;

    private static final int TICK = 100;          // ms per step
    private static final int COMBO_FRAMES = 8;    // frames a combo stays on screen

    private final MahjonggDrop midlet;
    public final BombGame game;
    private final Image frame = Image.createImage(208, 208);
    private int lastState;
    private TextBox nameBox = null;
    private String rankingUrl = null;
    private Command okCommand = new Command("确定", Command.OK, 1);

    public GameCanvas(MahjonggDrop midlet, BombGame game) {
        this.midlet = midlet;
        this.game = game;
        lastState = game.state;
    }

    public final void start() {
        active = true;
        new Thread(this).start();
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (active) {
            long now = System.currentTimeMillis();
            tick(now - last);
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** One step of play: the falling pair moves while the state is 0, the board settles otherwise. */
    public final synchronized void tick(long elapsed) {
        int state = game.state;
        if (state >= -1 && state <= 6 && !game.paused) {
            if (game.timeMode) game.timeLeft = Math.max(0, game.timeLeft - elapsed);
            // the clock at 0 ends a timed game even while a pair is falling
            if (state == 0 && !(game.timeMode && game.timeLeft == 0)) game.movePieces();
            else game.update();
            // 每得10分升一级, 最高16级
            if (game.level < 16 && game.score >= game.level * 10) game.level++;
        }
        if (game.comboShown && game.comboDisplayCount >= COMBO_FRAMES) {
            game.comboShown = false;
            game.comboLength = 0;
            game.comboDisplayCount = 0;
        }
        if (game.state != lastState) {
            lastState = game.state;
            game.dirty = true;
        }
    }

    public final void paint(Graphics g) {
        Graphics fg = frame.getGraphics();
        if (game.dirty) {
            game.dirty = false;
            fg.drawImage(midlet.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            game.scoreBoard.prevCursor = -1;
            game.scoreBoard.drawnEffects = -2;
            game.lastSeconds = -1; // the clock is drawn again at once
        }
        game.paint(fg);
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final synchronized void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        boolean left = keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY3;
        boolean right = keyCode == KEY_SOFTKEY2;
        switch (game.state) {
            case -3: // 游戏说明
                if ((action == UP || keyCode == KEY_NUM2) && game.introCounter > 0) game.introCounter--;
                else if ((action == DOWN || keyCode == KEY_NUM8) && game.introCounter < 2) game.introCounter++;
                else if (left) game.state = -2;
                else if (right) leave();
                break;
            case 7: // 游戏结束
                if (left && !game.battleMode) {
                    if (game.isHighScore()) askName();
                    else game.state = 9;
                } else if (right) {
                    leave();
                }
                break;
            case 8: // 暂停
                if (left) game.state = game.prevState;
                else if (right) game.state = 11;
                break;
            case 9: // 排行榜: a new best score can be sent to the server
                if (left && game.saved) game.state = 12;
                else if (left || right) leave();
                break;
            case 12: // 发送最高分到服务器
                if (left) sendBest();
                else if (right) leave();
                break;
            case 20: // 全国排名
                if (left) game.state = 14;
                else if (right) leave();
                break;
            case 14: // 浏览排行榜: the phone's browser takes over and the game closes
                if (left) {
                    try {
                        midlet.platformRequest(rankingUrl);
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    midlet.destroyApp(true);
                } else if (right) {
                    leave();
                }
                break;
            case 10: // 发送失败
                if (right) leave();
                break;
            case 11: // 保存或退出
                if (left && !game.timeMode) {
                    game.buildSaveList();
                    game.saveGame();
                    markSaved();
                    leave();
                } else if (left) {
                    game.state = game.prevState;
                } else if (right) {
                    leave();
                }
                break;
            case -2:
                break;
            default: // 游戏中
                // the soft keys pause, outside a battle only while the pair falls (a save keeps a settled board);
                // select (KEY_SOFTKEY3) swaps like 5
                if ((keyCode == KEY_SOFTKEY1 || right) && game.battleMode) {
                    // 对战不能暂停别人: 继续/退出 drawn over the board, which waits meanwhile
                    if (game.paused && right) leave();
                    game.paused = !game.paused;
                    game.dirty = true;
                } else if ((keyCode == KEY_SOFTKEY1 || right) && game.state == 0) {
                    game.prevState = game.state;
                    game.state = 8;
                } else if (game.paused) {
                    break;
                } else if (game.battleMode && (keyCode == KEY_NUM1 || keyCode == KEY_NUM3)) {
                    SelectionState board = game.scoreBoard;
                    do {
                        board.cursor = (board.cursor + (keyCode == KEY_NUM1 ? -1 : 1) + board.entryCount) % board.entryCount;
                    } while (board.cursor == board.currentIndex);
                } else if (game.battleMode && keyCode == KEY_NUM0) {
                    sendBombs();
                } else if (game.state == 0) {
                    if (action == LEFT || keyCode == KEY_NUM4) game.moveLeft();
                    else if (action == RIGHT || keyCode == KEY_NUM6) game.moveRight();
                    else if (action == FIRE || keyCode == KEY_NUM5) game.swapPieces();
                    else if (action == UP || keyCode == KEY_NUM2) game.settlePieces();
                    else if (action == DOWN || keyCode == KEY_NUM8) game.movePieces();
                }
        }
        repaint();
    }

    /** Sends the new best score under its name; the server answers with its rank and the ranking page. */
    private void sendBest() {
        try {
            String[] reply = NetClient.get(midlet.getAppProperty("Game-Server") + "?r=30&name=" + NetClient.encode(game.recordName)
                    + "&score=" + game.score);
            game.rank = Integer.parseInt(reply[1]);
            rankingUrl = reply[2];
            game.state = 20;
        } catch (Exception e) {
            game.message = "无法连接服务器，发送失败。";
            game.state = 10;
        }
    }

    /** The collected bombs go to the opponent under the pointer, each worth its image's timer tiles. */
    private void sendBombs() {
        SelectionState board = game.scoreBoard;
        int count = 0;
        for (int i = 0; i <= board.effectCount; i++) count += board.effects[i].imageIndex * board.effects[i].count;
        if (count > 0) {
            midlet.client.send(board.cursor, count);
            board.effectCount = -1;
        }
    }

    /** Record 1 of "hRs" at "0" makes the menu offer 继续游戏. */
    private void markSaved() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("hRs", true);
            recordStore.setRecord(1, Util.toBytes("0"), 0, 1);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void askName() {
        nameBox = new TextBox("请输入姓名:", "", 8, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(nameBox);
    }

    public final synchronized void commandAction(Command c, Displayable d) {
        game.saveScore(nameBox.getString());
        game.state = 9;
        Display.getDisplay(midlet).setCurrent(this);
    }

    private void leave() {
        if (game.battleMode) midlet.returnToLobby();
        else midlet.showMenu(false);
    }
}
