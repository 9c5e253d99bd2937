/**
 * Move generation and the legality filter behind Board's legal-move calls. They work on the board
 * most recently built, which the Board constructor hands to init.
 */
public class PositionInit {

    static Board board;

    static void init(Board newBoard) {
        board = newBoard;
    }

    /**
     * Writes every pseudo-legal move of the side to move into moves, in Board's move layout, and
     * returns how many.
     */
    static int generateMoves(int[] moves) {
        int side = board.sideToMove;
        long own = side == 0 ? board.whitePieces : board.blackPieces;
        long enemy = side == 0 ? board.blackPieces : board.whitePieces;
        int n = 0;

        for (long pieces = own; pieces != 0; pieces &= pieces - 1) {
            int origin = Board.lowestSetBit(pieces);
            long targets;
            switch (board.squares[origin] & 7) {
                case 1:
                    n = pawnMoves(moves, n, origin, enemy);
                    continue;
                case 2: targets = board.knightAttacksFrom(origin); break;
                case 3: targets = board.bishopAttacks(origin); break;
                case 4: targets = board.rookAttacks(origin); break;
                case 5: targets = board.queenAttacks(origin); break;
                default: targets = board.kingAttacksFrom(origin);
            }
            for (targets &= ~own; targets != 0; targets &= targets - 1) {
                n = addMove(moves, n, origin, Board.lowestSetBit(targets), 0);
            }
        }

        if (side == 0) {
            n = castle(moves, n, 1, Board.whiteKingsideGap, 4, 5, 6);
            n = castle(moves, n, 2, Board.whiteQueensideGap, 4, 3, 2);
        } else {
            n = castle(moves, n, 4, Board.blackKingsideGap, 60, 61, 62);
            n = castle(moves, n, 8, Board.blackQueensideGap, 60, 59, 58);
        }
        return n;
    }

    static int pawnMoves(int[] moves, int n, int origin, long enemy) {
        int side = board.sideToMove;
        int step = side == 0 ? 8 : -8;
        int target = origin + step;

        if (board.squares[target] == 0) {
            n = addPawnMove(moves, n, origin, target);
            if (origin >> 3 == (side == 0 ? 1 : 6) && board.squares[target + step] == 0) {
                n = addMove(moves, n, origin, target + step, 0);
            }
        }
        long captures = side == 0 ? board.diagonalHighMaskAt(origin) : board.diagonalLowMaskAt(origin);
        for (long targets = captures & enemy; targets != 0; targets &= targets - 1) {
            n = addPawnMove(moves, n, origin, Board.lowestSetBit(targets));
        }

        // The en passant square is where the capturing pawn lands; the captured piece is the
        // opponent's pawn, as packMove gives it.
        int enPassant = board.enPassantSquares[board.enPassantIndex];
        if (enPassant != 0 && (captures & Board.squareBit[enPassant]) != 0) {
            moves[n++] = board.squares[origin] << 25 | (side == 0 ? 33 : 17) << 16 | origin << 6 | enPassant;
        }
        return n;
    }

    /** A pawn reaching the last rank gives one move for each piece it may become. */
    static int addPawnMove(int[] moves, int n, int origin, int target) {
        if (target >> 3 != 0 && target >> 3 != 7) return addMove(moves, n, origin, target, 0);
        for (int type = 5; type >= 2; type--) {
            n = addMove(moves, n, origin, target, type << 12);
        }
        return n;
    }

    static int addMove(int[] moves, int n, int origin, int target, int type) {
        moves[n] = board.squares[origin] << 25 | board.squares[target] << 16 | type | origin << 6 | target;
        return n + 1;
    }

    /**
     * The king's two-square move, while the castling right is held, the squares between king and
     * rook are empty, and neither the king's square nor the one it crosses is attacked.
     */
    static int castle(int[] moves, int n, int right, long gap, int origin, int crossed, int target) {
        if ((board.getCastlingRights() & right) == 0 || (board.occupied & gap) != 0) return n;
        boolean attacked = board.sideToMove == 0
                ? board.isAttackedByBlack(origin) || board.isAttackedByBlack(crossed)
                : board.isAttackedByWhite(origin) || board.isAttackedByWhite(crossed);
        return attacked ? n : addMove(moves, n, origin, target, 0);
    }

    /**
     * Keeps at the front of moves, in their order, the moves after which the mover's king is not
     * attacked, and returns how many. Each move is tried on the board's squares and taken back.
     */
    static int filterLegalMoves(int[] moves, int length) {
        byte[] squares = board.squares;
        int side = board.sideToMove;
        int kept = 0;

        for (int i = 0; i < length; i++) {
            int move = moves[i];
            int origin = move >> 6 & 63, target = move & 63, type = move >> 12 & 7;
            byte piece = squares[origin], captured = squares[target];
            boolean enPassant = (piece & 7) == 1 && captured == 0 && (origin & 7) != (target & 7);
            boolean castling = (piece & 7) == 6 && Math.abs(target - origin) == 2;
            // The pawn taken en passant stands beside the origin; the castling rook jumps from its
            // corner to the square the king crosses.
            int takenPawn = (origin & 0x38) | (target & 7);
            int rookOrigin = target > origin ? target + 1 : target - 2, rookTarget = (origin + target) / 2;

            squares[origin] = 0;
            squares[target] = type != 0 ? (byte) (piece & 0x30 | type) : piece;
            if (enPassant) squares[takenPawn] = 0;
            if (castling) {
                squares[rookTarget] = squares[rookOrigin];
                squares[rookOrigin] = 0;
            }
            board.updateBitboards();
            boolean legal = !board.isKingAttacked(side);

            if (castling) {
                squares[rookOrigin] = squares[rookTarget];
                squares[rookTarget] = 0;
            }
            if (enPassant) squares[takenPawn] = (byte) (move >> 16 & 63);
            squares[origin] = piece;
            squares[target] = captured;
            board.updateBitboards();

            if (legal) moves[kept++] = move;
        }
        return kept;
    }
}
