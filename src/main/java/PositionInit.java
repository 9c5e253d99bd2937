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
        Board b = board;
        int side = b.sideToMove;
        long own = side == 0 ? b.whitePieces : b.blackPieces;
        long enemy = side == 0 ? b.blackPieces : b.whitePieces;
        int n = 0;

        for (long pieces = own; pieces != 0; pieces &= pieces - 1) {
            int origin = Board.lowestSetBit(pieces);
            long targets;
            switch (b.squares[origin] & 7) {
                case 1:
                    n = pawnMoves(moves, n, origin, enemy);
                    continue;
                case 2: targets = b.knightAttacksFrom(origin); break;
                case 3: targets = b.bishopAttacks(origin); break;
                case 4: targets = b.rookAttacks(origin); break;
                case 5: targets = b.queenAttacks(origin); break;
                default: targets = b.kingAttacksFrom(origin);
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
        Board b = board;
        int side = b.sideToMove;
        int step = side == 0 ? 8 : -8;
        int target = origin + step;

        if (b.squares[target] == 0) {
            n = addPawnMove(moves, n, origin, target);
            if (origin >> 3 == (side == 0 ? 1 : 6) && b.squares[target + step] == 0) {
                n = addMove(moves, n, origin, target + step, 0);
            }
        }
        long captures = side == 0 ? b.diagonalHighMaskAt(origin) : b.diagonalLowMaskAt(origin);
        for (long targets = captures & enemy; targets != 0; targets &= targets - 1) {
            n = addPawnMove(moves, n, origin, Board.lowestSetBit(targets));
        }

        // The en passant square is where the capturing pawn lands; the captured piece is the
        // opponent's pawn, as packMove gives it.
        int enPassant = b.enPassantSquares[b.enPassantIndex];
        if (enPassant != 0 && (captures & Board.squareBit[enPassant]) != 0) {
            moves[n++] = b.squares[origin] << 25 | (side == 0 ? 33 : 17) << 16 | origin << 6 | enPassant;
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
        Board b = board;
        if ((b.getCastlingRights() & right) == 0 || (b.occupied & gap) != 0) return n;
        boolean attacked = b.sideToMove == 0
                ? b.isAttackedByBlack(origin) || b.isAttackedByBlack(crossed)
                : b.isAttackedByWhite(origin) || b.isAttackedByWhite(crossed);
        return attacked ? n : addMove(moves, n, origin, target, 0);
    }

    /**
     * Keeps at the front of moves, in their order, the moves after which the mover's king is not
     * attacked, and returns how many. Each move is tried on the board's squares and taken back.
     */
    static int filterLegalMoves(int[] moves, int length) {
        Board b = board;
        byte[] squares = b.squares;
        int side = b.sideToMove;
        int kept = 0;

        for (int i = 0; i < length; i++) {
            int move = moves[i];
            int origin = move >> 6 & 63, target = move & 63, type = move >> 12 & 7;
            byte piece = squares[origin], captured = squares[target];
            boolean enPassant = (piece & 7) == 1 && captured == 0 && (origin & 7) != (target & 7);
            boolean castling = (piece & 7) == 6 && Math.abs(target - origin) == 2;
            // The pawn taken en passant stands beside the origin; the castling rook jumps from its
            // corner to the square the king crosses.
            int passedPawn = (origin & 0x38) | (target & 7);
            int rookOrigin = target > origin ? target + 1 : target - 2, rookTarget = (origin + target) / 2;

            squares[origin] = 0;
            squares[target] = type != 0 ? (byte) (piece & 0x30 | type) : piece;
            if (enPassant) squares[passedPawn] = 0;
            if (castling) {
                squares[rookTarget] = squares[rookOrigin];
                squares[rookOrigin] = 0;
            }
            b.updateBitboards();
            boolean legal = !b.isKingAttacked(side);

            if (castling) {
                squares[rookOrigin] = squares[rookTarget];
                squares[rookTarget] = 0;
            }
            if (enPassant) squares[passedPawn] = (byte) (move >> 16 & 63);
            squares[origin] = piece;
            squares[target] = captured;
            b.updateBitboards();

            if (legal) moves[kept++] = move;
        }
        return kept;
    }
}
