/**
 * The one clock that Board.checkTimeLimit reads the search time from.
 */
public class SearchTimer {

    private static final SearchTimer instance = new SearchTimer();

    public static SearchTimer getInstance() {
        return instance;
    }

    /** The time now in milliseconds. */
    public long currentTime() {
        return System.currentTimeMillis();
    }
}
