import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** In name order: the last test's 确定 on the browse question closes the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreUploadTest {
    private GameCanvas canvas;
    private BombGame game;

    /** Ends a single game with a new best score, enters the name and sends it from the rank screen. */
    private void sendBest(int score, String name) throws Exception {
        canvas = Emulator.game(0);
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
    public void anUnreachableServerEndsOnTheMessage() throws Exception {
        sendBest(900, "丙");
        assertEquals(10, game.state);
        assertEquals("无法连接服务器，发送失败。", game.message);
    }

    @Test
    public void theSentBestScoreGetsItsRankAndTheRankingLinkClosesTheGame() throws Exception {
        HttpServer http = server.GameServer.start(18080);
        try {
            String[] requested = Emulator.recordPlatformRequests();
            sendBest(1000, "甲"); // above the 900 the other test keeps
            assertEquals(20, game.state);
            assertEquals(1, game.rank);
            canvas.keyPressed(Emulator.SOFT1); // 继续 → 14
            assertEquals(14, game.state);
            canvas.keyPressed(Emulator.SOFT1); // 确定
            assertEquals("http://www.ranking.example/", requested[0]);
            assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
        } finally {
            http.stop(0);
        }
    }
}
