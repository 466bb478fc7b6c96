/*
 * Plays a two-player battle from end to end: 甲 logs in through the client's lobby and creates a
 * room, while 乙 joins and plays only by requests sent straight to the game server that
 * server.GameServer.start runs on port 18080. The game canvas is then stepped by hand, and each
 * check polls fields the client's thread sets through Emulator.await. Bars and bombs are traced
 * both ways through r=23 replies, then a full board ends 甲's game, both players are ranked, and
 * the ended room drops out of the room list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** This MIDlet plays 甲 through its client; 乙 speaks to the same stand-in over HTTP. */
public class BattleTest {
    private LobbyCanvas lobby;
    private TextBox lastBox;

    /**
     * Passes the box typed into last, so Emulator.type waits for a newer box instead of reusing
     * that one.
     */
    private void type(String text) throws Exception {
        lastBox = Emulator.type(lobby, lastBox, text);
    }

    @Test
    public void twoPlayersBattleUntilOneBoardFillsThenBothSeeTheRanking() throws Exception {
        HttpServer http = server.GameServer.start(18080);
        try {
            lobby = Emulator.lobby();
            lastBox = Emulator.logIn(lobby, "甲");
            lobby.keyPressed(Emulator.SOFT1); // create a room
            type("对战");
            Emulator.await("room", () -> lobby.screenState == 7);
            String b = Emulator.player("乙");
            // Every request 乙 makes carries this suffix, with the room name URL-encoded by
            // NetClient.encode.
            String room = "&room=" + NetClient.encode("对战") + "&id=" + b;
            Emulator.server("r=7" + room);
            Emulator.await("乙 in the room", () -> lobby.playerCount == 2);
            lobby.keyPressed(Emulator.SOFT1); // 开始

            GameCanvas canvas = Emulator.current(GameCanvas.class);
            // Stops the canvas's own thread from stepping the game, so only the tick calls below
            // move it.
            GameCanvas.active = false;
            final BombGame game = canvas.game;
            final SelectionState board = game.scoreBoard;
            assertTrue(game.battleMode);
            assertEquals(2, board.entryCount);
            assertEquals(0, board.currentIndex);
            assertEquals(40, board.startScores[1]);
            Graphics screen = Image.createImage(208, 208).getGraphics();
            canvas.tick(100);
            canvas.keyPressed(Emulator.SELECT); // swaps the pair, as in the single game
            assertFalse(game.paused);

            // 乙's bar reaches 甲, and 甲's bar reaches 乙
            Emulator.server("r=23" + room + "&bar=25&done=0&send=");
            Emulator.await("乙's bar", () -> board.scores[1] == 25);
            board.scores[0] = 35;
            // The client reports scores[0], and 乙's reply field 1 then reads 甲's bar before 乙's,
            // here "35,25".
            Emulator.await("甲's bar at 乙", () -> Emulator.server("r=23" + room + "&bar=25&done=0&send=")[1].equals("35,25"));

            // 乙's bombs fall on 甲's board as timer tiles, with 乙 highlighted
            Emulator.server("r=23" + room + "&bar=25&done=0&send=0:3");
            // The send value "0:3" becomes a pending entry at index 0 with a count of 3.
            Emulator.await("bombs for 甲", () -> board.pendingIndex == 0);
            assertEquals(3, board.pendingEntries[0].count);
            for (int i = 0; i < 50 && board.highlightIndex != 1; i++) {
                canvas.tick(100);
                canvas.paint(screen);
            }
            assertEquals(1, board.highlightIndex);
            // Kinds 5 and above count as timer tiles, so the three bombs sent should show up as
            // three such tiles.
            boolean[][] occupied = (boolean[][]) Emulator.get(game, "occupied");
            Scoreboard[][] cells = (Scoreboard[][]) Emulator.get(game, "cells");
            int timers = 0;
            for (int col = 0; col < 6; col++)
                for (int row = 0; row < 8; row++)
                    if (occupied[col][row] && cells[col][row].kind >= 5) timers++;
            assertEquals(3, timers);

            // 甲 sends the bombs it collected to 乙 (key 0)
            board.effects[++board.effectCount] = new Effect(0, 2, 1);
            canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM0);
            String[] seen = new String[1];
            Emulator.await("bombs for 乙", () -> (seen[0] = Emulator.server("r=23" + room + "&bar=25&done=0&send=")[3]).length() > 0);
            assertEquals("0:2", seen[0]);

            // 甲's board fills up: 甲 is out first, 乙 is the last one left
            for (int row = 0; row < 8; row++) {
                // Column 2 is filled with kinds 0 and 1 in turn, so no three alike stand together,
                // and each tile gets state 1.
                occupied[2][row] = true;
                cells[2][row].kind = row % 2;
                cells[2][row].state = 1;
            }
            // From state -1, with column 2 full, a single tick of 100 ms reaches state 7.
            game.state = -1;
            canvas.tick(100);
            assertEquals(7, game.state);
            Emulator.await("the end", () -> board.finished);
            assertEquals("甲", board.rankNames[0]);
            assertEquals("乙", board.rankNames[1]);
            assertEquals("0", Emulator.server("r=23" + room + "&bar=25&done=0&send=")[2]);

            canvas.keyPressed(Emulator.SOFT2); // 退出
            Emulator.await("back in the lobby", () -> lobby.screenState == 3);
            assertEquals("1", Emulator.server("r=24" + room)[0]);
            lobby.cursor = 1; // find rooms: the ended battle is not listed
            lobby.keyPressed(Emulator.SOFT1);
            Emulator.await("the room list", () -> lobby.screenState == 6);
            assertEquals(0, lobby.roomCount);
        } finally {
            http.stop(0);
        }
    }
}
