/*
 * Walks the lobby's screens against the game server that startServer runs on port 18080: the
 * welcome pages and login, a created room, paging through a long room list, rankings, tournaments
 * with registration, the notice form and a lost server. Each test takes the lobby from
 * Emulator.lobby() and, through loggedIn, logs in only while still on screen 0, so a test also
 * runs alone. Other players act by requests sent straight to the server, and what the client's
 * thread then shows is polled with Emulator.await.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The trial gives one visit to the lobby, so its tests share it in name order: the first enters
 * and logs in, the others start from the lobby, and the last ends the visit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    /**
     * Static, so the last test can replace it with a restarted server and stopServer stops
     * whichever one is current.
     */
    private static HttpServer http;
    private LobbyCanvas lobby;

    @BeforeClass
    public static void startServer() throws Exception {
        http = server.GameServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    @Before
    public void enterLobby() throws Exception {
        // After the one visit, later calls only wait for the LobbyCanvas already shown.
        lobby = Emulator.lobby();
    }

    /** From the lobby: after the first test's login, or this test's where it runs alone. */
    private void loggedIn() throws Exception {
        if (lobby.screenState == 0) lastBox = Emulator.logIn(lobby, "大厅");
        awaitScreen(3);
        // Tests set the cursor directly, so each starts from row 0.
        lobby.cursor = 0;
    }

    private void awaitScreen(final int screen) throws Exception {
        Emulator.await("screen " + screen, () -> lobby.screenState == screen);
    }

    /**
     * JUnit makes a new instance for each test, so this starts as null in every test.
     */
    private TextBox lastBox = null;

    private void type(String text) throws Exception {
        lastBox = Emulator.type(lobby, lastBox, text);
    }

    /** Presses each key once the lobby has repainted since the last, as its grid asks. */
    private void press(int... keys) throws Exception {
        for (int key : keys) {
            // keyReady is private, so it is read by reflection and unboxed from Boolean.
            Emulator.await("a repaint", () -> (Boolean) Emulator.get(lobby, "keyReady"));
            lobby.keyPressed(key);
        }
    }

    @Test
    public void aVisitOpensOnTheWelcomePagesAndLogInStoresTheProfile() throws Exception {
        assertEquals(0, lobby.screenState);
        // DOWN and UP page the welcome help: to page 1 and back to 0.
        lobby.keyPressed(Emulator.DOWN);
        assertEquals(1, lobby.helpPage);
        lobby.keyPressed(Emulator.UP);
        assertEquals(0, lobby.helpPage);
        lobby.keyPressed(Emulator.SOFT1);
        assertEquals(0, lobby.cursor);
        lobby.keyPressed(Emulator.SOFT1);
        type("");
        // An empty name leaves the cursor on row 0; after 小龙 it moves to the login row 1.
        lobby.keyPressed(Emulator.DOWN);
        assertEquals(0, lobby.cursor); // no login row without a name
        lobby.keyPressed(Emulator.SOFT1);
        type("小龙");
        assertEquals(1, lobby.cursor);
        lobby.keyPressed(Emulator.SOFT1);
        awaitScreen(3);
        // Record 1 holds the user id as plain bytes, and record 2 holds the name, decoded with
        // Util.toText.
        RecordStore store = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);
        assertEquals(lobby.userId, new String(store.getRecord(1)));
        byte[] name = store.getRecord(2);
        assertEquals("小龙", Util.toText(name, 0, name.length));
        store.closeRecordStore();
    }

    @Test
    public void createdRoomOffersStartOnlyOnceASecondPlayerJoins() throws Exception {
        loggedIn();
        press(Emulator.SELECT); // the create-room cell
        type("雀室");
        Emulator.await("room", () -> lobby.screenState == 7 && lobby.playerCount == 1);
        assertFalse(lobby.canStart); // no 开始 alone
        String other = Emulator.player("阿二");
        // 阿二 joins 雀室 with an r=7 request, which makes 2 players and offers start.
        Emulator.server("r=7&room=" + NetClient.encode("雀室") + "&id=" + other);
        Emulator.await("second player", () -> lobby.playerCount == 2 && lobby.canStart);
        assertEquals("阿二", lobby.players[1]);
        lobby.keyPressed(Emulator.SOFT2); // leave
        awaitScreen(3);
        // 阿二 leaves 雀室 with the same r=24 request BattleTest sends for a room.
        Emulator.server("r=24&room=" + NetClient.encode("雀室") + "&id=" + other);
    }

    private void awaitRooms(final String first) throws Exception {
        // Ready once screen 6 shows a block starting at the given room whose last slot is filled,
        // so the whole block has arrived.
        Emulator.await("rooms from " + first, () -> lobby.screenState == 6 && lobby.roomIds != null
                && first.equals(lobby.roomIds[0]) && lobby.roomIds[lobby.roomIds.length - 1] != null);
    }

    @Test
    public void roomListPagesFiveAViewAndFetchesTheNextBlockOfTwenty() throws Exception {
        // 121 players each create one room, room1001 to room1121, in that order.
        for (int i = 1; i <= 121; i++) Emulator.server("r=4&room=room" + (1000 + i) + "&id=" + Emulator.player("p" + i));
        loggedIn();
        lobby.cursor = 1;
        lobby.keyPressed(Emulator.SOFT1);
        awaitRooms("room1001");
        assertEquals(121, lobby.roomCount);
        assertEquals(20, lobby.roomList.length);
        // Views hold 5 rooms and blocks 20, so block 0 spans views 1 to 4: three 下一步 presses reach
        // view 4, still in the first block.
        for (int view = 1; view < 4; view++) {
            lobby.cursor = 6; // 下一步
            lobby.keyPressed(Emulator.SOFT1);
        }
        assertEquals(4, lobby.menuLevel);
        // 下一步 from view 4 fetches block 1, starting at room1021, with pageBase 1.
        lobby.cursor = 6;
        lobby.keyPressed(Emulator.SOFT1);
        awaitRooms("room1021");
        assertEquals(5, lobby.menuLevel);
        assertEquals(1, lobby.pageBase);
        lobby.cursor = 0; // 返回: back into the first block
        lobby.keyPressed(Emulator.SOFT1);
        awaitRooms("room1001");
        assertEquals(4, lobby.menuLevel);
        assertEquals(0, lobby.pageBase);
        for (int view = 4; view < 25; view++) {
            lobby.cursor = 6;
            lobby.keyPressed(Emulator.SOFT1);
            // Every fourth view opens a new block: pressing on from view 8 waits for room1041, and
            // from view 24 for room1121, the last block, holding room 121 alone.
            if (view % 4 == 0) awaitRooms("room" + (1001 + view * 5));
        }
        lobby.cursor = 0; // 返回 from view 25 (room 121) into the sixth block
        lobby.keyPressed(Emulator.SOFT1);
        awaitRooms("room1101");
        assertEquals(24, lobby.menuLevel);
        assertEquals(5, lobby.pageBase);
        // View 24 shows rooms 116 to 120 on cursor rows 1 to 5, between 返回 on row 0 and 下一步 on row
        // 6, so row 2 is room 117; its creator p117 and this player make 2.
        lobby.cursor = 2;
        lobby.keyPressed(Emulator.SOFT1); // join room 117
        Emulator.await("room1117", () -> lobby.screenState == 7 && lobby.playerCount == 2);
        assertEquals("room1117", lobby.roomName);
        lobby.keyPressed(Emulator.SOFT2);
        awaitScreen(3);
        lobby.cursor = 1; // find rooms again: the first block
        lobby.keyPressed(Emulator.SOFT1);
        awaitRooms("room1001");
        // A new search starts over at view 1 of block 0.
        assertEquals(1, lobby.menuLevel);
        assertEquals(0, lobby.pageBase);
        lobby.keyPressed(Emulator.SOFT2);
        awaitScreen(3);
    }

    @Test
    public void onlineRankingsShowTheRowTheServerAnswersForEachChoice() throws Exception {
        loggedIn();
        press(Emulator.DOWN, Emulator.SELECT); // select on the rankings cell
        assertEquals(9, lobby.screenState); // the rankings menu, not the room name box
        // Each rankings row r opens menuLevel r + 1 with the server's r=9 reply for that row and
        // this user id.
        for (int row = 0; row < 4; row++) {
            lobby.cursor = row;
            lobby.keyPressed(Emulator.SOFT1);
            awaitScreen(9);
            assertEquals(row + 1, lobby.menuLevel);
            assertArrayEquals(Emulator.server("r=9&row=" + row + "&id=" + lobby.userId), lobby.rankData);
            lobby.keyPressed(Emulator.SOFT2);
        }
        // SOFT2 on the rankings menu itself goes back to the lobby, screen 3.
        lobby.keyPressed(Emulator.SOFT2);
        assertEquals(3, lobby.screenState);
    }

    @Test
    public void tournamentsShowTheirRepliesAndRegistration() throws Exception {
        loggedIn();
        press(Emulator.RIGHT, Emulator.DOWN, Emulator.SOFT1); // the tournaments cell
        assertEquals(10, lobby.screenState);
        lobby.keyPressed(Emulator.SOFT1); // 当前竞赛
        Emulator.await("current", () -> lobby.screenState == 10 && lobby.rankData != null);
        assertArrayEquals(Emulator.server("r=11&type=0"), lobby.rankData);
        lobby.keyPressed(Emulator.SOFT2);
        lobby.cursor = 1;
        lobby.keyPressed(Emulator.SOFT1); // 即将来临的竞赛
        // The type 1 reply carries names in fields 1 and 3, and field 2 is the id that opens the
        // second tournament's details.
        String[] list = Emulator.server("r=11&type=1");
        Emulator.await("list", () -> lobby.screenState == 10 && lobby.tournamentNames != null && lobby.tournamentNames[1] != null);
        assertArrayEquals(new String[] {list[1], list[3]}, lobby.tournamentNames);
        lobby.cursor = 1;
        lobby.keyPressed(Emulator.SOFT1); // the second one's details
        Emulator.await("details", () -> lobby.screenState == 10 && lobby.menuLevel == 3);
        assertArrayEquals(Emulator.server("r=11&type=2&tid=" + list[2]), lobby.rankData);

        // Another player takes the address first, so registering with it sets emailError.
        Emulator.server("r=11&type=3&email=taken%40mail.example&id=" + Emulator.player("别人"));
        lobby.keyPressed(Emulator.SOFT2);
        lobby.keyPressed(Emulator.SOFT2);
        assertEquals(0, lobby.menuLevel);
        register("taken@mail.example", "pw");
        assertTrue(lobby.emailError);
        lobby.keyPressed(Emulator.SOFT2); // back to the email entry
        assertEquals(5, lobby.menuLevel);

        // Two SOFT2 presses back out of the failed registration before a new one with a free
        // address.
        lobby.keyPressed(Emulator.SOFT2);
        lobby.keyPressed(Emulator.SOFT2);
        register("me@mail.example", "pw");
        assertFalse(lobby.emailError);
        // Record 1 of the tournament store keeps the registered address.
        RecordStore store = RecordStore.openRecordStore("MDB_RSTORE_TOURN", true);
        assertEquals("me@mail.example", new String(store.getRecord(1)));
        store.closeRecordStore();
        lobby.keyPressed(Emulator.SOFT1); // 7 → 0
        lobby.cursor = 2;
        lobby.keyPressed(Emulator.SOFT1);
        // Once registered, the same row leads to an update that skips the email rows and uses
        // request type 4.
        assertTrue(lobby.registered);
        register(null, "pw2");
        assertEquals(4, lobby.requestType);
        lobby.keyPressed(Emulator.SOFT1);
        lobby.keyPressed(Emulator.SOFT2);
        assertEquals(3, lobby.screenState);
    }

    /** 注册 (or an update) through the email and password rows; a mismatch is shown first. */
    private void register(String email, String password) throws Exception {
        // Row 2 of the tournament menu at menuLevel 0 opens registration.
        if (lobby.menuLevel == 0) {
            lobby.cursor = 2;
            lobby.keyPressed(Emulator.SOFT1);
        }
        lobby.keyPressed(Emulator.SOFT1); // 4 → 5
        assertEquals(5, lobby.menuLevel);
        if (email != null) {
            // On the email row the first box takes the address, and the second, filled with
            // another address, fails to match.
            lobby.cursor = 0;
            lobby.keyPressed(Emulator.SOFT1);
            type(email);
            lobby.keyPressed(Emulator.SOFT1);
            type("other@mail.example");
            lobby.keyPressed(Emulator.SOFT1);
            assertEquals(5, lobby.menuLevel); // a mismatch does not go on (its message shows once)
            // Row 1 takes the address again, and row 2 then goes on to the passwords at menuLevel
            // 6.
            lobby.cursor = 1;
            lobby.keyPressed(Emulator.SOFT1);
            type(email);
        }
        lobby.cursor = 2;
        lobby.keyPressed(Emulator.SOFT1);
        assertEquals(6, lobby.menuLevel);
        // The same password typed into both boxes reaches menuLevel 7, then screen 10 is awaited.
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
        loggedIn();
        lobby.cursor = 4;
        lobby.keyPressed(Emulator.SOFT1);
        Form form = Emulator.current(Form.class);
        assertEquals(13, lobby.screenState);
        // The notice reply fills the text, the browse link and the client's banner image, and the
        // form holds 2 items.
        assertEquals("新春麻将大赛开始报名了！", lobby.noticeText);
        assertEquals("http://wap.portal.example/notice", lobby.browseUrl);
        assertNotNull(Emulator.midlet.client.bannerImage);
        assertEquals(2, form.size());
        lobby.commandAction((Command) Emulator.get(lobby, "okCommand"), form);
        awaitScreen(3);
    }

    @Test
    public void withTheServerStoppedTheVisitEndsOnTheErrorScreenAndTheUsedTrialKeepsTheLobbyClosed() throws Exception {
        loggedIn();
        // With the server down, find rooms fails into error screen -1 and the client goes
        // inactive.
        http.stop(0);
        try {
            lobby.cursor = 1;
            lobby.keyPressed(Emulator.SOFT1);
            awaitScreen(-1);
            assertFalse(Emulator.midlet.client.active);
            lobby.keyPressed(Emulator.SOFT2);
        } finally {
            // Restarted in finally so stopServer has a running server to stop.
            http = server.GameServer.start(18080);
        }
        GameMenuCanvas menu = Emulator.current(GameMenuCanvas.class);
        // SOFT2 on the error screen returns to the main menu on screen 1, and the trial counts as
        // used.
        assertEquals(1, menu.screen);
        assertTrue(License.isTrialUsed());
        Emulator.set(menu, "cursor", 2); // 多人对战
        menu.keyPressed(Emulator.SOFT1);
        // Login now shows a form titled 提示信息 instead of the lobby, and its OK leaves the same menu
        // on screen 1.
        menu.keyPressed(Emulator.SOFT1); // 登陆
        Form form = Emulator.current(Form.class);
        assertEquals("提示信息", form.getTitle());
        menu.commandAction((Command) Emulator.get(menu, "okCommand"), form);
        assertEquals(1, menu.screen);
        assertSame(menu, Emulator.current(GameMenuCanvas.class));
    }
}
