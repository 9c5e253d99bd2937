/**
 * A caller of the board library: loads the attack tables, builds a board and asks it a few
 * questions. Run after the build with: java -cp target/classes example/BoardExample.java
 */
import java.io.DataInputStream;

public class BoardExample {

    public static void main(String[] args) {
        Board.loadTables(new DataInputStream(Board.class.getResourceAsStream("/tables.bin")), new ProgressListener() {
            int progress;

            public int getProgress() {
                return progress;
            }

            public void setProgress(int value) {
                progress = value;
                System.out.println("progress " + value);
            }
        });

        Board board = new Board();
        System.out.println("packMove(12, 28, 0), e2-e4: " + board.packMove(12, 28, 0));
        System.out.println("packMove(12, 36, 0), e2-e5: " + board.packMove(12, 36, 0));
        System.out.println("countMoves: " + board.countMoves());
        System.out.println("getGameStatus: " + board.getGameStatus());
    }
}
