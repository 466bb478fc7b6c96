// Stand-in for the game server: a plain HTTP server in memory on this machine. It keeps the
// players, rooms, battles, scores and tournament registrations it is sent and answers from them;
// the tournaments and the notice are plain data here. GET /?r=CODE&... answers UTF-8 text, one
// entry per line; GET /banner.png is the notice's banner.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {
    static final long WEEK = 7L * 24 * 3600 * 1000;

    static final class Room {
        final String name;
        boolean started;
        final List<String> players = new ArrayList<String>();   // user ids
        final List<Integer> bars = new ArrayList<Integer>();
        final List<Integer> finishOrder = new ArrayList<Integer>();
        final List<List<String>> inboxes = new ArrayList<List<String>>();

        Room(String name) {
            this.name = name;
        }
    }

    static final class Score {
        final String name;
        final int value;
        final long time;

        Score(String name, int value, long time) {
            this.name = name;
            this.value = value;
            this.time = time;
        }
    }

    private final Map<String, String> players = new HashMap<String, String>();      // id -> name
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final List<Score> scores = new ArrayList<Score>();
    private final Map<String, String> registrations = new HashMap<String, String>(); // email -> id
    private int nextId = 1;

    public static HttpServer start(int port) throws IOException {
        final GameServer game = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String reply;
            synchronized (game) {
                reply = game.answer(query);
            }
            LicenceServer.reply(exchange, reply);
        });
        http.createContext("/banner.png", GameServer::banner);
        http.start();
        return http;
    }

    private static void banner(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(160, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 160; x++) image.setRGB(x, y, 0x3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.sendResponseHeaders(200, png.size());
        OutputStream out = exchange.getResponseBody();
        png.writeTo(out);
        out.close();
    }

    String answer(Map<String, String> q) {
        String id = value(q, "id");
        Room room = rooms.get(value(q, "room"));
        switch (Integer.parseInt(value(q, "r"))) {
            case 2: // log in
                String name = value(q, "name");
                if (name.length() == 0) return "0";
                if (!players.containsKey(id)) id = "u" + nextId++;
                players.put(id, name);
                return "1\n" + id;
            case 4: // create a room, or join it where it is there already; an ended battle gives up its name
                if (room == null || ended(room)) {
                    room = new Room(value(q, "room"));
                    rooms.put(room.name, room);
                }
                // fall through
            case 7: // join a room; a member asking again gets its state
                if (room == null || ended(room)) return "3";
                if (!room.players.contains(id)) {
                    if (room.started || room.players.size() == 6) return "2";
                    room.players.add(id);
                }
                return roomState(room);
            case 26: // start the game of the room
                if (room == null || !room.players.contains(id)) return "3";
                if (!room.started && room.players.size() > 1) {
                    room.started = true;
                    for (int i = 0; i < room.players.size(); i++) {
                        room.bars.add(Integer.valueOf(40));
                        room.inboxes.add(new ArrayList<String>());
                    }
                }
                return roomState(room);
            case 24: // leave the room, back to the lobby
                if (room != null && !room.started) {
                    room.players.remove(id);
                    if (room.players.isEmpty()) rooms.remove(room.name);
                } else if (room != null && room.players.contains(id)) {
                    finish(room, room.players.indexOf(id)); // leaving a battle is being out of it
                }
                return "1";
            case 6: // list the rooms that are not ended battles, 20 a block
                StringBuilder list = new StringBuilder();
                int index = 0;
                for (Room each : rooms.values()) {
                    if (ended(each)) continue;
                    int block = index++ / 20;
                    if (block == Integer.parseInt(value(q, "page"))) list.append('\n').append(each.players.size()).append('\n').append(each.name);
                }
                return index + list.toString();
            case 9: // rankings: my total, my week, top 5, top 5 of the week
                int row = Integer.parseInt(value(q, "row"));
                return ranking(row % 2 == 1, row >= 2, players.get(id));
            case 11: // tournaments
                return tournament(Integer.parseInt(value(q, "type")), value(q, "tid"), value(q, "email"), id);
            case 23: // in game
                return battle(room, id, q);
            case 25: // notice: text, banner, link
                return "新春麻将大赛开始报名了！\n/banner.png\nhttp://wap.portal.example/notice";
            case 29: // back from the notice
                return "1";
            case 30: // a best score sent from the game: its rank among the scores held, and the ranking page
                int sent = Integer.parseInt(value(q, "score"));
                scores.add(new Score(value(q, "name"), sent, System.currentTimeMillis()));
                int rank = 1;
                for (Score each : scores) if (each.value > sent) rank++;
                return "1\n" + rank + "\nhttp://www.ranking.example/";
            default:
                return "0";
        }
    }

    private static String value(Map<String, String> q, String key) {
        String value = q.get(key);
        return value == null ? "" : value;
    }

    /** Type ("0" waiting, "1" begun), room name, status (0: can start, with two players or more), player count, then six names. */
    private String roomState(Room room) {
        StringBuilder state = new StringBuilder(room.started ? "1" : "0");
        state.append('\n').append(room.name).append('\n').append(room.started || room.players.size() < 2 ? 1 : 0).append('\n').append(room.players.size());
        for (int i = 0; i < 6; i++) state.append('\n').append(i < room.players.size() ? players.get(room.players.get(i)) : "");
        return state.toString();
    }

    /** Five rows of rank, name and score; the player's own row alone for the first two. */
    private String ranking(boolean week, boolean top, String me) {
        final Map<String, Integer> totals = new HashMap<String, Integer>();
        for (String name : players.values()) totals.put(name, Integer.valueOf(0));
        long since = System.currentTimeMillis() - WEEK;
        for (Score score : scores)
            if (!week || score.time >= since) totals.put(score.name, Integer.valueOf(totals.getOrDefault(score.name, 0) + score.value));
        List<String> names = new ArrayList<String>(totals.keySet());
        names.sort((a, b) -> totals.get(b) - totals.get(a));
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            String name = top ? (i < names.size() ? names.get(i) : null) : (i == 0 ? me : null);
            boolean known = name != null && totals.containsKey(name);
            rows.add(known ? String.valueOf(names.indexOf(name) + 1) : "");
            rows.add(known ? name : "");
            rows.add(known ? String.valueOf(totals.get(name)) : "");
        }
        return String.join("\n", rows);
    }

    private String tournament(int type, String tid, String email, String id) {
        switch (type) {
            case 0:
                return "冬季麻将赛\n单人模式最高分\n2026-12-01\n2026-12-31";
            case 1:
                return "t1\n新春麻将赛\nt2\n元宵麻将赛";
            case 2:
                return tid.equals("t1") ? "新春麻将赛\n时间模式最高分\n2027-01-20\n2027-02-10"
                        : "元宵麻将赛\n多人对战胜场\n2027-02-12\n2027-02-28";
            default: // 3 register, 4 update
                String holder = registrations.get(email);
                if (holder != null && !holder.equals(id)) return "ie";
                registrations.values().remove(id);
                registrations.put(email, id);
                return "1";
        }
    }

    /** A battle has ended once one player at most is left in it. */
    private static boolean ended(Room room) {
        return room.started && room.finishOrder.size() >= room.players.size() - 1;
    }

    /** A player is out; each player outlasted is worth 10 points, and the last one left gets its points too, once. */
    private void finish(Room room, int me) {
        if (ended(room) || room.finishOrder.contains(Integer.valueOf(me))) return;
        scores.add(new Score(players.get(room.players.get(me)), room.finishOrder.size() * 10, System.currentTimeMillis()));
        room.finishOrder.add(Integer.valueOf(me));
        if (ended(room)) {
            for (int i = 0; i < room.players.size(); i++)
                if (!room.finishOrder.contains(Integer.valueOf(i)))
                    scores.add(new Score(players.get(room.players.get(i)), room.finishOrder.size() * 10, System.currentTimeMillis()));
        }
    }

    /**
     * Takes this player's bar, whether it has finished and the bombs it sends ("target:count,...");
     * answers "1", every bar, the finishing order and the bombs aimed at it ("owner:count,...").
     */
    private String battle(Room room, String id, Map<String, String> q) {
        if (room == null || !room.started || !room.players.contains(id)) return "3";
        int me = room.players.indexOf(id);
        room.bars.set(me, Integer.valueOf(value(q, "bar")));
        for (String bomb : value(q, "send").split(",")) {
            if (bomb.length() == 0) continue;
            int colon = bomb.indexOf(':');
            room.inboxes.get(Integer.parseInt(bomb.substring(0, colon))).add(me + ":" + bomb.substring(colon + 1));
        }
        if (value(q, "done").equals("1")) finish(room, me);
        StringBuilder reply = new StringBuilder("1\n");
        for (int i = 0; i < room.bars.size(); i++) reply.append(i > 0 ? "," : "").append(room.bars.get(i));
        reply.append('\n');
        for (int i = 0; i < room.finishOrder.size(); i++) reply.append(i > 0 ? "," : "").append(room.finishOrder.get(i));
        reply.append('\n').append(String.join(",", room.inboxes.get(me)));
        room.inboxes.get(me).clear();
        return reply.toString();
    }
}
