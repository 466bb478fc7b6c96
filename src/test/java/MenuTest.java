/*
 * Drives the menu canvas as a user would, through key presses, soft-key commands and direct writes
 * to its screen and cursor fields. Each choice is checked by the resulting screen number, the
 * shown form's title or what the record stores hold. setUp fetches the menu from Emulator.menu()
 * before each test. Private fields and methods are reached by name through Emulator's reflection
 * helpers, so renaming cursor, loadRecords or the command fields breaks these tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private GameMenuCanvas menu;

    @Before
    public void setUp() throws Exception {
        menu = Emulator.menu();
    }

    /**
     * Reads the private cursor field by reflection, since only screen is reachable directly.
     */
    private int cursor() throws Exception {
        return ((Integer) Emulator.get(menu, "cursor")).intValue();
    }

    /**
     * Overwrites the first byte of record 1 in the hRs store, the saved-game flag these tests
     * toggle, and closes the store so the menu opens it afresh.
     */
    private void setSavedFlag(String flag) throws Exception {
        RecordStore store = RecordStore.openRecordStore("hRs", true);
        store.setRecord(1, Util.toBytes(flag), 0, 1);
        store.closeRecordStore();
    }

    /**
     * Fires the named Command field on the form now shown, as choosing that command would.
     */
    private void command(String name) throws Exception {
        menu.commandAction((Command) Emulator.get(menu, name), Emulator.current(Form.class));
    }

    /** Selects entry cursor of menu screen with the left soft key. */
    private void pick(int screen, int cursor) throws Exception {
        menu.screen = screen;
        Emulator.set(menu, "cursor", cursor);
        menu.keyPressed(Emulator.SOFT1);
    }

    @Test
    public void mainMenuCyclesAndOffersContinueOnlyWithASavedGame() throws Exception {
        setSavedFlag("1");
        menu.keyPressed(Emulator.SELECT); // 继续游戏, where the menu opens, with no saved game
        assertEquals(20, menu.screen);
        // Paints into a 208×208 off-screen image and samples the pixel at (10,135); any colour but
        // white there shows the loading box was drawn on screen 20.
        Image shot = Image.createImage(208, 208);
        menu.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 10, 135, 1, 1);
        assertNotEquals("no loading box", 0xFFFFFF, pixel[0] & 0xFFFFFF);
        menu.keyPressed(Emulator.SELECT);
        assertEquals(0, menu.screen);
        int[] seen = new int[6];
        for (int i = 0; i < 6; i++) {
            menu.keyPressed(Emulator.RIGHT);
            seen[i] = cursor();
        }
        // With the flag at "1", RIGHT steps 5, 0, 1, 2, 3, 5, so entry 4 is skipped; LEFT from 5
        // likewise skips it and lands on 3.
        assertArrayEquals(new int[] {5, 0, 1, 2, 3, 5}, seen);
        menu.keyPressed(Emulator.LEFT);
        assertEquals(3, cursor());

        // The menu picks up the new flag without being rebuilt: RIGHT from 3 now reaches 4, and
        // two LEFTs from 4 give 2.
        setSavedFlag("0");
        menu.keyPressed(Emulator.RIGHT);
        assertEquals(4, cursor());
        menu.keyPressed(Emulator.LEFT);
        menu.keyPressed(Emulator.LEFT);
        assertEquals(2, cursor());
    }

    /**
     * Calls the private loadRecords by reflection; false reads the table kept in the ScoreRecode
     * store, true the other. The result is six strings, index 0 being the top entry.
     */
    private String[] ranks(boolean time) throws Exception {
        return (String[]) Emulator.call(menu, "loadRecords", Boolean.valueOf(time));
    }

    @Test
    public void rankingsShowTheStoredTopThreeAndGoBack() throws Exception {
        pick(0, 1); // 排行榜
        assertEquals(16, menu.screen);
        // SOFT1 opens the table for the highlighted choice, so cursor 0 gives screen 17 and RIGHT
        // then SOFT1 gives 18. Each SOFT2 steps back one screen, 18 to 16 to 0.
        menu.keyPressed(Emulator.SOFT1);
        assertEquals(17, menu.screen);
        assertArrayEquals(new String[] {"100", "50", "20", "无", "无", "无"}, ranks(false));
        menu.keyPressed(Emulator.SOFT2);
        assertEquals(16, menu.screen);
        menu.keyPressed(Emulator.RIGHT);
        menu.keyPressed(Emulator.SOFT1);
        assertEquals(18, menu.screen);
        menu.keyPressed(Emulator.SOFT2);
        menu.keyPressed(Emulator.SOFT2);
        assertEquals(0, menu.screen);
    }

    @Test
    public void soundSettingIsStoredAndReadBack() throws Exception {
        pick(3, 0); // 声音
        assertEquals(15, menu.screen);
        menu.keyPressed(Emulator.RIGHT); // 关闭
        menu.keyPressed(Emulator.SOFT1);
        assertEquals(3, menu.screen);
        // loadSoundSetting reads the stored value, so false proves 关闭 was written.
        assertFalse(License.loadSoundSetting());
        // Reopening the sound screen puts its cursor on the stored choice, 1 for off.
        menu.keyPressed(Emulator.SOFT1);
        assertEquals(1, cursor());
        menu.keyPressed(Emulator.LEFT); // 打开
        menu.keyPressed(Emulator.SOFT1);
        assertTrue(License.loadSoundSetting());
    }

    @Test
    public void clearRankingsResetsBothStoresOnlyOnConfirm() throws Exception {
        // Loads both tables first, so record 1 exists in ScoreRecode before setRecord writes "999"
        // over it.
        ranks(false);
        ranks(true);
        RecordStore store = RecordStore.openRecordStore("ScoreRecode", true);
        store.setRecord(1, Util.toBytes("999"), 0, 3);
        store.closeRecordStore();
        pick(3, 1); // 清空排行
        assertEquals(19, menu.screen);
        // On screen 19 one LEFT highlights 取消 and two highlight 确定; only 确定 puts both tables back
        // to the default top of 100.
        menu.keyPressed(Emulator.LEFT); // 取消
        menu.keyPressed(Emulator.SOFT1);
        assertEquals(3, menu.screen);
        assertEquals("999", ranks(false)[0]);
        pick(3, 1);
        menu.keyPressed(Emulator.LEFT);
        menu.keyPressed(Emulator.LEFT); // 确定
        menu.keyPressed(Emulator.SOFT1);
        assertEquals(3, menu.screen);
        assertEquals("100", ranks(false)[0]);
        assertEquals("100", ranks(true)[0]);
    }

    @Test
    public void helpFormReturnsToTheMenu() throws Exception {
        pick(0, 5); // 游戏帮助
        assertEquals("游戏帮助", Emulator.current(Form.class).getTitle());
        command("cancelCommand");
        assertEquals(0, menu.screen);
        assertSame(menu, Emulator.current(GameMenuCanvas.class));
    }

    @Test
    public void purchaseMenuFormsReturnToIt() throws Exception {
        assertFalse(License.isRegistered());
        // Indexed by entry; the loop visits entries 0 and 2 only, and entry 1 is covered by
        // VerifyTest.
        String[] titles = {"购买说明", null, "钱包充值"}; // 3 and 4 take 2's way; 1 is the verification test
        Object shown = menu;
        for (int entry = 0; entry < 3; entry += 2) {
            pick(4, entry);
            assertEquals(titles[entry], Emulator.current(Form.class, shown).getTitle());
            command("okCommand");
            assertEquals(4, menu.screen);
            shown = Emulator.current(GameMenuCanvas.class);
            assertSame(menu, shown);
        }
    }

    @Test
    public void unregisteredNewGameOffersBuyOrTrial() throws Exception {
        pick(0, 0); // 新游戏
        assertEquals(1, menu.screen);
        // Unregistered, choosing time mode leads to screen 23, a buy offer, whose okCommand moves
        // to screen 6 and the purchase explanation form.
        menu.keyPressed(Emulator.RIGHT); // 时间模式
        menu.keyPressed(Emulator.SOFT1);
        assertEquals(23, menu.screen);
        Form offer = Emulator.current(Form.class);
        assertEquals("购买游戏", offer.getTitle());
        command("okCommand");
        assertEquals(6, menu.screen);
        assertEquals("购买说明", Emulator.current(Form.class, offer).getTitle());
    }
}
