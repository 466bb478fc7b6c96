import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM in MicroEmulator's headless host, as the README's start does. */
final class Emulator {
    static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static MahjonggDrop midlet;

    static synchronized MahjonggDrop start() {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", "src/test/resources/test.jad", "MahjonggDrop"});
            midlet = (MahjonggDrop) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** The screen shown, once it is of the type asked for (setCurrent is carried out later). */
    static <T> T current(Class<T> type) throws InterruptedException {
        return current(type, null);
    }

    /** As current(type), but not the screen that was shown before. */
    static <T> T current(Class<T> type, Object before) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable shown = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(shown) && shown != before) return type.cast(shown);
            Thread.sleep(10);
        }
        throw new AssertionError("not shown: " + type.getSimpleName() + ", but " + Display.getDisplay(midlet).getCurrent());
    }

    /**
     * Shows a new main menu, as the MIDlet's start does, and returns it once shown: the start's
     * own menu may still be on its way to the screen, and only the MIDlet's menu is stopped.
     */
    static GameMenuCanvas menu() throws Exception {
        start().showMenu(true);
        final Object menu = get(midlet, "menu");
        await("the new menu", () -> Display.getDisplay(midlet).getCurrent() == menu);
        return (GameMenuCanvas) menu;
    }

    /** From now on the host records the URL of each platformRequest in the array it returns. */
    static String[] recordPlatformRequests() {
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final String[] requested = new String[1];
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("platformRequest")) return method.invoke(host, args);
                    requested[0] = (String) args[0];
                    return Boolean.TRUE;
                }));
        return requested;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to five seconds for the condition, which the client's thread brings about. */
    static void await(String what, Condition condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.holds()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** 新游戏 on a new main menu, which opens on 继续游戏: two steps right. */
    private static GameMenuCanvas newGame() throws Exception {
        GameMenuCanvas menu = menu();
        menu.keyPressed(RIGHT);
        menu.keyPressed(RIGHT);
        menu.keyPressed(SOFT1);
        return menu;
    }

    /**
     * Starts a game from the main menu (0 单人模式, 1 时间模式, each with 取消 on the unregistered
     * player's purchase form; 2 继续游戏), to be stepped by the test instead of its thread.
     */
    static GameCanvas game(int mode) throws Exception {
        if (mode == 2) {
            menu().keyPressed(SOFT1);
        } else {
            GameMenuCanvas menu = newGame();
            if (mode == 1) menu.keyPressed(RIGHT);
            menu.keyPressed(SOFT1);
            menu.commandAction((Command) get(menu, "cancelCommand"), current(Form.class));
        }
        GameCanvas canvas = current(GameCanvas.class);
        GameCanvas.active = false;
        Thread.sleep(300);
        return canvas;
    }

    /** 新游戏 → 多人对战 → 登陆 → 确定 on the trial's form: the unregistered player's one visit to the lobby in a test JVM. */
    static LobbyCanvas lobby() throws Exception {
        if (start().lobby == null) {
            GameMenuCanvas menu = newGame();
            menu.keyPressed(RIGHT);
            menu.keyPressed(RIGHT);
            menu.keyPressed(SOFT1);
            menu.keyPressed(SOFT1);
            menu.commandAction((Command) get(menu, "okCommand"), current(Form.class));
        }
        return current(LobbyCanvas.class);
    }

    /** Another player's request, straight to the tests' game server stand-in. */
    static String[] server(String query) throws Exception {
        return NetClient.get("http://localhost:18080/?" + query);
    }

    /** A player that logs in from another phone, straight to the stand-in; returns its id. */
    static String player(String name) throws Exception {
        return server("r=2&id=&name=" + NetClient.encode(name))[1];
    }

    /** Welcome → name entry → the name box → 登陆, with no saved profile; waits for the lobby and returns the box. */
    static TextBox logIn(final LobbyCanvas lobby, String name) throws Exception {
        lobby.keyPressed(SOFT1);
        lobby.keyPressed(SOFT1);
        TextBox box = type(lobby, null, name);
        lobby.keyPressed(SOFT1);
        await("the lobby", () -> lobby.screenState == 3);
        return box;
    }

    /** Types into the newest text box the lobby opened (not before), takes it with OK and returns it. */
    static TextBox type(LobbyCanvas lobby, TextBox before, String text) throws Exception {
        TextBox box = current(TextBox.class, before);
        box.setString(text);
        lobby.commandAction((Command) get(lobby, "okCommand"), box);
        return box;
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, int value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
