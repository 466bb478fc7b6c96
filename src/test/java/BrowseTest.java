/*
 * Opens the notice form from the lobby, chooses browse, and checks that the next SOFT1 passes the
 * notice link to the platform and ends the MIDlet. Platform requests are recorded by
 * Emulator.recordPlatformRequests instead of reaching the host.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** Its own class: 浏览 closes the game. */
public class BrowseTest {
    @Test
    public void browseHandsTheNoticeLinkToThePlatformAndClosesTheGame() throws Exception {
        HttpServer http = server.GameServer.start(18080);
        try {
            LobbyCanvas lobby = Emulator.lobby();
            String[] requested = Emulator.recordPlatformRequests();
            // The lobby screen is set directly, so no login is done.
            lobby.screenState = 3; // the lobby, as after a login
            lobby.cursor = 4;
            lobby.keyPressed(Emulator.SOFT1);
            Form form = Emulator.current(Form.class);
            lobby.commandAction((Command) Emulator.get(lobby, "browseCommand"), form);
            assertEquals(14, lobby.screenState);
            lobby.keyPressed(Emulator.SOFT1);
            assertEquals("http://wap.portal.example/notice", requested[0]);
            assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
        } finally {
            http.stop(0);
        }
    }
}
