import javax.microedition.lcdui.Image;

// ============================================================
// NetClient - 与游戏服务器通信的线程
// ============================================================
final class NetClient {
    public int request = 0;
    public boolean active = false;
    public String[] response = null;
    public int failCount = 0;
    public Image bannerImage = null;
}
