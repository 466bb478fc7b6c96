import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LobbyTest {
    private static HttpServer http;
    private MahjonggDrop midlet;
    private LobbyCanvas lobby;

    @BeforeClass
    public static void startServer() throws Exception {
        http = server.GameServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    /** 新游戏 → 多人对战 → 登陆, as the menu's worker starts it. */
    @Before
    public void enterLobby() throws Exception {
        midlet = Emulator.start();
        Emulator.menu();
        GameMenuCanvas.gameMode = 1; // 新游戏 was chosen
        midlet.startMultiplayer();
        lobby = Emulator.current(LobbyCanvas.class);
    }

    private void awaitScreen(final int screen) throws Exception {
        Emulator.await("screen " + screen, () -> lobby.screenState == screen);
    }

    private TextBox lastBox = null;

    /** Types into the text box the lobby opened, and takes it with its OK command. */
    private void type(String text) throws Exception {
        TextBox box = lastBox = Emulator.current(TextBox.class, lastBox);
        box.setString(text);
        lobby.commandAction((Command) Emulator.get(lobby, "okCommand"), box);
    }

    private void logIn(String name) throws Exception {
        lobby.keyPressed(Emulator.SOFT1); // welcome → name entry
        lobby.cursor = 0;
        lobby.keyPressed(Emulator.SOFT1); // name box
        type(name);
        lobby.keyPressed(Emulator.SOFT1); // 登陆
        awaitScreen(3);
    }

    /** Another player, straight to the stand-in. */
    private static String call(String query) throws Exception {
        return String.join("\n", NetClient.get("http://localhost:18080/?" + query));
    }

    private static String otherPlayer(String name) throws Exception {
        return NetClient.get("http://localhost:18080/?r=2&id=&name=" + NetClient.encode(name))[1];
    }

    @Test
    public void welcomePagesTurnAndBackLeavesToTheMenu() throws Exception {
        assertEquals(0, lobby.screenState);
        lobby.keyPressed(Emulator.DOWN);
        assertEquals(1, lobby.helpPage);
        lobby.keyPressed(Emulator.UP);
        assertEquals(0, lobby.helpPage);
        lobby.keyPressed(Emulator.SOFT2);
        assertEquals(1, Emulator.current(GameMenuCanvas.class).screen);
        assertFalse(midlet.client.active);
    }

    @Test
    public void theTrialIsUsedOnceThenTheFormSendsBackToTheModeMenu() throws Exception {
        assertTrue(License.isTrialUsed());
        GameMenuCanvas menu = Emulator.menu();
        menu.screen = 2;
        Emulator.set(menu, "cursor", 0);
        menu.keyPressed(Emulator.SOFT1);
        Form form = Emulator.current(Form.class);
        assertEquals("提示信息", form.getTitle());
        menu.commandAction((Command) Emulator.get(menu, "okCommand"), form);
        assertEquals(1, menu.screen);
        assertSame(menu, Emulator.current(GameMenuCanvas.class));
    }

    @Test
    public void logInStoresTheProfileAndTheNextVisitPreselectsLogin() throws Exception {
        lobby.keyPressed(Emulator.SOFT1);
        lobby.cursor = 0;
        lobby.keyPressed(Emulator.SOFT1);
        type("");
        assertEquals(0, lobby.cursor);
        lobby.keyPressed(Emulator.DOWN);
        assertEquals(0, lobby.cursor); // no login row without a name
        lobby.keyPressed(Emulator.SOFT1);
        type("小龙");
        assertEquals(1, lobby.cursor);
        lobby.keyPressed(Emulator.SOFT1);
        awaitScreen(3);
        RecordStore store = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);
        assertEquals(lobby.userId, new String(store.getRecord(1)));
        byte[] name = store.getRecord(2);
        assertEquals("小龙", Util.toText(name, 0, name.length));
        store.closeRecordStore();

        enterLobby();
        lobby.keyPressed(Emulator.SOFT1);
        assertEquals("小龙", lobby.playerName);
        assertEquals(1, lobby.cursor);
    }

    @Test
    public void aCreatedRoomShowsASecondPlayerWhoJoins() throws Exception {
        logIn("阿一");
        lobby.cursor = 0;
        lobby.keyPressed(Emulator.SOFT1);
        type("雀室");
        Emulator.await("room", () -> lobby.screenState == 7 && lobby.playerCount == 1);
        assertFalse(lobby.canStart); // no 开始 alone
        String other = otherPlayer("阿二");
        call("r=7&room=" + NetClient.encode("雀室") + "&id=" + other);
        Emulator.await("second player", () -> lobby.playerCount == 2 && lobby.canStart);
        assertEquals("阿二", lobby.players[1]);
        lobby.keyPressed(Emulator.SOFT2); // leave
        awaitScreen(3);
        call("r=24&room=" + NetClient.encode("雀室") + "&id=" + other);
    }

    @Test
    public void roomListPagesFiveAViewAndFetchesTheNextBlockOfTwenty() throws Exception {
        for (int i = 1; i <= 23; i++) call("r=4&room=room" + (i < 10 ? "0" : "") + i + "&id=" + otherPlayer("p" + i));
        logIn("找房");
        lobby.cursor = 1;
        lobby.keyPressed(Emulator.SOFT1);
        Emulator.await("rooms", () -> lobby.screenState == 6 && lobby.roomIds != null && lobby.roomIds[19] != null);
        assertEquals(23, lobby.roomCount);
        assertEquals(20, lobby.roomList.length);
        for (int view = 1; view < 4; view++) {
            lobby.cursor = 6; // 下一步
            lobby.keyPressed(Emulator.SOFT1);
        }
        assertEquals(4, lobby.menuLevel);
        lobby.cursor = 6;
        lobby.keyPressed(Emulator.SOFT1);
        Emulator.await("next block", () -> lobby.screenState == 6 && lobby.roomIds.length == 3 && lobby.roomIds[2] != null);
        assertEquals(5, lobby.menuLevel);
        assertEquals(1, lobby.pageBase);
        assertEquals("room21", lobby.roomIds[0]);
        lobby.cursor = 0; // 返回: back into the first block
        lobby.keyPressed(Emulator.SOFT1);
        Emulator.await("first block", () -> lobby.screenState == 6 && lobby.roomIds.length == 20 && lobby.roomIds[19] != null);
        assertEquals(4, lobby.menuLevel);
        assertEquals(0, lobby.pageBase);
        lobby.cursor = 2;
        lobby.keyPressed(Emulator.SOFT1); // join room17
        Emulator.await("room17", () -> lobby.screenState == 7 && lobby.playerCount == 2);
        assertEquals("room17", lobby.roomName);
        assertEquals(2, lobby.playerCount);
        lobby.keyPressed(Emulator.SOFT2);
        awaitScreen(3);
        String rooms = call("r=6&page=0");
        assertTrue(rooms, rooms.contains("\n1\nroom17"));
    }

    @Test
    public void onlineRankingsComeFromTheScoresTheServerHolds() throws Exception {
        logIn("排名");
        for (int key : new int[] {Emulator.DOWN, Emulator.SELECT}) { // select on the rankings cell
            Emulator.await("a repaint", () -> (Boolean) Emulator.get(lobby, "keyReady"));
            lobby.keyPressed(key);
        }
        assertEquals(9, lobby.screenState); // the rankings menu, not the room name box
        call("r=30&name=" + NetClient.encode("排名") + "&score=70");
        call("r=30&name=top&score=90");
        call("r=30&name=" + NetClient.encode("排名") + "&score=30");
        String[] expectedFirst = {"1", "排名", "100"};
        for (int row = 0; row < 4; row++) {
            lobby.screenState = 9;
            lobby.menuLevel = 0;
            lobby.cursor = row;
            lobby.keyPressed(Emulator.SOFT1);
            awaitScreen(9);
            assertEquals(row + 1, lobby.menuLevel);
            assertEquals(15, lobby.rankData.length);
            if (row < 2) assertArrayEquals(expectedFirst, new String[] {lobby.rankData[0], lobby.rankData[1], lobby.rankData[2]});
            else assertEquals("top", lobby.rankData[4]);
        }
    }

    @Test
    public void tournamentsListDetailsAndRegistration() throws Exception {
        logIn("竞赛");
        lobby.screenState = 10;
        lobby.menuLevel = 0;
        lobby.cursor = 0;
        lobby.keyPressed(Emulator.SOFT1); // 当前竞赛
        Emulator.await("current", () -> lobby.screenState == 10 && lobby.rankData != null);
        assertEquals("冬季麻将赛", lobby.rankData[0]);
        lobby.keyPressed(Emulator.SOFT2);
        lobby.cursor = 1;
        lobby.keyPressed(Emulator.SOFT1); // 即将来临的竞赛
        Emulator.await("list", () -> lobby.screenState == 10 && lobby.tournamentNames != null && lobby.tournamentNames[1] != null);
        assertEquals("新春麻将赛", lobby.tournamentNames[0]);
        lobby.cursor = 1;
        lobby.keyPressed(Emulator.SOFT1);
        Emulator.await("details", () -> lobby.screenState == 10 && "元宵麻将赛".equals(lobby.rankData[0]));
        assertEquals(3, lobby.menuLevel);

        String taken = otherPlayer("别人");
        call("r=11&type=3&email=taken%40mail.example&id=" + taken);
        lobby.keyPressed(Emulator.SOFT2);
        lobby.keyPressed(Emulator.SOFT2);
        assertEquals(0, lobby.menuLevel);
        register("taken@mail.example", "pw");
        assertTrue(lobby.emailError);
        lobby.keyPressed(Emulator.SOFT2); // back to the email entry
        assertEquals(5, lobby.menuLevel);

        lobby.menuLevel = 0;
        register("me@mail.example", "pw");
        assertFalse(lobby.emailError);
        RecordStore store = RecordStore.openRecordStore("MDB_RSTORE_TOURN", true);
        assertEquals("me@mail.example", new String(store.getRecord(1)));
        store.closeRecordStore();
        lobby.menuLevel = 0;
        lobby.cursor = 2;
        lobby.keyPressed(Emulator.SOFT1);
        assertTrue(lobby.registered);
        register(null, "pw2");
        assertEquals(4, lobby.requestType);
    }

    /** 注册 (or an update) through the email and password rows; a mismatch is shown first. */
    private void register(String email, String password) throws Exception {
        if (lobby.menuLevel == 0) {
            lobby.cursor = 2;
            lobby.keyPressed(Emulator.SOFT1);
        }
        lobby.keyPressed(Emulator.SOFT1); // 4 → 5
        assertEquals(5, lobby.menuLevel);
        if (email != null) {
            lobby.cursor = 0;
            lobby.keyPressed(Emulator.SOFT1);
            type(email);
            lobby.keyPressed(Emulator.SOFT1);
            type("other@mail.example");
            lobby.keyPressed(Emulator.SOFT1);
            assertEquals(5, lobby.menuLevel); // a mismatch does not go on (its message shows once)
            lobby.cursor = 1;
            lobby.keyPressed(Emulator.SOFT1);
            type(email);
        }
        lobby.cursor = 2;
        lobby.keyPressed(Emulator.SOFT1);
        assertEquals(6, lobby.menuLevel);
        lobby.keyPressed(Emulator.SOFT1);
        type(password);
        lobby.keyPressed(Emulator.SOFT1);
        type(password);
        lobby.keyPressed(Emulator.SOFT1);
        assertEquals(7, lobby.menuLevel);
        awaitScreen(10);
    }

    @Test
    public void noticeFormShowsAndOkGoesBackToTheLobby() throws Exception {
        logIn("公告");
        lobby.cursor = 4;
        lobby.keyPressed(Emulator.SOFT1);
        Form form = Emulator.current(Form.class);
        assertEquals(13, lobby.screenState);
        assertEquals("新春麻将大赛开始报名了！", lobby.noticeText);
        assertEquals("http://wap.portal.example/notice", lobby.browseUrl);
        assertNotNull(midlet.client.bannerImage);
        assertEquals(2, form.size());
        lobby.commandAction((Command) Emulator.get(lobby, "okCommand"), form);
        awaitScreen(3);
    }

    @Test
    public void withTheServerStoppedTheLobbyEndsOnItsErrorScreen() throws Exception {
        logIn("断线");
        http.stop(0);
        try {
            lobby.cursor = 1;
            lobby.keyPressed(Emulator.SOFT1);
            awaitScreen(-1);
            assertFalse(midlet.client.active);
            lobby.keyPressed(Emulator.SOFT2);
            assertEquals(1, Emulator.current(GameMenuCanvas.class).screen);
        } finally {
            http = server.GameServer.start(18080);
        }
    }
}
