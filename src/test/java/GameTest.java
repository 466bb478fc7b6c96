/*
 * Checks single and timed play by stepping GameCanvas from the test, one 100 ms tick and one paint
 * per step, after Util's random generator is swapped for one whose nextInt() always returns 2.
 * Helpers reach the private board arrays occupied and cells and the falling pair pieceA and pieceB
 * by reflection. They place tiles with put and force the pair's kinds with setPair, then drop and
 * step until state 0, when a new pair falls. The tests cover moving and swapping, matching and
 * scoring, bomb and timer tiles, a blocked top, the timed clock and its record, pause, and saving
 * then continuing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameTest {
    private GameCanvas canvas;
    private BombGame game;
    /**
     * Kept beside screen so the timed test can read painted pixels back with getRGB.
     */
    private Image shown;
    private Graphics screen;

    /** Starts a game from the menu, then steps it here instead of in its thread, with rolls that never vary. */
    private void start(int mode) throws Exception {
        canvas = Emulator.game(mode);
        game = canvas.game;
        shown = Image.createImage(208, 208);
        screen = shown.getGraphics();
        // from here Util.random(min, max) is always min + 1: no timer tile falls in by chance, and each new pair is of suit 1
        Field generator = Util.class.getDeclaredField("generator");
        generator.setAccessible(true);
        generator.set(null, new Random() {
            public int nextInt() {
                return 2;
            }
        });
    }

    /**
     * Ten steps take 1000 ms off the timed game's clock, as the timed test asserts.
     */
    private void step() {
        canvas.tick(100);
        canvas.paint(screen);
    }

    /** 开始 on the help page, then steps until a new pair falls. */
    private void begin() {
        assertEquals(-3, game.state);
        canvas.keyPressed(Emulator.SOFT1);
        untilState(0);
    }

    private void untilState(int state) {
        // At most 400 steps, so a game that never reaches the state fails the assertion instead of
        // hanging.
        for (int i = 0; i < 400 && game.state != state; i++) step();
        assertEquals(state, game.state);
    }

    /** Drops the pair at once and plays on until the next pair falls. */
    private void drop() {
        canvas.keyPressed(Emulator.UP);
        step();
        untilState(0);
    }

    private Scoreboard piece(String name) throws Exception {
        return (Scoreboard) Emulator.get(game, name);
    }

    private Scoreboard cell(int col, int row) throws Exception {
        return ((Scoreboard[][]) Emulator.get(game, "cells"))[col][row];
    }

    private boolean occupied(int col, int row) throws Exception {
        return ((boolean[][]) Emulator.get(game, "occupied"))[col][row];
    }

    /**
     * Cells are 18 px wide and 26 px high, so column 2, row 7 sits at x 36, y 182; each placed
     * tile gets state 1, as the battle test's tiles do.
     */
    private void put(int col, int row, int kind, int image) throws Exception {
        ((boolean[][]) Emulator.get(game, "occupied"))[col][row] = true;
        Scoreboard cell = cell(col, row);
        cell.x = col * 18;
        cell.y = row * 26;
        cell.kind = kind;
        cell.image = image;
        cell.state = 1;
    }

    /**
     * The image index is kind times 9, except 38 for kind 4 on pieceA: kind 3 gives 27, the image
     * put uses for kind 3.
     */
    private void setPair(int kindA, int kindB) throws Exception {
        piece("pieceA").kind = kindA;
        piece("pieceA").image = kindA == 4 ? 38 : kindA * 9;
        piece("pieceB").kind = kindB;
        piece("pieceB").image = kindB * 9;
    }

    private int tilesOfKind(int kind) throws Exception {
        int count = 0;
        for (int col = 0; col < 6; col++)
            for (int row = 0; row < 8; row++)
                if (occupied(col, row) && cell(col, row).kind == kind) count++;
        return count;
    }

    @Test
    public void singleGamePairFallsMovesSwapsAndDrops() throws Exception {
        start(0);
        assertEquals(-3, game.state);
        canvas.keyPressed(Emulator.DOWN);
        assertEquals(1, game.introCounter);
        begin();
        Scoreboard a = piece("pieceA"), b = piece("pieceB");
        int y = a.y;
        step();
        assertEquals(y + 13, a.y);
        // The pair falls in columns 2 and 3 (x 36 and 54), so one LEFT puts A at 18 and B at 36.
        canvas.keyPressed(Emulator.LEFT);
        assertEquals(18, a.x);
        assertEquals(36, b.x);
        canvas.keyPressed(Emulator.RIGHT);
        setPair(0, 1);
        // SELECT swaps the kinds while each piece keeps its column.
        canvas.keyPressed(Emulator.SELECT);
        assertEquals(1, a.kind);
        assertEquals(0, b.kind);
        assertEquals(36, a.x);
        assertEquals(54, b.x);
        drop();
        assertEquals(1, cell(2, 7).kind);
        assertEquals(0, cell(3, 7).kind);
    }

    @Test
    public void threeTilesClearAndOnlyMoreThanThreeScore() throws Exception {
        start(0);
        begin();
        // Two kind-1 tiles at (0,7) and (1,7) plus A landing at (2,7) make three in a row:
        // cleared, but no score.
        put(0, 7, 1, 9);
        put(1, 7, 1, 9);
        setPair(1, 2);
        drop();
        assertEquals(0, tilesOfKind(1));
        assertEquals(0, game.score);

        // Now four kind-3 tiles touch, at (0,7), (1,7), (0,6) and A at (2,7), which scores 1.
        put(0, 7, 3, 27);
        put(1, 7, 3, 27);
        put(0, 6, 3, 27);
        piece("pieceA").x = 36;
        piece("pieceB").x = 54;
        setPair(3, 0);
        drop();
        assertEquals(0, tilesOfKind(3));
        assertEquals(1, game.score);
    }

    @Test
    public void emptyBottomCellsJoinNoMatch() throws Exception {
        start(0);
        begin();
        put(4, 7, 0, 0);
        put(5, 7, 0, 0);
        put(1, 7, 1, 9);
        put(1, 6, 1, 9);
        setPair(1, 2);
        // After LEFT, kind-1 A lands on (1,5) above (1,7) and (1,6), a column of three that
        // clears, while the two kind-0 tiles on the bottom row stay.
        canvas.keyPressed(Emulator.LEFT);
        drop();
        assertEquals(0, tilesOfKind(1));
        assertEquals(2, tilesOfKind(0));
    }

    @Test
    public void colourBombClearsTheSuitItLandsOn() throws Exception {
        start(0);
        begin();
        // Kind 4 in A lands on (2,6), on the kind-2 tile at (2,7); every kind-2 tile goes, the one
        // at (5,7) too, along with the bomb, and (0,7) keeps its kind-0 tile.
        put(2, 7, 2, 18);
        put(5, 7, 2, 18);
        put(0, 7, 0, 0);
        setPair(4, 1);
        drop();
        assertEquals(0, tilesOfKind(2));
        assertEquals(0, tilesOfKind(4));
        assertEquals(1, tilesOfKind(0));
    }

    @Test
    public void timerTilesCountDownThenTurnIntoTiles() throws Exception {
        start(0);
        begin();
        put(5, 7, 5, 5);
        put(4, 7, 6, 0);
        setPair(3, 3);
        // The pair is moved to columns 0 and 1 so it lands clear of both timer tiles.
        piece("pieceA").x = 0;
        piece("pieceB").x = 18;
        drop();
        assertEquals(0, cell(5, 7).kind);
        assertTrue(cell(5, 7).image < 9);
        assertEquals(6, cell(4, 7).kind);
        assertTrue(cell(4, 7).image >= 1);
    }

    @Test
    public void blockedTopEndsTheGame() throws Exception {
        start(0);
        begin();
        // Rows 1 to 7 of column 2 are filled with alternating kinds, leaving only row 0 for the
        // pair falling there.
        for (int row = 1; row < 8; row++) put(2, row, row % 2, (row % 2) * 9);
        setPair(3, 2);
        for (int i = 0; i < 100 && game.state != 7; i++) step();
        assertEquals(7, game.state);
    }

    @Test
    public void timedGameRunsFiveMinutesAndItsTopScoreIsStoredByName() throws Exception {
        start(1);
        begin();
        long left = game.timeLeft;
        for (int i = 0; i < 10; i++) step();
        assertEquals(left - 1000, game.timeLeft);
        game.dirty = true; // as after each landing: the background is drawn again
        canvas.paint(screen);
        int[] border = new int[1];
        shown.getRGB(border, 0, 1, 158, 67, 1, 1);
        assertEquals(1187840, border[0] & 0xFFFFFF); // the clock's box is still there
        // With 50 ms left, a 100 ms step runs the clock out and ends the game in state 7.
        game.timeLeft = 50;
        step();
        assertEquals(7, game.state);
        game.score = 60;
        canvas.keyPressed(Emulator.SOFT1); // 继续
        TextBox box = Emulator.current(TextBox.class);
        box.setString("阿明");
        // The name is taken with a null command, giving state 9 and storing 阿明 at index 4 and the
        // score at index 1 of loadScores().
        canvas.commandAction(null, box);
        assertEquals(9, game.state);
        assertEquals("阿明", game.loadScores()[4]);
        assertEquals("60", game.loadScores()[1]);
        GameMenuCanvas menu = Emulator.menu();
        assertEquals("阿明", ((String[]) Emulator.call(menu, "loadRecords", Boolean.TRUE))[4]);
        canvas.keyPressed(Emulator.SOFT2); // 返回
        Emulator.current(GameMenuCanvas.class, menu);
    }

    @Test
    public void pauseStopsThePairAndResumeGoesOn() throws Exception {
        start(0);
        begin();
        // SOFT1 pauses into state 8, where a step leaves the pair where it was.
        canvas.keyPressed(Emulator.SOFT1);
        assertEquals(8, game.state);
        int y = piece("pieceA").y;
        step();
        assertEquals(y, piece("pieceA").y);
        canvas.keyPressed(Emulator.SOFT1); // 继续
        step();
        assertEquals(0, game.state);
        assertEquals(y + 13, piece("pieceA").y);
    }

    @Test
    public void savedGameContinuesFromTheMenuWithItsBoardLevelAndScore() throws Exception {
        start(0);
        begin();
        canvas.keyPressed(Emulator.UP); // the pair lands
        step();
        assertNotEquals(0, game.state);
        canvas.keyPressed(Emulator.SOFT2); // no pause, and so no save, while the board settles
        assertNotEquals(8, game.state);
        untilState(0);
        put(0, 7, 1, 10);
        put(0, 6, 6, 3);
        game.score = 27;
        game.level = 3;
        // Two SOFT2 presses from state 0 reach state 11, where SOFT1 saves and returns to the
        // menu.
        canvas.keyPressed(Emulator.SOFT2);
        canvas.keyPressed(Emulator.SOFT2);
        assertEquals(11, game.state);
        canvas.keyPressed(Emulator.SOFT1); // 保存
        GameMenuCanvas menu = Emulator.current(GameMenuCanvas.class);
        assertTrue(menu.hasSavedGame()); // record 1 of "hRs" is "0": 继续游戏 is offered

        // start(2) takes 继续游戏 and replaces canvas and game, so the checks below read the restored
        // board.
        start(2);
        assertEquals(27, game.score);
        assertEquals(3, game.level);
        assertEquals(1, cell(0, 7).kind);
        assertEquals(10, cell(0, 7).image);
        assertEquals(6, cell(0, 6).kind);
        assertEquals(3, cell(0, 6).image);
        assertFalse(occupied(1, 7));
        begin();
        for (int i = 0; i < 30; i++) step();
        assertNotEquals(7, game.state); // play goes on
    }
}
