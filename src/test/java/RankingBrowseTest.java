import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** Its own class: 确定 on the browse question closes the game. */
public class RankingBrowseTest {
    @Test
    public void theRankingLinkReachesThePlatformAndTheGameCloses() throws Exception {
        HttpServer http = server.GameServer.start(18080);
        try {
            MahjonggDrop midlet = Emulator.start();
            String[] requested = Emulator.recordPlatformRequests();
            GameCanvas canvas = Emulator.game(0);
            BombGame game = canvas.game;
            game.state = 7;
            game.score = 700;
            canvas.keyPressed(Emulator.SOFT1);
            TextBox box = Emulator.current(TextBox.class);
            box.setString("丁");
            canvas.commandAction(null, box);
            canvas.keyPressed(Emulator.SOFT1); // 9 → 12
            canvas.keyPressed(Emulator.SOFT1); // send → 20
            assertEquals(20, game.state);
            canvas.keyPressed(Emulator.SOFT1); // 继续 → 14
            assertEquals(14, game.state);
            canvas.keyPressed(Emulator.SOFT1); // 确定
            assertEquals("http://www.ranking.example/", requested[0]);
            assertNull(MIDletBridge.getMIDletContext(midlet));
        } finally {
            http.stop(0);
        }
    }
}
