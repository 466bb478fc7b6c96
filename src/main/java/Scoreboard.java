// ============================================================
// Scoreboard - 一张麻将牌
// kind 0-3: 四种花色 (sprites 0-8, 9-17, 18-26, 27-37), 4: 彩色炸弹 (sprite 38),
// 5-8: 定时牌 (image 0-5 计数), scoring: 多人模式的炸弹牌 (image 41-46)
// state 0: 下落, 1: 落定, 2-3: 消除中, 4: 已消除
// ============================================================
final class Scoreboard {
    public int x, y, state, kind, image;
    public boolean scoring;

    /** Deals a new random tile at this place. */
    public final void deal(int x, int y) {
        this.x = x;
        this.y = y;
        state = 0;
        scoring = false;
        if (Util.random(0, 20) == 0) {
            kind = 4;
            image = 38;
        } else {
            kind = Util.random(0, 4);
            image = firstImage(kind) + Util.random(0, kind == 3 ? 11 : 9);
        }
    }

    /** Puts the tile of other (the preview) at this place. */
    public final void setFrom(Scoreboard other, int x, int y) {
        copyFaceFrom(other);
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Scoreboard other) {
        copyFaceFrom(other);
        x = other.x;
        y = other.y;
        state = other.state;
    }

    /** Takes the face of other; this tile keeps its place. */
    public final void copyFaceFrom(Scoreboard other) {
        kind = other.kind;
        image = other.image;
        scoring = other.scoring;
    }

    /** A timer tile of a random suit, its count at 0. */
    public final void setObstacle(int x, int y) {
        this.x = x;
        this.y = y;
        state = 0;
        scoring = false;
        kind = 5 + Util.random(0, 4);
        image = 0;
    }

    /** A scoring tile of a random suit; extra (4-9 tiles cleared) picks bomb image 41-46. */
    public final void setPiece(int x, int y, int extra) {
        this.x = x;
        this.y = y;
        state = 0;
        scoring = true;
        kind = Util.random(0, 4);
        image = 37 + extra;
    }

    /** A timer tile whose count has run out becomes a plain tile of its suit. */
    public final void explode() {
        kind -= 5;
        image = firstImage(kind) + Util.random(0, 9);
    }

    private static int firstImage(int kind) {
        return kind * 9;
    }
}
