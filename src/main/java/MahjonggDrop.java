import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// ============================================================
// MahjonggDrop - 游戏主程序 (MIDlet)
// The servers are found through the application properties Game-Server and Licence-Server.
// ============================================================
public final class MahjonggDrop extends MIDlet {
    public Image backgroundImage = null;
    public NetClient client = null;
    public LobbyCanvas lobby = null;
    public String verifyCode = null;
    private GameMenuCanvas menu = null;

    protected void startApp() {
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/background.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            showMenu(true);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (client != null) client.stop();
        GameCanvas.active = false;
        notifyDestroyed();
    }

    final void showMenu(boolean newGame) {
        menu = new GameMenuCanvas(this, newGame);
        Display.getDisplay(this).setCurrent(menu);
    }

    public void startSingleGame() {
        play(new BombGame());
    }

    public void startTimeGame() {
        BombGame game = new BombGame();
        game.timeMode = true;
        play(game);
    }

    public void continueGame() {
        BombGame game = new BombGame();
        game.loadGame();
        game.restoreBoard();
        play(game);
    }

    private void play(BombGame game) {
        menu.stop();
        game.soundOn = License.loadSoundSetting();
        game.initSound();
        game.bestScoreText = game.loadBestScore();
        GameCanvas canvas = new GameCanvas(this, game);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    /** Sends verifyCode to the licence server; its answer goes to the menu's screen 11. */
    public void verify() {
        try {
            String[] reply = NetClient.get(getAppProperty("Licence-Server") + "verify?code=" + verifyCode);
            if (reply[0].equals("1")) {
                License.setRegistered();
                menu.message = "验证成功，谢谢您的购买。";
                menu.verified = true;
            } else {
                menu.message = "验证码无效，验证失败。";
                menu.verified = false;
            }
        } catch (IOException e) {
            menu.message = "无法连接验证服务器。";
            menu.verified = false;
        }
        menu.screen = 11;
    }

    /** Shows the lobby with the saved profile and starts the client; the one trial is then used. */
    public void startMultiplayer() {
        menu.stop();
        if (!License.isRegistered()) License.setTrialUsed();
        lobby = new LobbyCanvas(this);
        lobby.loadSavedProfile();
        client = new NetClient(this);
        client.start();
        Display.getDisplay(this).setCurrent(lobby);
    }

    public void exitLobby(boolean newGame) {
        client.stop();
        showMenu(newGame);
    }

    /** The room's game has begun: this player plays BombGame against the others in the room. */
    public void startGame(String name, String[] players, int count, int status, String userId, String room) {
        BombGame game = new BombGame();
        game.battleMode = true;
        game.state = -1; // no help pages in this mode
        SelectionState board = game.scoreBoard;
        board.entryCount = count;
        for (int i = 0; i < count; i++) {
            board.names[i] = players[i];
            board.scores[i] = board.startScores[i] = 40;
            if (players[i].equals(name)) board.currentIndex = i;
        }
        board.cursor = board.currentIndex == 0 ? 1 : 0;
        client.board = board;
        play(game);
    }

    /** Leaves the battle for the lobby; the server counts a player who leaves early as out. */
    final void returnToLobby() {
        GameCanvas.active = false;
        client.request = 24;
        Display.getDisplay(this).setCurrent(lobby);
    }
}
