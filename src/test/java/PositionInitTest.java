/**
 * Tests of Board's legal-move jobs, which run through PositionInit: packMove, countMoves and
 * getGameStatus, and the rules they rest on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks PositionInit's move generation and legality filter through Board's move calls. Each test
 * builds a position with BoardTest.position, sets fields such as enPassantSquares, castlingStack
 * or halfMoveClock by hand, and reads packMove, countMoves or getGameStatus; packMove gives the
 * packed move for a legal origin, target and promotion type, and 0 otherwise.
 */
public class PositionInitTest {

    @BeforeClass
    public static void loadTables() {
        // Loads the tables only if BoardTest has not loaded them already.
        BoardTest.loadTables();
    }

    static Board position(String pieces, int side) {
        return BoardTest.position(pieces, side);
    }

    @Test
    public void startPositionMoves() {
        Board board = new Board();
        assertEquals(20, board.countMoves());
        // White pawn 17 << 25 is 570425344, plus no capture, plus 12 << 6 = 768, plus target 28,
        // gives 570426140.
        assertEquals(570426140, board.packMove(12, 28, 0));
        assertEquals(0, board.packMove(12, 36, 0));
        // A pawn steps twice only over an empty square.
        board.squares[28] = 34;
        // Setting squares alone is not enough; the bitboards must be rebuilt from them before move
        // generation reads them.
        board.updateBitboards();
        assertEquals(0, board.packMove(12, 28, 0));
    }

    @Test
    public void enPassantOnlyOnTheRecordedSquare() {
        Board board = position("Ke1 ke8 Pe5 pd5 pf5", 0);
        board.enPassantSquares[0] = 43;
        assertEquals(17 << 25 | 33 << 16 | 36 << 6 | 43, board.packMove(36, 43, 0));
        assertEquals(0, board.packMove(36, 45, 0));
        // packMove only tries moves on the board and puts them back, so the captured black pawn on
        // d5 is still there.
        assertEquals(33, board.squares[35]);
        board.enPassantSquares[0] = 0;
        assertEquals(0, board.packMove(36, 43, 0));
        // Black takes en passant too, and a pawn taken that way may not uncover check.
        board = position("Ke1 ka4 Pb4 pc4 Rh4", 1);
        board.enPassantSquares[0] = 17;
        // Taking c4 for b3 clears both pawns from the fourth rank, so the rook on h4 would check
        // the king on a4.
        assertEquals(0, board.packMove(26, 17, 0));
        board.squares[31] = 0;
        board.updateBitboards();
        assertEquals(33 << 25 | 17 << 16 | 26 << 6 | 17, board.packMove(26, 17, 0));
    }

    @Test
    public void castlingRefusedWhileTheCrossedSquareIsAttacked() {
        Board board = position("Ke1 Rh1 Ra1 ke8 rf8", 0);
        board.castlingStack[0] = 3;
        assertEquals(0, board.packMove(4, 6, 0));
        assertNotEquals(0, board.packMove(4, 2, 0));
        board = position("Ke1 Rh1 ke8 ra8", 0);
        board.castlingStack[0] = 1;
        assertNotEquals(0, board.packMove(4, 6, 0));
        // After the legality trial the rook is back on h1 and f1 is empty again.
        assertEquals(20, board.squares[7]);
        assertEquals(0, board.squares[5]);
        board.castlingStack[0] = 2;
        assertEquals(0, board.packMove(4, 6, 0));
        // In check, no castling; the king may not land on an attacked square either.
        board = position("Ke1 Rh1 ke8 re7", 0);
        board.castlingStack[0] = 1;
        assertEquals(0, board.packMove(4, 6, 0));
        board = position("Ke1 Rh1 ke8 rg8", 0);
        board.castlingStack[0] = 1;
        // castle checks only e1 and f1, so the landing square g1 is refused by filterLegalMoves.
        assertEquals(0, board.packMove(4, 6, 0));
        board = position("ke8 rh8 Ke1 Rf1", 1);
        board.castlingStack[0] = 4;
        assertEquals(0, board.packMove(60, 62, 0));
    }

    @Test
    public void promotionNeedsItsType() {
        Board board = position("Ke1 kh8 Pa7", 0);
        assertNotEquals(0, board.packMove(48, 56, 5 << 12));
        assertNotEquals(0, board.packMove(48, 56, 2 << 12));
        // On the last rank addPawnMove makes only typed moves, so a plain move does not match.
        assertEquals(0, board.packMove(48, 56, 0));
        // Four promotions and five king moves.
        assertEquals(9, board.countMoves());
    }

    @Test
    public void pinnedPieceMayOnlyMoveAlongThePin() {
        Board board = position("Ke1 Re2 Nd2 ke8 qe7 ba5", 0);
        assertNotEquals(0, board.packMove(12, 36, 0));
        assertEquals(0, board.packMove(12, 13, 0));
        // The knight on d2 stands on the a5 to e1 diagonal, between the bishop and the king.
        assertEquals(0, board.packMove(11, 17, 0));
        assertNotEquals(0, board.packMove(4, 5, 0));
    }

    @Test
    public void gameStatus() {
        assertEquals(0, new Board().getGameStatus());
        assertEquals(2, position("Kg1 Pf2 Pg2 Ph2 ra1 kg8", 0).getGameStatus());
        assertEquals(1, position("kg8 pf7 pg7 ph7 Ra8 Kg1", 1).getGameStatus());
        // Black has no move and is not in check.
        assertEquals(3, position("ka8 Qb6 Kc1", 1).getGameStatus());
        assertEquals(6, position("Ke1 ke8", 0).getGameStatus());
        Board board = new Board();
        board.halfMoveClock[0] = 100;
        assertEquals(5, board.getGameStatus());
    }

    @Test
    public void repetition() {
        Board board = new Board();
        board.positionCount = 4;
        board.halfMoveClock[0] = 4;
        board.positionKeys[0] = board.positionKeys[2] = board.positionKeys[4] = 7;
        assertEquals(4, board.getGameStatus());
        board.positionKeys[0] = 8;
        assertEquals(0, board.getGameStatus());
        // Keys 2 and 4 still match, so one repetition counts here though the status stays 0.
        assertTrue(board.isRepeatedPosition());
        board.positionKeys[2] = 9;
        assertFalse(board.isRepeatedPosition());
    }
}
