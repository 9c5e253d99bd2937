/**
 * Sets a board's evaluationScore to the material of its position.
 */
public class EvaluationInit {

    /**
     * The sum of Board.pieceValues for white's pieces less the sum for black's, so 0 in the start
     * position. Call it again after setting up another position.
     */
    static void init(Board board) {
        int score = 0;
        for (int sq = 0; sq < 64; sq++) {
            byte piece = board.squares[sq];
            score += Board.sideOfPiece(piece) == 0 ? Board.pieceValues[piece] : -Board.pieceValues[piece];
        }
        board.evaluationScore = score;
    }
}
