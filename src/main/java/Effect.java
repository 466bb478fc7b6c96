// ============================================================
// Effect - 多人模式的一次炸弹: owner 发出者, imageIndex 炸弹图 (1-6), count 定时牌数
// ============================================================
final class Effect {
    public int owner, imageIndex, count;

    public Effect(int owner, int imageIndex, int count) {
        this.owner = owner;
        this.imageIndex = imageIndex;
        this.count = count;
    }
}
