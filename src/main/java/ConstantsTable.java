/**
 * Search constants and the search state shared with Board.
 */
public class ConstantsTable {

    // Board keeps a list of this many moves a ply.
    public static final int movesPerPly = 100;

    // The search time in milliseconds; a caller may change it.
    public static int timeLimit = 5000;

    // Set by Board.checkTimeLimit once timeLimit has passed since the search started.
    public static boolean timeUp;

    /** Readies the search state for a new board. */
    static void init(Board board) {
        timeUp = false;
    }
}
