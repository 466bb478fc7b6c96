import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ScoreUploadTest {
    private GameCanvas canvas;
    private BombGame game;

    /** Plays a game of the mode to its end with the score, enters the name and reaches the rank screen. */
    private void finishWithBest(boolean timed, int score, String name) throws Exception {
        Emulator.start();
        canvas = Emulator.game(timed ? 1 : 0);
        game = canvas.game;
        game.state = 7;
        game.score = score;
        canvas.keyPressed(Emulator.SOFT1); // 继续
        TextBox box = Emulator.current(TextBox.class);
        box.setString(name);
        canvas.commandAction(null, box);
        assertEquals(9, game.state);
        assertTrue(game.saved);
        canvas.keyPressed(Emulator.SOFT1); // 继续
        assertEquals(12, game.state);
        canvas.paint(Image.createImage(208, 208).getGraphics());
        canvas.keyPressed(Emulator.SOFT1); // 确定: send
    }

    @Test
    public void sentBestScoresGetTheirRanksInOrder() throws Exception {
        HttpServer http = server.GameServer.start(18080);
        try {
            finishWithBest(false, 300, "甲");
            assertEquals(20, game.state);
            assertEquals(1, game.rank);
            NetClient.get("http://localhost:18080/?r=30&name=x&score=400");
            finishWithBest(true, 350, "乙");
            assertEquals(20, game.state);
            assertEquals(2, game.rank);
            canvas.keyPressed(Emulator.SOFT2); // 返回
            Emulator.current(GameMenuCanvas.class);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void anUnreachableServerEndsOnTheMessage() throws Exception {
        finishWithBest(false, 900, "丙");
        assertEquals(10, game.state);
        assertEquals("无法连接服务器，发送失败。", game.message);
    }
}
