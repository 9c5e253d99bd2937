/**
 * Told of the progress of Board.loadTables. The library's caller hands one in; loadTables adds
 * its steps to the value it reads back.
 */
public interface ProgressListener {

    int getProgress();

    void setProgress(int progress);
}
