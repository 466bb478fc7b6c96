// ============================================================
// SelectionState - 多人对战的记分板
// ============================================================
final class SelectionState {
    public String[] names = new String[6];
    public int[] scores = new int[6];
    public int[] startScores = new int[6];
    public int entryCount = 0;
    public int currentIndex = 0;
    public int highlightIndex = -1;
    public int cursor = 0;
    public int prevCursor = -1;
    public Effect[] effects = new Effect[5];
    /**
     * Counts here hold the last used index, not a size: -1 means empty, so loops run to <= count.
     */
    public int effectCount = -1;
    /**
     * -2 matches no count, so the bombs are drawn again after a full redraw.
     */
    public int drawnEffects = -2;
    public Effect[] pendingEntries = new Effect[32];
    public int pendingIndex = -1;
    public String[] rankNames = new String[6];
    public int[] finishedIndexes = new int[6];
    /**
     * finished is set once all but one player have a finishing place.
     */
    public int finishedCount = -1;
    public boolean finished = false;
}
