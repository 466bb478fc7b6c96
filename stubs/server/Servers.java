// Starts the stand-in servers of this project on this machine: the game server on port 8080 and
// the licence server on 8081 (or the ports given as arguments).
package server;

import java.io.IOException;

public final class Servers {
    public static void main(String[] args) throws IOException {
        GameServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        LicenceServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("stand-in servers started");
    }
}
