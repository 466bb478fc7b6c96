/*
 * Runs a polling thread that talks to the game server over HTTP GET and feeds the replies to the
 * lobby and, during a battle, to the shared scoreboard. The lobby sets request to a code; run
 * hands it to serve once, which builds the query for that code and passes the reply lines to the
 * matching lobby callback. Code 23 instead makes run call battle about every 0.3 s until the
 * request changes, and an idle client in the waiting room asks with code 7 once a second. send may
 * run on another thread and queues bombs under this object's lock for the next exchange.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// ============================================================
// NetClient - 与游戏服务器通信的线程
// While active it sends each request the lobby sets to the game server (GET ?r=request&...) and
// hands the reply, UTF-8 text with one entry per line, to the lobby's callbacks.
// ============================================================
final class NetClient implements Runnable {
    /**
     * Written by other threads; run reads it once per pass, and 23 is never cleared here, so the
     * battle exchange repeats until the code is changed.
     */
    public int request = 0;
    public boolean active = false;
    /**
     * The last reply's lines; a failed request leaves a single "timeout" or "ioe" entry instead.
     */
    public String[] response = null;
    /**
     * Counts battle exchanges lost to an IOException; nothing here resets it.
     */
    public int failCount = 0;
    /**
     * Set by reply 25; null when the image cannot be fetched or decoded.
     */
    public Image bannerImage = null;

    /** The scoreboard of the battle that request 23 keeps up to date. */
    public SelectionState board = null;
    private final MahjonggDrop midlet;
    private Thread thread = null;
    /**
     * Shared by the 300 ms battle pace and the 1000 ms waiting-room poll, since only one of them
     * runs at a time.
     */
    private long lastPoll = 0;
    /**
     * Pending "target:count" pairs joined by commas; guarded by this object's lock because send
     * and battle run on different threads.
     */
    private StringBuffer bombs = new StringBuffer();

    public NetClient(MahjonggDrop midlet) {
        this.midlet = midlet;
    }

    public final void start() {
        active = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The thread is not interrupted: run sees the change only at its next loop check, after any
     * request in progress and its sleep.
     */
    public final void stop() {
        active = false;
        thread = null;
    }

    public final void run() {
        // A stop, or a later start that replaces thread, makes an older thread leave the loop.
        while (thread == Thread.currentThread()) {
            int code = request;
            // 对战中: 每0.3秒交换一次双方的状态
            if (code == 23) {
                if (active && System.currentTimeMillis() - lastPoll > 300) {
                    lastPoll = System.currentTimeMillis();
                    battle();
                }
            } else if (code == 0 && midlet.lobby.screenState == LobbyCanvas.WAITROOM && System.currentTimeMillis() - lastPoll > 1000) {
                // 等待房间里: 每秒询问一次房间的状态, 新加入的玩家和开始的游戏由此得知
                code = 7;
                lastPoll = System.currentTimeMillis();
            }
            if (active && code != 0 && code != 23) {
                // Compared again because the lobby may have set a new code meanwhile; that code
                // then stays and is served on the next pass.
                if (request == code) request = 0;
                serve(code);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every query starts with r and the user id; codes 2, 4, 6, 7, 9, 11, 24 and 26 add their own
     * fields, so code 6 with pageBase 2 sends "?r=6&id=...&page=2".
     */
    private void serve(int code) {
        LobbyCanvas lobby = midlet.lobby;
        StringBuffer query = new StringBuffer("?r=").append(code).append("&id=").append(encode(lobby.userId));
        switch (code) {
            case 2: query.append("&name=").append(encode(lobby.playerName)); break;
            case 4: case 7: case 24: case 26: query.append("&room=").append(encode(lobby.roomName)); break;
            case 6: query.append("&page=").append(lobby.pageBase); break;
            case 9: query.append("&row=").append(lobby.cursor); break;
            case 11:
                query.append("&type=").append(lobby.requestType).append("&tid=").append(encode(lobby.selectedRoomId))
                     .append("&email=").append(encode(lobby.emailAddress)).append("&pass=").append(encode(lobby.password));
                break;
        }
        String server = midlet.getAppProperty("Game-Server");
        try {
            response = get(server + query.toString());
        } catch (InterruptedIOException e) {
            response = new String[] {"timeout"};
        } catch (IOException e) {
            response = new String[] {"ioe"};
        }
        String[] reply = response;
        // Only a timeout stops here; the room list (code 6) still goes to onRoomsReceived, and an
        // "ioe" reply goes on to each code's handler.
        if (reply[0].equals("timeout") && code != 6) {
            lobby.stopAnimation();
            lobby.screenState = LobbyCanvas.TIMEOUT;
            lobby.repaint();
            return;
        }
        switch (code) {
            case 2:
                if (reply[0].equals("1")) {
                    lobby.userId = reply[1];
                    saveProfile(lobby.userId, lobby.playerName);
                    lobby.onLoginResult(true, null);
                } else {
                    lobby.onLoginResult(false, reply[0]);
                }
                break;
            case 4: case 7: case 26:
                if (reply[0].equals("2")) {
                    lobby.stopAnimation();
                    lobby.screenState = LobbyCanvas.ALREADY_RUNNING;
                    lobby.repaint();
                } else {
                    lobby.onGameResponse(reply);
                }
                break;
            case 6: lobby.onRoomsReceived(reply); break;
            case 9: lobby.onRankingReceived(reply, lobby.cursor + 1); break;
            case 11: lobby.onTournamentReceived(reply); break;
            case 25:
                // A reply without notice, image path and link sends the player back to the menu.
                if (reply.length < 3) {
                    lobby.returnToMenu();
                    break;
                }
                lobby.noticeText = reply[0];
                lobby.browseUrl = reply[2];
                try {
                    // The first character of the path in reply[1] is dropped before it is appended
                    // to the server address.
                    byte[] png = fetch(server + reply[1].substring(1));
                    bannerImage = Image.createImage(png, 0, png.length);
                } catch (Exception e) {
                    bannerImage = null;
                }
                lobby.stopAnimation();
                lobby.screenState = LobbyCanvas.BROWSE_FORM;
                lobby.showBrowseForm();
                break;
            // Reply "1" puts the lobby back with all three layers marked for redrawing; any other
            // reply returns to the menu.
            case 24: case 29:
                if (reply[0].equals("1")) {
                    lobby.stopAnimation();
                    lobby.backgroundDirty = true;
                    lobby.overlayDirty = true;
                    lobby.lobbyDirty = true;
                    lobby.screenState = LobbyCanvas.LOBBY;
                    lobby.repaint();
                } else {
                    lobby.returnToMenu();
                }
                break;
        }
    }

    /** Bombs for the opponent at index target, sent with the next exchange. */
    public final synchronized void send(int target, int count) {
        // For example, send(2, 5) then send(0, 3) queue "2:5,0:3".
        bombs.append(bombs.length() > 0 ? "," : "").append(target).append(':').append(count);
    }

    /**
     * Sends this player's bar, whether it has finished and the bombs it sends; takes back every
     * bar, the finishing order and the bombs aimed at this player.
     */
    private void battle() {
        int me = board.currentIndex;
        boolean done = false;
        // This player counts as done when its index is among finishedIndexes[0..finishedCount].
        for (int i = 0; i <= board.finishedCount; i++) done |= board.finishedIndexes[i] == me;
        String sent;
        // Swapped under the lock so a send from the key thread lands either in this exchange or
        // wholly in the next.
        synchronized (this) {
            sent = bombs.toString();
            bombs = new StringBuffer();
        }
        String[] reply;
        try {
            reply = get(midlet.getAppProperty("Game-Server") + "?r=23&id=" + encode(midlet.lobby.userId) + "&room="
                    + encode(midlet.lobby.roomName) + "&bar=" + board.scores[me] + "&done=" + (done ? 1 : 0) + "&send=" + sent);
        } catch (IOException e) {
            failCount++;
            return;
        }
        // Reply lines: "1" for success, then every bar, then the finishing order, then the bombs
        // aimed here as "owner:count" pairs.
        if (!reply[0].equals("1")) return;
        String[] bars = split(reply[1]);
        for (int i = 0; i < bars.length; i++) {
            // This player's own bar is left as it is, since this client is the source of that
            // value.
            if (i != me) board.scores[i] = Integer.parseInt(bars[i]);
        }
        String[] order = split(reply[2]);
        // finishedCount is the last used index, -1 for none; with finishedCount 0 and order "3,1",
        // 2 exceeds 1, so both entries are copied and finishedCount becomes 1.
        if (order.length > board.finishedCount + 1) {
            for (int i = 0; i < order.length; i++) {
                board.finishedIndexes[i] = Integer.parseInt(order[i]);
                board.rankNames[i] = board.names[board.finishedIndexes[i]];
            }
            board.finishedCount = order.length - 1;
        }
        // 只剩一人时对战结束, 剩下的玩家排第一
        if (!board.finished && board.finishedCount >= board.entryCount - 2) {
            for (int i = 0; i < board.entryCount; i++) {
                boolean out = false;
                for (int k = 0; k <= board.finishedCount; k++) out |= board.finishedIndexes[k] == i;
                if (!out) {
                    board.rankNames[board.entryCount - 1] = board.names[i];
                    board.finishedIndexes[board.entryCount - 1] = i;
                }
            }
            board.finished = true;
        }
        String[] attacks = split(reply[3]);
        for (int i = 0; i < attacks.length; i++) {
            int colon = attacks[i].indexOf(':');
            // Each attack is pushed at ++pendingIndex with imageIndex 0, keeping the sender as
            // owner and the timer-tile count.
            board.pendingEntries[++board.pendingIndex] = new Effect(Integer.parseInt(attacks[i].substring(0, colon)), 0,
                    Integer.parseInt(attacks[i].substring(colon + 1)));
        }
    }

    /** The comma-separated entries of text; none for an empty text. */
    private static String[] split(String text) {
        // Empty entries between commas are kept, but a trailing comma adds none: "1,,2" gives "1",
        // "", "2" and "1,2," gives "1", "2".
        Vector parts = new Vector();
        for (int start = 0; start < text.length(); ) {
            int comma = text.indexOf(',', start);
            if (comma < 0) comma = text.length();
            parts.addElement(text.substring(start, comma));
            start = comma + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Record 1 of "MDB_RSTORE_MULTI" is the user id, record 2 the encoded name. */
    private static void saveProfile(String userId, String name) {
        try {
            // The first save adds records 1 and 2; later saves overwrite them. The id uses the
            // platform's default encoding, the name UTF-8.
            RecordStore store = RecordStore.openRecordStore("MDB_RSTORE_MULTI", true);
            byte[] id = userId.getBytes();
            byte[] encoded = Util.toBytes(name);
            if (store.getNumRecords() == 0) {
                store.addRecord(id, 0, id.length);
                store.addRecord(encoded, 0, encoded.length);
            } else {
                store.setRecord(1, id, 0, id.length);
                store.setRecord(2, encoded, 0, encoded.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Percent-encodes the UTF-8 bytes of text for a query. */
    static String encode(String text) {
        if (text == null) return "";
        byte[] data = Util.toBytes(text);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            // Letters, digits and -_. pass unchanged; every other byte becomes %XX, so a space
            // becomes "%20" and "é" (UTF-8 C3 A9) becomes "%C3%A9".
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    static byte[] fetch(String url) throws IOException {
        // The third argument asks for timeouts, which surface as the InterruptedIOException that
        // serve reports as "timeout".
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ, true);
        try {
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // Reads 512-byte chunks until read returns 0 or -1; the finally closes the connection
            // even when reading throws.
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            return body.toByteArray();
        } finally {
            connection.close();
        }
    }

    /** Fetches url and returns the reply split into its lines. */
    static String[] get(String url) throws IOException {
        byte[] data = fetch(url);
        Vector lines = new Vector();
        int start = 0;
        // The pass runs one step past the end so the final line is kept; "1\nabc\n" gives "1",
        // "abc" and an empty last line, and any '\r' stays in the text.
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                lines.addElement(Util.toText(data, start, i - start));
                start = i + 1;
            }
        }
        String[] reply = new String[lines.size()];
        lines.copyInto(reply);
        return reply;
    }
}
