/**
 * Tests of the jobs Board holds itself: loading the tables, attacks, check, the search time
 * check, material, and the bit and stream helpers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

public class BoardTest {

    static int loadedProgress = -1;

    /** Loads tables.bin once for all tests, through a listener as a caller would. */
    @BeforeClass
    public static void loadTables() {
        if (loadedProgress >= 0) return;
        ProgressListener listener = new ProgressListener() {
            int progress;
            public int getProgress() { return progress; }
            public void setProgress(int value) { progress = value; }
        };
        Board.loadTables(new DataInputStream(Board.class.getResourceAsStream("/tables.bin")), listener);
        loadedProgress = listener.getProgress();
    }

    /** A board holding only the given pieces, such as "Ke1 ke8", with no castling rights. */
    static Board position(String pieces, int side) {
        Board board = new Board();
        Arrays.fill(board.squares, (byte) 0);
        for (String p : pieces.split(" ")) {
            char c = p.charAt(0);
            int color = Character.isUpperCase(c) ? 0x10 : 0x20;
            board.squares[(p.charAt(2) - '1') * 8 + p.charAt(1) - 'a'] = (byte) (color | "PNBRQK".indexOf(Character.toUpperCase(c)) + 1);
        }
        board.sideToMove = side;
        board.castlingStack[0] = 0;
        board.updateBitboards();
        return board;
    }

    static long bits(int... squares) {
        long bb = 0;
        for (int sq : squares) bb |= 1L << sq;
        return bb;
    }

    @Test
    public void loadingTablesGivesProgressAndAttacks() {
        assertEquals(60, loadedProgress);
        // Rook on d4 with blockers on d6, b4 and f4.
        Board board = position("Rd4 Pd6 Pb4 Pf4 Ka1 kh8", 0);
        assertEquals(bits(35, 43, 19, 11, 3, 26, 25, 28, 29), board.rookAttacks(27));
        // Bishop on c3 with a blocker on e5 (diagonal) and b4 (anti-diagonal): f6 stays out.
        board = position("Bc3 Pe5 Pb4 Kh1 kh8", 0);
        assertEquals(bits(9, 0, 27, 36, 11, 4, 25), board.bishopAttacks(18));
    }

    @Test
    public void checkIsSeenAndBlocked() {
        Board board = position("Ke1 ke8 Re4", 1);
        assertTrue(board.isSideInCheck());
        assertTrue(board.isKingAttacked(1));
        board = position("Ke1 ke8 Bb5", 1);
        assertTrue(board.isKingAttacked(1));
        board = position("Ke1 ke8 Re4 ne6", 1);
        assertFalse(board.isSideInCheck());
        board = position("Ke1 ke8 Bb5 pd7", 1);
        assertFalse(board.isKingAttacked(1));
    }

    @Test
    public void checkTimeLimitSetsTimeUpOncePassed() {
        Board board = new Board();
        ConstantsTable.timeLimit = 1000;
        board.searchStartTime = SearchTimer.getInstance().currentTime();
        board.checkTimeLimit();
        assertFalse(ConstantsTable.timeUp);
        board.searchStartTime -= 2000;
        board.checkTimeLimit();
        assertTrue(ConstantsTable.timeUp);
        new Board();
        assertFalse(ConstantsTable.timeUp);
    }

    @Test
    public void evaluationFollowsMaterial() {
        Board board = new Board();
        assertEquals(0, board.evaluationScore);
        board.squares[59] = 0;
        EvaluationInit.init(board);
        assertEquals(1000, board.evaluationScore);
        board.squares[1] = 0;
        EvaluationInit.init(board);
        assertEquals(700, board.evaluationScore);
    }

    @Test
    public void bitHelpers() {
        assertEquals(0, Board.countBits(0));
        assertEquals(3, Board.countBits(bits(0, 31, 63)));
        assertEquals(64, Board.lowestSetBit(0));
        assertEquals(64, Board.highestSetBit(0));
        assertEquals(31, Board.lowestSetBit(bits(31, 63)));
        assertEquals(63, Board.lowestSetBit(bits(63)));
        assertEquals(31, Board.highestSetBit(bits(0, 31)));
    }

    @Test
    public void shortStreamsKeepWhatWasRead() {
        byte[] data = {0, 0, 1, 2, 9, 9};
        assertArrayEquals(new byte[] {0, 0, 1, 2, 9, 9, 0, 0}, Board.readBytes(new DataInputStream(new ByteArrayInputStream(data)), 8));
        assertArrayEquals(new int[] {258, 0}, Board.readInts(new DataInputStream(new ByteArrayInputStream(data)), 2));
        // A stream whose first read returns only its first part still fills all the bytes.
        SequenceInputStream parts = new SequenceInputStream(new ByteArrayInputStream(data, 0, 3), new ByteArrayInputStream(data, 3, 3));
        assertArrayEquals(new byte[] {0, 0, 1, 2, 9, 9}, Board.readBytes(new DataInputStream(parts), 6));
    }
}
