// ============================================================
// Feedback - 游戏中的提示是否显示
// ============================================================
final class Feedback {
    /**
     * Only setVisible changes it here; it starts false, so hints begin hidden.
     */
    public static boolean enabled = false;

    public static void setVisible(boolean visible) {
        enabled = visible;
    }
}
