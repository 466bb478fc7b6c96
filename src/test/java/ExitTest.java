import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Its own class, so that the MIDlet it ends is not the one the other tests drive. */
public class ExitTest {
    @Test
    public void exitOnTheMainMenuEndsTheMidlet() throws Exception {
        GameMenuCanvas menu = Emulator.menu();
        menu.keyPressed(Emulator.SOFT2);
        assertNull(MIDletBridge.getMIDletContext(Emulator.midlet));
    }
}
