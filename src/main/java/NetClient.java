import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

// ============================================================
// NetClient - 与游戏服务器通信的线程
// A reply is UTF-8 text, one entry per line.
// ============================================================
final class NetClient {
    public int request = 0;
    public boolean active = false;
    public String[] response = null;
    public int failCount = 0;
    public Image bannerImage = null;

    /** Fetches url and returns the reply split into its lines. */
    static String[] get(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ, true);
        try {
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            byte[] data = body.toByteArray();
            Vector lines = new Vector();
            int start = 0;
            for (int i = 0; i <= data.length; i++) {
                if (i == data.length || data[i] == '\n') {
                    lines.addElement(Util.toText(data, start, i - start));
                    start = i + 1;
                }
            }
            String[] reply = new String[lines.size()];
            lines.copyInto(reply);
            return reply;
        } finally {
            connection.close();
        }
    }
}
