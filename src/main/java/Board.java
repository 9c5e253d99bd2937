/*
 * Holds a chess position as a 64-byte square array plus bitboards per piece kind, an occupancy
 * set, and transposed and rotated copies of it, and answers attack and game-state queries from
 * shared static lookup tables. loadTables must run once before any Board is built: it reads eight
 * index tables from a stream and computes the masks, rays and sliding-attack tables that
 * updateBitboards and the attack methods index into. On each board the squares array is the source
 * of truth; updateBitboards rebuilds every bitboard from it, and isAttackedByWhite and
 * isAttackedByBlack combine table lookups to test for check. Move validation and game status call
 * PositionInit's generator and legality filter and compare packed move integers.
 */
import java.io.DataInputStream;

public class Board {

    // Precomputed bit masks
    public static long[] squareBit = new long[64];
    public static long[] fileMask = new long[64];
    public static long[] rankMask = new long[64];
    public static long[] knightAttacks = new long[64];
    /**
     * diagonalLowMask holds the up to two squares one rank below sq on a diagonal (sq-9, sq-7).
     * isAttackedByWhite uses it to find white pawns that attack sq, and diagonalHighMask (sq+7,
     * sq+9) does the same for black pawns.
     */
    public static long[] diagonalLowMask = new long[64];
    public static long[] diagonalHighMask = new long[64];
    public static long[] kingAttacks = new long[64];
    /**
     * rayNorth holds every square on sq's file with a higher rank, not sq itself; the other seven
     * rays follow the same rule, with west meaning a lower file.
     */
    public static long[] rayNorth = new long[64];
    public static long[] raySouth = new long[64];
    public static long[] rayWest = new long[64];
    public static long[] rayEast = new long[64];
    public static long[] raySouthWest = new long[64];
    public static long[] raySouthEast = new long[64];
    public static long[] rayNorthWest = new long[64];
    public static long[] rayNorthEast = new long[64];
    /**
     * The kingside masks cover squares 5 and 6 (white) and 61 and 62 (black), between the king's
     * start square and the rook corner; the queenside masks cover 1-3 and 57-59.
     */
    public static long whiteKingsideGap;
    public static long blackKingsideGap;
    public static long whiteQueensideGap;
    public static long blackQueensideGap;

    /**
     * Indexed [file][inner occupancy]: the second index is the six middle bits of the rank's
     * occupancy, because a ray ends on an edge square whether or not it is filled. Values are
     * attack sets on rank 0, shifted into place by rankAttacks.
     */
    public static long[][] rankAttackTable = new long[8][64];
    /**
     * Indexed [rank][inner occupancy of the file], holding the attacks of a piece on file 0 at
     * that rank; fileAttacks shifts the result by the file number.
     */
    public static long[][] fileAttackTable = new long[8][64];
    /**
     * Rows are chosen by diagonalIndex or antiDiagonalIndex and columns by six bits of the rotated
     * occupancy; several squares' attacks are OR'd into one entry, as noted where the table is
     * filled.
     */
    public static long[][] diagonalAttackTable = new long[8][64];
    public static long[][] antiDiagonalAttackTable = new long[8][64];
    public static long[] unusedMask = new long[64];
    /**
     * These byte tables come from the stream read by loadTables and stay null until it runs; the
     * code only uses them as shifts, lengths, row numbers and rotated square positions.
     */
    public static byte[] diagonalLength;
    public static byte[] antiDiagonalLength;
    public static byte[] diagonalShift;
    public static byte[] antiDiagonalShift;
    public static byte[] diagonalIndex;
    public static byte[] antiDiagonalIndex;
    /**
     * Maps rank*8+file to file*8+rank, so occupiedTransposed lays each file out along a rank.
     */
    public static byte[] transposeMap = new byte[64];
    public static byte[] rotatedIndexB;
    public static byte[] rotatedIndexA;
    public static byte[] flipVerticalMap = new byte[64];
    public static byte[] flipHorizontalMap = new byte[64];
    /**
     * Index of the lowest set bit of a byte, or 8 for zero; lowestSetBit uses it one rank at a
     * time.
     */
    public static byte[] lowestBitIndexTable = new byte[256];

    /**
     * Indexed directly by piece code, so 39 entries reach the black king code 38; codes not set in
     * loadTables keep 0.
     */
    public static final int []pieceValues = new int[39];

    // Piece codes: 0x10 | type for white, 0x20 | type for black
    // (1 pawn, 2 knight, 3 bishop, 4 rook, 5 queen, 6 king), 0 for an empty square.
   byte [] squares;
    /**
     * Set only by updateBitboards; kings have no bitboard of their own and are found through these
     * squares.
     */
    int whiteKingSquare;
    int blackKingSquare;
    long whitePieces;
    long blackPieces;
    long whitePawns;
    long blackPawns;
    long whiteKnights;
    long blackKnights;
    long whiteBishops;
    long blackBishops;
    long whiteRooks;
    long blackRooks;
    long whiteQueens;
    long blackQueens;
    /**
     * occupied holds every piece; the transposed and rotated copies hold the same pieces moved by
     * transposeMap, rotatedIndexA and rotatedIndexB, so the six bits one lookup needs sit together
     * after a single shift.
     */
    long occupied;
    long occupiedTransposed;
    long occupiedRotatedA;
    long occupiedRotatedB;

    public static final int maxMoves = 12 *ConstantsTable.movesPerPly;

    /**
     * History stacks, each with its own index: positionKeys by positionCount, castlingStack by
     * plyIndex, halfMoveClock by halfMoveIndex and enPassantSquares by enPassantIndex. The current
     * value sits at that index.
     */
    int[] positionKeys;
    byte [] castlingStack;
    byte [] halfMoveClock;
    byte [] enPassantSquares;
    int plyIndex;
    int positionCount;
    int halfMoveIndex;
    int enPassantIndex;
    int sideToMove;

    boolean []checkFlags = new boolean[12];

    int []legalMoveCounts = new int[12];
    int []pseudoMoveCounts =  new int[12];
    int [][]moveRanges = new int[12][2];
    long searchStartTime;
    int [][]killerMoves = new int[12][12];
    int []moveIndices = new int[12];
    int []moveList = new int[100];
    /**
     * Scratch buffer that every containsMove call overwrites.
     */
    int []legalMoves = new int[1024];
    short []moveScores = new short [12];
    MoveBuffer[]moveGenerators = new MoveBuffer[13];

    int []moveStack = new int[100];
    int [] moveTargets = new int[100];
    int stackDepth;
    int scratchIndex;
    int ply;
    int [] hashKeys = new int[256];
    int rootPly;
    int evaluationScore;


    /**
     * resetBoard runs first, so the three init calls receive a board that already holds the
     * starting position and its bitboards. resetBoard in turn needs loadTables to have filled
     * squareBit, transposeMap and the rotated index tables, because updateBitboards indexes them.
     */
    public Board() {
        squares = new byte[64];
        positionKeys = new int[256];
        castlingStack = new byte[256];
        halfMoveClock = new byte[256];
        enPassantSquares = new byte[256];


        resetBoard();
        PositionInit.init(this);
        ConstantsTable.init(this);
        EvaluationInit.init(this);

    }

    /**
     * After this call any method that touches these arrays, resetBoard included, throws
     * NullPointerException, so the board cannot be used again.
     */
    public void releaseArrays(){
        squares = null;
        positionKeys = null;
        castlingStack = null;
        halfMoveClock = null;
        enPassantSquares = null;
        checkFlags = null;
        legalMoveCounts = null;
        pseudoMoveCounts = null;
        moveRanges  = null;
        killerMoves  = null;
        moveIndices  = null;
        moveList = null;
        legalMoves = null;
        moveScores = null;
        moveGenerators = null;
        moveStack = null;
        moveTargets = null;
        hashKeys = null;
    }
    
    /**
     * Writes the standard starting position, with white on squares 0-15, black on 48-63, queens on
     * 3 and 59 and kings on 4 and 60. It then zeroes every stack index and rebuilds the bitboards.
     */
    public void resetBoard () {
        for (int i = 0; i < 8; ++i) {
            squares[8+i] = 17;
            squares[48+i] = 33;
        }
        for (int i = 16; i < 48; ++i) squares[i] = 0;
        squares[0] = squares[7] = 20;
        squares[1] = squares[6] = 18;
        squares[2] = squares[5] = 19;
        squares[3] = 21;
        squares[4] = 22;
        squares[56] = squares[63] = 36;
        squares[57] = squares[62] = 34;
        squares[58] = squares[61] = 35;
        squares[60] = 38;
        squares[59] = 37;

        plyIndex = 0;
        halfMoveIndex = 0;
        enPassantIndex = 0;
        positionCount = 0;
        sideToMove = 0;
        rootPly = 0;
        evaluationScore = 0;

        // 15 is the castling value in slot 0; getCastlingRights returns it until plyIndex moves
        // on.
        castlingStack[plyIndex] = 15;

        // Must follow the square writes, because bitboards are derived only from squares.
        updateBitboards();

        enPassantSquares[enPassantIndex] = 0;
        halfMoveClock[halfMoveIndex] = 0;
    }


    /**
     * Black codes have bit 0x20 set and give 1, any other non-zero code gives 0, and an empty
     * square gives 9999, so a caller testing for 0 or 1 treats empty as neither side.
     */
    public static int sideOfPiece(byte piece)
    {
        if (piece == 0) return 9999;
        return (piece & 0x20) != 0 ? 1 : 0;
    }

    /**
     * Reads eight 64-byte tables in fixed order, then computes every other static table; the
     * listener gets twelve steps of 5, 60 in all when nothing throws. A Throwable during
     * computation is printed, and tables not yet reached keep their earlier contents.
     */
    public static void loadTables( DataInputStream dis, ProgressListener progress )
    {
        // The read order is the stream format, so swapping two reads would load one table's bytes
        // into another. A short stream leaves zeros through readBytes instead of failing.
        rotatedIndexA = readBytes(dis, 64);
        rotatedIndexB = readBytes(dis, 64);
        diagonalShift = readBytes(dis, 64);
        antiDiagonalShift = readBytes(dis, 64);
        diagonalLength = readBytes(dis, 64);
        antiDiagonalLength =  readBytes(dis, 64);
        diagonalIndex = readBytes(dis, 64);
        antiDiagonalIndex = readBytes(dis, 64);
        final int step = 5;
        progress.setProgress( progress.getProgress() + step );

        try {
            for (int sq = 0; sq < 64; sq++) {
                squareBit[sq] = 1L << sq;
            }

            for (int sq = 0; sq < 64; sq++) {
                fileMask[sq] = 0;
                rankMask[sq] = 0;

                for (int i = 0; i < 8; i++) {
                    // fileMask adds square file + 8*i for each rank i, and rankMask adds rank*8 +
                    // i for each file i. For sq 10 (file 2, rank 1), fileMask covers squares 2,
                    // 10, ..., 58 and rankMask covers 8 to 15.
                    fileMask[sq] |= squareBit[(sq & 7) + (i << 3)];
                    rankMask[sq] |= squareBit[(sq >> 3 << 3) + i];
                }
            }

            progress.setProgress( progress.getProgress() + step );

            int[] offsets = {-17, -15, -6, -10, 10, 6, 17, 15};
            for (int sq = 0; sq < 64; sq++) {
                long attacks = 0;

                for (int i = 0; i < 8; i++) {
                    int target = sq + offsets[i];

                    if (target < 0 || target > 63) continue;

                    // A real knight jump moves two squares on one axis and one on the other, so
                    // its Chebyshev distance is 2, while a jump that wraps across an edge lands
                    // far off in files. From sq 0, offset +6 reaches 6 at file distance 6 and is
                    // rejected; +10 reaches 10 (file 2, rank 1) and is kept.
                    int distance = Math.max(Math.abs((target & 7) - (sq & 7)), Math.abs((target >> 3) - (sq >> 3)));

                    if (distance == 2) attacks |= squareBit[target];
                }
                knightAttacks[sq] = attacks;
            }
            progress.setProgress( progress.getProgress() + step );

            for (int sq = 0; sq < 64; sq++) {
                long attacks = 0;
                for (int i = 0; i < 64; i++) {
                    // Every square at Chebyshev distance exactly 1, so sq itself is excluded and
                    // edge squares get fewer neighbours.
                    if (Math.max(Math.abs((sq & 7) - (i & 7)), Math.abs((sq >> 3) - (i >> 3))) == 1)
                        attacks |= squareBit[i];
                }
                kingAttacks[sq] = attacks;
            }
            progress.setProgress( progress.getProgress() + step );

            for (int sq = 0; sq < 64; sq++) {
                diagonalLowMask[sq] = 0;
                diagonalHighMask[sq] = 0;

                // The file tests stop sq-9 and sq+7 from wrapping from file 0 to file 7 of the
                // next rank, and the second block does the same for file 7.
                if ((sq & 7) != 0) {
                    if (sq >> 3 > 0) {
                        diagonalLowMask[sq] |= squareBit[sq - 9];
                    }
                    if (sq >> 3 < 7) {
                        diagonalHighMask[sq] |= squareBit[sq + 7];
                    }
                }
                if ((sq & 7) != 7) {
                    if (sq >> 3 > 0) {
                        diagonalLowMask[sq] |= squareBit[sq - 7];
                    }
                    if (sq >> 3 < 7) {
                        diagonalHighMask[sq] |= squareBit[sq + 9];
                    }
                }
            }
            progress.setProgress( progress.getProgress() + step );


            // For each file position sq 0-7 and each 8-bit rank occupancy i, the loops walk east
            // and then west from sq, including the first blocker and stopping there.
            int[] blockerRow = new int[8];

            for (int sq = 0; sq < 8; sq++) {
                for (int i = 0; i < 256; i++) {
                    int occ = i;

                    for (int j = 0; j < 8; j++) {
                        blockerRow[j] = occ & 1;
                        occ >>= 1;
                    }
                    long attacks = 0;

                    for (int j = sq + 1;
                         j <= 63 && (j >> 3 == sq >> 3);
                         j++) {
                        attacks |= squareBit[j];
                        if (blockerRow[j & 7] != 0) {
                            break;
                        }
                    }

                    for (int j = sq - 1;
                         j >= 0 && (j >> 3 == sq >> 3);
                         j--) {
                        attacks |= squareBit[j];
                        if (blockerRow[j & 7] != 0) {
                            break;
                        }
                    }
                    // Only values of i with bit 7 clear are stored, and i >> 1 also drops bit 0.
                    // Neither edge bit changes a result, since each walk ends on the edge anyway.
                    // Example: sq 3 and i 34 (blockers on files 1 and 5) give files 1, 2, 4 and 5,
                    // value 54, at index 17.
                    if ((i & 128) == 0) {
                        rankAttackTable[sq][i >> 1] = attacks;
                    }
                }
            }
            progress.setProgress( progress.getProgress() + step );


            int[] blockerFile = new int[8];

            // Same walk as for ranks, but along file 0 (sq 0, 8, ..., 56) with blockers indexed by
            // rank, so row sq >> 3 of fileAttackTable is the rank of the piece.
            for (int sq = 0; sq < 64; sq += 8) {
                for (int i = 0; i < 256; i++) {
                    int occ = i;
                    for (int j = 0; j < 8; j++) {
                        blockerFile[j] = occ & 1;
                        occ >>= 1;
                    }
                    long attacks = 0;
                    for (int j = sq + 8;
                         j <= 63 && ((j & 7) == (sq & 7));
                         j += 8) {
                        attacks |= squareBit[j];
                        if (blockerFile[j >> 3] != 0) break;
                    }
                    for (int j = sq - 8;
                         j >= 0 && ((j & 7) == (sq & 7));
                         j -= 8) {
                        attacks |= squareBit[j];
                        if (blockerFile[j >> 3] != 0) break;
                    }
                    if ((i & 128) == 0) {
                        fileAttackTable[sq >> 3][i >> 1] = attacks;
                    }
                }
            }
            progress.setProgress( progress.getProgress() + step );


            int[] blockerDiag = new int[8];
            for (int sq = 0; sq < 64; sq++) {
                for (int i = 0; i < 256; i++) {
                    int occ = i;

                    // Spreads the first diagonalLength[sq] bits of i over the positions along sq's
                    // diagonal.
                    for (int j = 0; j < diagonalLength[sq]; j++) {
                        blockerDiag[j] = occ & 1;
                        occ >>= 1;
                    }
                    long attacks = 0;
                    int indexOnLine = 0;
                    // indexOnLine counts the southwest steps to the board edge, which is sq's
                    // position along its diagonal counted from the lower-left end. Sq 18 (file 2,
                    // rank 2) has 9 and 0 below it, so it gets 2.
                    for (int j = sq - 9;
                         j >= 0
                                 && ((j & 7) !=  7);
                         j -= 9) indexOnLine++;
                    int stepsDown = 0;
                    for (int j = sq - 9;
                         j >= 0 && ((j & 7) != 7);
                         j -= 9) {
                        stepsDown++;
                        attacks |= squareBit[j];
                        // indexOnLine - stepsDown is square j's position on the line, so j's
                        // blocker bit is tested after j has been added.
                        if (blockerDiag [indexOnLine - stepsDown] != 0) {
                            break;
                        }
                    }
                    int stepsUp = 0;
                    // The (j & 7) != 0 test ends the northeast walk when sq + 9 would wrap from
                    // file 7 to file 0.
                    for (int j = sq + 9;
                         j <= 63 && ((j & 7) != 0);
                         j += 9) {
                        stepsUp++;
                        attacks |= squareBit[j];
                        if (blockerDiag [indexOnLine+ stepsUp] != 0) {
                            break;
                        }
                    }
                    if ((i & 128) == 0) {
                        // A row is shared by squares of one file, each on its own diagonal, so
                        // it holds their attacks side by side. diagonalAttacks keeps only the
                        // square's own rays by masking with raySouthWest | rayNorthEast.
                        diagonalAttackTable[diagonalIndex[sq]][i >> 1] |= attacks;
                    }
                }
            }
            progress.setProgress( progress.getProgress() + step );
            for (int j = 0; j < 8; j++) {
                blockerDiag[j] = 0;
            }
            // Same build in the other diagonal direction: the walks use sq-7 (one rank down, one
            // file right) and sq+7 (one rank up, one file left), with positions counted from the
            // lower-right end.
            for (int sq = 0; sq < 64; sq++) {
                for (int i = 0; i < 256; i++) {
                    int occ = i;

                    for (int j = 0; j < antiDiagonalLength[sq]; j++) {
                        blockerDiag[j] = occ & 1;
                        occ >>= 1;
                    }
                    long attacks = 0;
                    int indexOnLine = 0;
                    // For sq 21 (file 5, rank 2), squares 14 and 7 lie below and 0 fails the file
                    // test, so indexOnLine is 2.
                    for (int j = sq - 7; j >= 0 && ((j & 7) != 0); j -= 7) indexOnLine++;
                    int stepsDown = 0;
                    for (int j = sq - 7; j >= 0 && ((j & 7) != 0); j -= 7) {
                        stepsDown++;
                        attacks |= squareBit[j];
                        if (blockerDiag [indexOnLine - stepsDown] != 0) break;
                    }
                    int stepsUp = 0;
                    for (int j = sq + 7; j <= 63 && ((j & 7) != 7); j += 7) {
                        stepsUp++;
                        attacks |= squareBit[j];
                        if (blockerDiag [indexOnLine + stepsUp] != 0) break;
                    }
                    if ((i & 128) == 0) {
                        antiDiagonalAttackTable[antiDiagonalIndex[sq]][i >> 1] |= attacks;
                    }
                }
            }
            progress.setProgress( progress.getProgress() + step );


            // A square shares a rank when the high three bits match, with lower files going west
            // and higher ones east; sq itself never enters a ray.
            for (int sq = 0; sq < 64; sq++) {
                rayNorth[sq] = rayEast[sq] = raySouth[sq] = rayWest[sq] = 0;

                for (int i = 0; i < 64; ++i) {
                    if (sq >> 3 == i >> 3) {
                        if ((i & 7) < (sq & 7)) {
                            rayWest[sq] |= squareBit[i];
                        }
                        if ((i & 7) > (sq & 7)) {
                            rayEast[sq] |= squareBit[i];
                        }
                    }
                    if ((sq & 7) == (i & 7)) {
                        if (i >> 3 < (sq >> 3)) {
                            raySouth[sq] |= squareBit[i];
                        }
                        if (i >> 3 > (sq >> 3)) {
                            rayNorth[sq] |= squareBit[i];
                        }
                    }
                }
            }

            for (int sq = 0; sq < 64; sq++) {
                raySouthWest[sq] = raySouthEast[sq] = rayNorthEast[sq] = rayNorthWest[sq] = 0;

                for (int i = 0; i < 64; i++) {
                    // Equal rank and file distances put i on one of sq's diagonals, and the signs
                    // of the two differences pick the ray. i == sq has both differences 0 and
                    // fails every strict test.
                    if (Math.abs((sq >> 3) - (i >> 3)) == Math.abs((sq & 7) - (i & 7))) {
                        if ((i & 7) < (sq & 7) && (i >> 3) < (sq >> 3)) {
                            raySouthWest[sq] |= squareBit[i];
                        }
                        if ((i & 7) < (sq & 7) && i >> 3 > sq >> 3) {
                            rayNorthWest[sq] |= squareBit[i];
                        }
                        if ((i & 7) > (sq & 7) && (i >> 3) < (sq >> 3)) {
                            raySouthEast[sq] |= squareBit[i];
                        }
                        if ((i & 7) > (sq & 7) && i >> 3 > sq >> 3) {
                            rayNorthEast[sq] |= squareBit[i];
                        }
                    }
                }
            }

            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    // flipVerticalMap mirrors ranks (square 0 to 56), and flipHorizontalMap
                    // mirrors files (0 to 7).
                    flipVerticalMap[i * 8 + j] = (byte)((7 - i) * 8 + j);
                    flipHorizontalMap[i * 8 + j] = (byte)(i * 8 + 7 - j);
                    transposeMap[i * 8 + j] = (byte)(j * 8 + i);
                }
            }

            for (int i = 0; i < 256; i++) {
                int j = 0;

                while (j < 8 && (i & squareBit[j]) == 0) ++j;
                lowestBitIndexTable[i] = (byte)j;
            }
            progress.setProgress( progress.getProgress() + step );

            progress.setProgress( progress.getProgress() + step );

            whiteKingsideGap = squareBit[5] | squareBit[6];
            blackKingsideGap = squareBit[61] | squareBit[62];
            whiteQueensideGap = squareBit[1] | squareBit[2] | squareBit[3];
            blackQueensideGap = squareBit[57] | squareBit[58] | squareBit[59];

            pieceValues[0] = 0;

            pieceValues[17] = 100;
            pieceValues[20] = 500;
            pieceValues[18] = 300;
            pieceValues[19] = 300;
            pieceValues[21] = 1000;
            pieceValues[22] = 10000;

            pieceValues[33] = 100;
            pieceValues[36] = 500;
            pieceValues[34] = 300;
            pieceValues[35] = 300;
            pieceValues[37] = 1000;
            pieceValues[38] = 10000;
        }
        catch( Throwable e ) {
            // The failure is only printed; loadTables still returns and adds its last progress
            // step.
            System.out.println( e.getClass().getName() + " : " + e.getMessage() );
        }
        progress.setProgress( progress.getProgress() + step );
    }


    /**
     * Reads until len bytes are filled. On an exception the bytes read so far are kept and the
     * rest stay 0.
     */
    public static byte[] readBytes( DataInputStream dis, int len )
    {
        byte[] bytes = new byte[len];
        try {
            dis.readFully(bytes, 0, len);
        }catch(Exception e){}
        return bytes;
    }

    /**
     * Reads len big-endian ints. If the stream fails early, the ints read so far are kept and the
     * rest stay 0; both return paths give the same array.
     */
    public static int[] readInts( DataInputStream dis, int len )
    {
        int[] ints = new int[len];
        try {
            for( int i=0; i < len; i++ ) {
                ints[i] = dis.readInt();
            }
            return ints;
        }catch(Exception e){}
        return ints;
    }


    /**
     * Rebuilds every bitboard from squares from scratch, so code that writes squares directly must
     * call it before any attack query. A non-zero code outside the twelve cases still counts as
     * occupied but joins no colour set.
     */
    void updateBitboards() {
        whitePieces = blackPieces = occupied = occupiedTransposed = occupiedRotatedA = occupiedRotatedB = 0;
        whitePawns = whiteKnights = whiteBishops = whiteRooks = whiteQueens = 0;
        blackPawns = blackKnights = blackBishops = blackRooks= blackQueens = 0;

        for (int sq = 0; sq <= 63; ++sq) {
            if (squares[sq] != 0) {
                occupied |= (squareBit[sq]);
                occupiedTransposed |= (squareBit[transposeMap[sq]]);
                // rotatedIndexA and rotatedIndexB give each square's place in the rotated sets,
                // which diagonalAttacks and antiDiagonalAttacks read back through diagonalShift
                // and antiDiagonalShift.
                occupiedRotatedA |= (squareBit[rotatedIndexA[sq]]);
                occupiedRotatedB |= (squareBit[rotatedIndexB[sq]]);

                switch (squares[sq]) {
                    case 17:
                        whitePieces |= squareBit[sq];
                        whitePawns |= (squareBit[sq]);
                        break;

                    case 18:
                        whitePieces |= squareBit[sq];
                        whiteKnights |= (squareBit[sq]);
                        break;

                    case 19:
                        whitePieces |= squareBit[sq];
                        whiteBishops |= (squareBit[sq]);
                        break;

                    case 20:
                        whitePieces |= squareBit[sq];
                        whiteRooks |= (squareBit[sq]);
                        break;

                    case 21:
                        whitePieces |= squareBit[sq];
                        whiteQueens |= (squareBit[sq]);
                        break;

                    case 22:
                        whitePieces |= squareBit[sq];
                        // The king sets no piece bitboard, only its square; if no king code is on
                        // the board, the previous square stays.
                        whiteKingSquare = sq;
                        break;

                    case 33:
                        blackPieces |= squareBit[sq];
                        blackPawns |= (squareBit[sq]);
                        break;

                    case 34:
                        blackPieces |= squareBit[sq];
                        blackKnights |= (squareBit[sq]);
                        break;

                    case 35:
                        blackPieces |= squareBit[sq];
                        blackBishops |= (squareBit[sq]);
                        break;

                    case 36:
                        blackPieces |= squareBit[sq];
                        blackRooks |= (squareBit[sq]);
                        break;

                    case 37:
                        blackPieces |= squareBit[sq];
                        blackQueens |= (squareBit[sq]);
                        break;

                    case 38:
                        blackPieces |= squareBit[sq];
                        blackKingSquare = sq;
                        break;
                }
            }
        }
    }

    public boolean isSideInCheck() {
        return isKingAttacked(sideToMove);
    }

    public boolean isKingAttacked(int color) {
        return color == 0 ? isAttackedByBlack(whiteKingSquare) : isAttackedByWhite(blackKingSquare);
    }

    /**
     * Checks the king of the side not to move, which after a move followed by flipSide is the side
     * that just moved.
     */
    public boolean isOpponentSafe() {
        return !isKingAttacked(sideToMove ^ 1);
    }

    public boolean isSquareEmpty(int sq) {
        return squares[sq] == 0;
    }

    boolean isAttackedByBlack(int sq) {
        // Tests each kind of black attacker from sq outward. The king is found by a distance of at
        // most 1 and knights by the symmetric knight table. Pawns are found on the diagonal
        // squares above sq, since black pawns capture toward lower ranks. Sliders are found by
        // casting rook and bishop rays from sq over the current occupancy, and the first hit ends
        // the test.
        return ((Math.abs(((blackKingSquare >> 3) - (sq >> 3))) <= 1 && (Math.abs((blackKingSquare & 7) - (sq & 7)) <= 1)) ||
                (blackKnights & (knightAttacksFrom(sq))) != 0 ||
                (blackPawns & (diagonalHighMask[sq])) != 0 ||
                ((blackRooks | blackQueens) & (rankAttacks(sq))) != 0 ||
                ((blackRooks | blackQueens) & (fileAttacks(sq))) != 0 ||
                ((blackBishops | blackQueens) & (diagonalAttacks(sq))) != 0 ||
                ((blackBishops | blackQueens) & (antiDiagonalAttacks(sq))) != 0);
    }

    boolean isAttackedByWhite(int sq) {
        // Mirror of isAttackedByBlack, except that white pawns attack sq from the diagonal squares
        // below it.
        return ((Math.abs(((whiteKingSquare >> 3) - (sq >> 3))) <= 1 && (Math.abs((whiteKingSquare & 7) - (sq & 7)) <= 1)) ||
                (whiteKnights & (knightAttacksFrom(sq))) != 0 ||
                (whitePawns & (diagonalLowMask[sq])) != 0 ||
                ((whiteRooks | whiteQueens) & (rankAttacks(sq))) != 0 ||
                ((whiteRooks | whiteQueens) & (fileAttacks(sq))) != 0 ||
                ((whiteBishops | whiteQueens) & (diagonalAttacks(sq))) != 0 ||
                ((whiteBishops | whiteQueens) & (antiDiagonalAttacks(sq))) != 0);
    }

    long rankAttacks(int square) {
        // square & 0xF8 is rank*8, and one more shift puts files 1-6 of that rank in the low six
        // bits. For square 19 (rank 2, file 3), bits 17-22 form the index, and the row for file 3
        // is shifted left by 16.
        int index = (int)((occupied >> ((square & 0xF8) + 1)) & 63);
        return (rankAttackTable[square & 7][index] << (square >> 3 << 3));
    }

    long fileAttacks(int square) {
        // square << 3 & 63 is file*8, the rank that holds this file in occupiedTransposed. The
        // file-0 result for the square's rank is read and then shifted by the file. For square 19,
        // bits 25-30 form the index, row 2 is read and the result is shifted by 3.
        int index = (int)((occupiedTransposed >> ((square << 3 & 63) + 1)) & 63);
        return fileAttackTable[square >> 3][index] << (square & 7);
    }

    long diagonalAttacks(int square) {
        int  index = (int)((occupiedRotatedA >> diagonalShift[square]) & 63);
        // A table row is shared by several squares, so masking with the rays through this square
        // keeps only its own attacks.
        long rays = raySouthWest[square] | rayNorthEast[square];
        return diagonalAttackTable[diagonalIndex[square]][index] & rays;
    }

    long antiDiagonalAttacks(int square) {
        int  index = (int)((occupiedRotatedB >> antiDiagonalShift[square]) & 63);
        // As for diagonalAttacks, the two anti-diagonal rays through the square remove the attacks
        // that other squares left in the shared row.
        long rays = raySouthEast[square] | rayNorthWest[square];
        return antiDiagonalAttackTable[antiDiagonalIndex[square]][index] & rays;
    }

    public long rookAttacks(int square) {
        return fileAttacks(square) | rankAttacks(square);
    }

    public long bishopAttacks(int square) {
        return antiDiagonalAttacks(square) | diagonalAttacks(square);
    }

    public long knightAttacksFrom(int square) {
        return knightAttacks[square];
    }

    public long diagonalLowMaskAt(int square) {
        return diagonalLowMask[square];
    }

    public long diagonalHighMaskAt(int square) {
        return diagonalHighMask[square];
    }

    public long kingAttacksFrom(int square) {
        return kingAttacks[square];
    }

    public long queenAttacks(int square) {
        return rookAttacks(square) | bishopAttacks(square);
    }

    public void flipSide() {
        sideToMove ^= 1;
    }

    public int getCastlingRights() {
        return castlingStack[plyIndex];
    }

    // Move layout: piece << 25 | captured piece << 16 | type | origin << 6 | target
    public int packMove(int origin, int target, int type) {
        byte piece = squares[origin];

        byte capturedPiece = squares[target];

        // An en passant target square is empty, so for a pawn moving one file sideways onto it,
        // the captured piece is set to the opposing pawn: side 0 captures code 33.
        if ((enPassantSquares[enPassantIndex] != 0) &&
                (enPassantSquares[enPassantIndex] == target) &&
                (piece == 17
                        || piece == 33) && Math.abs((origin & 7) - (target & 7)) == 1) {

            capturedPiece = (sideToMove == 0 ? (byte) 33 :
                    (byte) 17);
        }

        int move = (piece << 25) | (capturedPiece << 16) | type | origin << 6 | target;
        // Returns 0 unless the packed value equals a generated legal move, so the caller must pass
        // the same type bits the generator produces.
        return (!containsMove(move)) ? 0 : move;
    }

    public boolean containsMove(int move) {
        // Generates and filters the moves for the current position into the shared legalMoves
        // buffer on every call, then scans them linearly; the buffer's old contents are lost.
        int legalMovesLength = PositionInit.generateMoves(legalMoves);

        int moveLength = PositionInit.filterLegalMoves(legalMoves, legalMovesLength);
        for (int i = 0; i < moveLength; i++) {
            if (move == (legalMoves[i])) return true;
        }
        return false;
    }

    /**
     * Checks run in a fixed order, so a repeated or 50-move position reports 4 or 5 even when the
     * side to move has no moves. Results are 4 for threefold repetition, 5 for halfMoveClock at
     * 100 or more, 6 for exactly two occupied squares, 3 for no moves without check, and 0
     * otherwise.
     */
    public int getGameStatus() {
        if (isThreefoldRepetition()) return 4;
        if (halfMoveClock[halfMoveIndex] >= 100) return 5;
        if (countBits(occupied) == 2) return 6;
        if (countMoves() == 0) {
            if (isSideInCheck()) {
                // With no legal moves while in check, side 0 to move gives 2 and side 1 gives 1.
                return (sideToMove == 0) ? 2 : 1;
            }
            else return 3;
        }
        return 0;
    }

    public int countMoves()
    {
        // Uses its own new array rather than legalMoves, so it leaves containsMove's buffer alone.
        int []moves = new int[ConstantsTable.movesPerPly];
        int movesLength =PositionInit.generateMoves(moves);
        return PositionInit.filterLegalMoves(moves, movesLength);
    }

    /**
     * Compares the current key with the keys two, four, and so on positions back, where the same
     * side is to move, for as many pairs as halfMoveClock allows. A clock of 100 or more returns
     * true at once. Clock 7 gives rep 3, which checks positionCount-2, -4 and -6.
     */
    boolean isRepeatedPosition() {
        int rep = halfMoveClock[halfMoveIndex] /2;
        if (rep >= 50) return true;
        for (int i = positionCount-2; rep -- > 0; i-=2) {
            if (positionKeys[positionCount] == positionKeys[i]) return true;
        }
        return false;
    }

    boolean isThreefoldRepetition() {
        int rep = halfMoveClock[halfMoveIndex] / 2, count = 0;
        // Same walk as isRepeatedPosition, but it counts matches and also stops at index 0; two
        // earlier matches plus the current position make three occurrences.
        for (int i = positionCount-2; rep -- > 0 && i >= 0; i-=2) {
            if (positionKeys[positionCount] == positionKeys[i]) count++;
        }
        return  count >= 2;
    }

    void checkTimeLimit() {
        // Only raises the shared ConstantsTable.timeUp flag; nothing here stops a search.
        if (SearchTimer.getInstance().currentTime() - searchStartTime >= ConstantsTable.timeLimit) {
            ConstantsTable.timeUp = true;
        }
    }

    void doNothing( ){}

    public static int countBits(long bb) {
        int count = 0;
        // Each pass clears the lowest set bit, so the loop runs once per set bit; for binary 1011
        // it runs 3 times.
        for( ; bb != 0; bb &= (bb - 1) ) ++count;
        return count;
    }

    public static int lowestSetBit(long bb) {
        // rankMask[i] for i = 0, 8, ..., 56 is a whole rank, so the loop finds the first non-empty
        // rank and looks up its byte. For bb = 1L << 20, the rank at 16 matches, byte 16 gives 4,
        // and the result is 20; an empty bb gives 64.
        for (int i = 0; i < 64; i += 8) {
            if ((bb & (rankMask[i])) != 0)  return  lowestBitIndexTable[(int)((bb>>i)&0xFF)]+i;

        }
        return 64;
    }

    public static int highestSetBit(long bb) {
        // Scans bit by bit from 63 down; a return of 64 means bb was empty.
        for (int i = 63; i >= 0; i--) {
            if ((bb & squareBit[i]) != 0) {
                return i;
            }
        }
        return 64;
    }
}
