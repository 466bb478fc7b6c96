/*
 * Checks the verification form reached as entry 1 of menu screen 4: a code is submitted with
 * okCommand, a worker thread contacts the licence server, and the menu moves from screen 10 to 11
 * with a message. The tests run against the local LicenceServer, which refuses every code, and
 * against no server at all. tearDown stops the menu and any server it started.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class VerifyTest {
    private GameMenuCanvas menu;
    private HttpServer licence;

    @Before
    public void setUp() throws Exception {
        menu = Emulator.menu();
        menu.screen = 4;
        Emulator.set(menu, "cursor", 1); // 游戏验证
        menu.keyPressed(Emulator.SOFT1);
        assertEquals(5, menu.screen);
    }

    @After
    public void tearDown() {
        menu.stop();
        if (licence != null) licence.stop(0);
    }

    private void enter(String code) throws Exception {
        ((TextField) Emulator.get(menu, "codeField")).setString(code);
        menu.commandAction((Command) Emulator.get(menu, "okCommand"), Emulator.current(Form.class));
        // Polls up to 300 times at 10 ms, about three seconds, while screen 10 lasts; a blank code
        // never reaches 10, so the loop ends at once.
        for (int i = 0; i < 300 && menu.screen == 10; i++) Thread.sleep(10);
    }

    @Test
    public void theLicenceServerRefusesACodeAndTheFormComesBack() throws Exception {
        licence = server.LicenceServer.start(18081);
        enter("20261216");
        assertEquals(11, menu.screen);
        assertEquals("验证码无效，验证失败。", menu.message);
        assertFalse(License.isRegistered());
        Emulator.current(GameMenuCanvas.class);
        menu.keyPressed(Emulator.SOFT1); // 确定
        assertEquals(5, menu.screen);
        assertEquals("游戏验证", Emulator.current(Form.class).getTitle());
        // Kept so the second submission can be checked to reuse this same thread rather than start
        // another.
        Thread worker = menu.worker;
        enter("20261216");
        assertEquals(11, menu.screen);
        assertSame("one worker takes the second code too", worker, menu.worker);
    }

    @Test
    public void anUnreachableServerShowsItsMessage() throws Exception {
        enter("20261216");
        assertEquals(11, menu.screen);
        assertEquals("无法连接验证服务器。", menu.message);
        assertFalse(License.isRegistered());
    }

    @Test
    public void aBlankCodeKeepsTheForm() throws Exception {
        enter("");
        assertEquals(5, menu.screen);
    }
}
