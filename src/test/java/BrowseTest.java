import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpServer;

/** Its own class: 浏览 closes the game. */
public class BrowseTest {
    @Test
    public void browseHandsTheNoticeLinkToThePlatformAndClosesTheGame() throws Exception {
        HttpServer http = server.GameServer.start(18080);
        try {
            MahjonggDrop midlet = Emulator.start();
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            final String[] requested = new String[1];
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                        if (method.getName().equals("platformRequest")) {
                            requested[0] = (String) args[0];
                            return Boolean.TRUE;
                        }
                        return method.invoke(host, args);
                    }));
            Emulator.menu();
            midlet.startMultiplayer();
            LobbyCanvas lobby = Emulator.current(LobbyCanvas.class);
            lobby.screenState = 3; // the lobby, as after a login
            lobby.cursor = 4;
            lobby.keyPressed(Emulator.SOFT1);
            Form form = Emulator.current(Form.class);
            lobby.commandAction((Command) Emulator.get(lobby, "browseCommand"), form);
            assertEquals(14, lobby.screenState);
            lobby.keyPressed(Emulator.SOFT1);
            assertEquals("http://wap.portal.example/notice", requested[0]);
            assertNull(MIDletBridge.getMIDletContext(midlet));
        } finally {
            http.stop(0);
        }
    }
}
