import java.util.Random;

public class JewelBoard {
    /**
     * The horizontal position of the moving jewel sprite.
     */
    public static int pixelX;
    /**
     * The vertical position of the moving jewel sprite.
     */
    public static int pixelY;
    /**
     * The jewel that is currently moving.
     */
    public static int currentPiece;
    /**
     * The jewel that will be moving next.
     */
    public static int nextPiece;
    /**
     * The number of jewels on the board.
     */
    public static int tileCount;
    /**
     * The index into the direction tables used to move the jewel.
     */
    public static int tableIndex;
    /**
     * The cells of the board, 10 rows of 6 cells, row 0 at the top. A row whose last cell holds -1 is staggered
     * by half a cell. The other cells hold:<br/>
     * <br/>
     * &nbsp;&nbsp;Bits 0-3: jewel type (0 - empty)<br/>
     * &nbsp;&nbsp;Bit  4: marked for removal<br/>
     * &nbsp;&nbsp;Bit  6: known to be connected to the top row<br/>
     * &nbsp;&nbsp;Bits 8-13: neighbour of the same type to the NW, NE, E, SE, SW, W<br/>
     * &nbsp;&nbsp;Bits 16-21: occupied neighbour to the NW, NE, E, SE, SW, W<br/>
     */
    public static int[] board;
    /**
     * The horizontal position of the moving jewel as a fixed point value.
     */
    private static int fixedX;
    /**
     * The vertical position of the moving jewel as a fixed point value.
     */
    private static int fixedY;
    /**
     * The landing column of the moving jewel.
     */
    private static int column;
    /**
     * The landing row of the moving jewel.
     */
    private static int row;
    /**
     * A bitmask of the jewel types found while walking along the board; the next jewel is chosen from it.
     */
    private static int validMask;
    /**
     * The direction of the last neighbour search.
     */
    private static int direction;
    /**
     * Set when a jewel of type 9 becomes the current piece.
     */
    private static boolean bonusFlag;
    /**
     * The pseudo-random number generator.
     */
    private static Random random;
    /**
     * A lookup table of X axis steps (times 1000) per direction index; index 21 points straight up.
     */
    public static final int[] dxTable = { -994, -984, -970, -951, -927, -898, -866,
            -829, -788, -743, -694, -642, -587, -529, -469, -406, -342, -275, -207,
            -139, -69, 0, 69, 139, 207, 275, 342, 406, 469, 529, 587, 642, 694,
            743, 788, 829, 866, 898, 927, 951, 970, 984, 994
    };
    /**
     * A lookup table of Y axis steps (times 1000) per direction index.
     */
    public static final int[] dyTable = { -104, -173, -241, -309, -374, -438, -499,
            -559, -615, -669, -719, -766, -809, -848, -882, -913, -939, -961, -978,
            -990, -997, -1000, -997, -990, -978, -961, -939, -913, -882, -848, -809,
            -766, -719, -669, -615, -559, -499, -438, -374, -309, -241, -173, -104
    };

    /**
     * Return a random jewel type among the types found on the board.
     *
     * @param score Unused.
     * @return A jewel type from 1 to 6.
     */
    private static int pickNextPiece(int score) {
        // Collect the jewel types found on the board
        computeValidMask();
        // If only the sixth type was found, or no type from 1 to 6, use the first type instead
        if (validMask == 1 << 5 || (validMask & 0x3F) == 0) {
            validMask = 1 << 0;
        }
        // Pick random types until one contained in the mask is found
        int piece;
        // The loop ends only once validMask holds one of its lowest six bits, which the check
        // above ensures.
        do {
            // >>> 1 keeps the value non-negative, so the piece is 1 to 6; type t is bit t - 1 of
            // the mask.
            piece = (random.nextInt() >>> 1) % 6 + 1;
        } while ((validMask & 1 << piece - 1) == 0);
        return piece;
    }

    /**
     * Mark each jewel with the directions of its occupied neighbours and of its neighbours of the same type.
     */
    private static void markConnections() {
        // For each row (top down)
        for (int y = 0; y < 10; ++y) {
            // Is the row staggered?
            int staggered = 0;
            // Staggered rows use columns 0 to 4; the -1 in column 5 fails the board[index] > 0
            // test below, so it never gets links of its own.
            if (board[5 + 6 * y] == -1) {
                staggered = 1;
            }
            // For each column
            for (int x = 0; x < 6; ++x) {
                // Neighbour offsets depend on the row's stagger s: NW is -7 + s, NE -6 + s, SE +6
                // + s and SW +5 + s. For cell 6 in staggered row 1, NW is 0, NE 1, SE 13 and SW
                // 12.
                int index = x + 6 * y;
                int type = board[index] & 0x0F;
                // If the current cell contains a jewel
                if (board[index] > 0) {
                    // Its links are worked out afresh, so none is left to a cell that has since
                    // been cleared, refilled or moved below the board.
                    board[index] &= 0xFF;
                    // Cells skip neighbours beyond the board: column 0 of a plain row has no NW or
                    // SW, the last column of a plain row no NE or SE, row 0 nothing above and row
                    // 9 nothing below.
                    if (type > 0) {
                        // If the cell is on the left edge
                        if (x == 0) {
                            // Neighbour to the E
                            int adjacent = board[index + 1] & 0x0F;
                            if (adjacent > 0) {
                                // Addition binds tighter than the shift, so 1 << 10 + 8 is bit 18,
                                // the occupied-E flag, and 1 << 10 + 0 is bit 10, same-type E.
                                board[index] = board[index] | 1 << 10 + 8;
                            }
                            if (adjacent == type) {
                                board[index] = board[index] | 1 << 10 + 0;
                            }
                            // If the cell is not on the bottom row
                            if (y != 9) {
                                // Neighbour to the SE
                                int adjacent2 = board[index + 6 + staggered] & 0x0F;
                                if (adjacent2 > 0) {
                                    board[index] = board[index] | 1 << 11 + 8;
                                }
                                if (adjacent2 == type) {
                                    board[index] = board[index] | 1 << 11 + 0;
                                }
                                // If the row is staggered
                                if (staggered > 0) {
                                    // Neighbour to the SW
                                    int adjacent3 = board[index + 6] & 0x0F;
                                    if (adjacent3 > 0) {
                                        board[index] = board[index] | 1 << 12 + 8;
                                    }
                                    if (adjacent3 == type) {
                                        board[index] = board[index] | 1 << 12 + 0;
                                    }
                                }
                            }
                            // If the cell is not on the top row
                            if (y > 0) {
                                // Neighbour to the NE
                                int adjacent4 = board[index - 6 + staggered] & 0x0F;
                                if (adjacent4 > 0) {
                                    board[index] = board[index] | 1 << 9 + 8;
                                }
                                if (adjacent4 == type) {
                                    board[index] = board[index] | 1 << 9 + 0;
                                }
                                // If the row is staggered
                                if (staggered > 0) {
                                    // Neighbour to the NW
                                    int adjacent5 = board[index - 6] & 0x0F;
                                    if (adjacent5 > 0) {
                                        board[index] = board[index] | 1 << 8 + 8;
                                    }
                                    if (adjacent5 == type) {
                                        board[index] = board[index] | 1 << 8 + 0;
                                    }
                                }
                            }
                        } // If the cell is on the right edge of a staggered or of a plain row
                        else if ((staggered > 0 && x == 4) || (staggered == 0 && x == 5)) {
                            // Neighbour to the W
                            int adjacent6 = board[index - 1] & 0x0F;
                            if (adjacent6 > 0) {
                                board[index] = board[index] | 1 << 13 + 8;
                            }
                            if (adjacent6 == type) {
                                board[index] = board[index] | 1 << 13 + 0;
                            }
                            // If the cell is not on the bottom row
                            if (y != 9) {
                                // Neighbour to the SW
                                int adjacent7 = board[index + 5 + staggered] & 0x0F;
                                if (adjacent7 > 0) {
                                    board[index] = board[index] | 1 << 12 + 8;
                                }
                                if (adjacent7 == type) {
                                    board[index] = board[index] | 1 << 12 + 0;
                                }
                                // If the row is staggered
                                if (staggered > 0) {
                                    // Neighbour to the SE
                                    int adjacent8 = board[index + 6 + staggered] & 0x0F;
                                    if (adjacent8 > 0) {
                                        board[index] = board[index] | 1 << 11 + 8;
                                    }
                                    if (adjacent8 == type) {
                                        board[index] = board[index] | 1 << 11 + 0;
                                    }
                                }
                            }
                            // If the cell is not on the top row
                            if (y > 0) {
                                // Neighbour to the NW
                                int adjacent9 = board[index - 7 + staggered] & 0x0F;
                                if (adjacent9 > 0) {
                                    board[index] = board[index] | 1 << 8 + 8;
                                }
                                if (adjacent9 == type) {
                                    board[index] = board[index] | 1 << 8 + 0;
                                }
                                // If the row is staggered
                                if (staggered > 0) {
                                    // Neighbour to the NE
                                    int adjacent10 = board[index - 6 + staggered] & 0x0F;
                                    if (adjacent10 > 0) {
                                        board[index] = board[index] | 1 << 9 + 8;
                                    }
                                    if (adjacent10 == type) {
                                        board[index] = board[index] | 1 << 9 + 0;
                                    }
                                }
                            }
                        } // The cell is not on the left or right edge of the board
                        else {
                            // Neighbour to the E
                            int adjacent11 = board[index + 1] & 0x0F;
                            if (adjacent11 > 0) {
                                board[index] = board[index] | 1 << 10 + 8;
                            }
                            if (adjacent11 == type) {
                                board[index] = board[index] | 1 << 10 + 0;
                            }
                            // Neighbour to the W
                            int adjacent12 = board[index - 1] & 0x0F;
                            if (adjacent12 > 0) {
                                board[index] = board[index] | 1 << 13 + 8;
                            }
                            if (adjacent12 == type) {
                                board[index] = board[index] | 1 << 13 + 0;
                            }
                            // If the cell is not on the bottom row
                            if (y != 9) {
                                // Neighbour to the SE
                                int adjacent13 = board[index + 6 + staggered] & 0x0F;
                                if (adjacent13 > 0) {
                                    board[index] = board[index] | 1 << 11 + 8;
                                }
                                if (adjacent13 == type) {
                                    board[index] = board[index] | 1 << 11 + 0;
                                }
                                // Neighbour to the SW
                                int adjacent14 = board[index + 5 + staggered] & 0x0F;
                                if (adjacent14 > 0) {
                                    board[index] = board[index] | 1 << 12 + 8;
                                }
                                if (adjacent14 == type) {
                                    board[index] = board[index] | 1 << 12 + 0;
                                }
                            }
                            // If the cell is not on the top row
                            if (y > 0) {
                                // Neighbour to the NE
                                int adjacent15 = board[index - 6 + staggered] & 0x0F;
                                if (adjacent15 > 0) {
                                    board[index] = board[index] | 1 << 9 + 8;
                                }
                                if (adjacent15 == type) {
                                    board[index] = board[index] | 1 << 9 + 0;
                                }
                                // Neighbour to the NW
                                int adjacent16 = board[index - 7 + staggered] & 0x0F;
                                if (adjacent16 > 0) {
                                    board[index] = board[index] | 1 << 8 + 8;
                                }
                                if (adjacent16 == type) {
                                    board[index] = board[index] | 1 << 8 + 0;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clear the board so that a new game may be started.
     */
    public static void resetBoard() {
        // Reset board parameters
        bonusFlag = false;
        // Every other method reads board and random, which stay null until this runs.
        validMask = 0;
        direction = 0;
        // Create a new pseudo-random number generator
        random = new Random();
        // Reserve a new board
        board = new int[60];
        // There are no jewels on the board yet
        tileCount = 0;
        // Every second row is staggered; its last cell is marked with -1
        int nextWall = 11;
        // Walls go at 11, 23, 35, 47 and 59, so a new board has rows 1, 3, 5, 7 and 9 staggered.
        for (int index = 0; index < 60; ++index) {
            // Fill the top three rows with random jewels of the first three types
            if (index < 18) {
                // >>> 1 clears the sign bit, so the remainder is 0 to 2 and the type 1 to 3.
                board[index] = (random.nextInt() >>> 1) % 3 + 1;
                // The board has another jewel
                ++tileCount;
            } else {
                board[index] = 0;
            }
            // If this is the last cell of a staggered row
            if (index == nextWall) {
                if (board[index] != 0) {
                    // Cell 11 was counted as a jewel before becoming a wall, so the count is taken
                    // back: a new board starts with 17 jewels.
                    --tileCount;
                }
                board[index] = -1;
                nextWall += 12;
            }
        }
        // Mark all of the jewels on the board that have neighbouring jewels
        markConnections();
        // Select the next jewel to be shot
        nextPiece = pickNextPiece(0);
    }

    /**
     * Set the starting position for a new moving jewel.
     *
     * @param score Passed on when the next jewel is picked.
     */
    public static void spawnPiece(int score) {
        // Starting position in pixels
        pixelX = 28;
        // pixelY 84 is row (84 - 4) / 8 = 10, below the board; stepShot moves before it computes a
        // row, and even the smallest upward step, 104, gives pixelY 83, row 9.
        pixelY = 84;
        // Starting position as fixed point values
        fixedX = pixelX * 1000;
        // stepShot moves the jewel in thousandths of a pixel.
        fixedY = pixelY * 1000;
        currentPiece = nextPiece;
        if (currentPiece == 9) {
            // Only resetBoard clears bonusFlag, so once set it stays set until the next reset.
            bonusFlag = true;
        }
        // Set the type of the next moving jewel
        nextPiece = pickNextPiece(score);
    }

    /**
     * Move the jewel one step in the current direction.
     *
     * @return 0 when the jewel has been placed, 1 when it bounced off a wall, 2 otherwise.
     */
    public static int stepShot() {
        // Nothing has happened
        int flag = 2;
        // Move the jewel in the current direction
        int dx = dxTable[tableIndex];
        // tableIndex must stay within 0 to 42. Every dy is negative and each step is about 1000
        // long, so the jewel moves upward by roughly one pixel per step.
        int dy = dyTable[tableIndex];
        fixedX += dx;
        fixedY += dy;
        // Calculate the position of the moving jewel in pixels
        pixelX = fixedX / 1000;
        pixelY = fixedY / 1000;
        // If the jewel is not moving straight up
        if (tableIndex != 21) {
            // Calculate the row of the board that the moving jewel is currently in
            row = (pixelY - 4) / 8;
            // If the row is staggered
            int staggered;
            // Cells are 8 pixels wide with a 4 pixel margin; staggered rows sit 4 pixels further
            // right, hence -8 instead of -4. pixelX 28 in a plain row is column (28 - 4) / 8 = 3.
            if (board[5 + 6 * row] == -1) {
                staggered = 1;
                column = (pixelX - 8) / 8;
            } else {
                staggered = 0;
                column = (pixelX - 4) / 8;
            }
            // If the jewel fits between two jewels on its row, or next to one at the edge
            int index = column + 6 * row;
            // The edge cases need staggered == 0, so in staggered rows only the between-two-jewels
            // case applies, for columns 1 to 3.
            if (((column > 0) && (column < 5 - staggered) && (board[index - 1] > 0) && (board[index + 1] > 0))
                    || ((staggered == 0) && (column == 0) && (board[index + 1] > 0))
                    || ((staggered == 0) && (column == 5) && (board[index - 1] > 0))) {
                board[index] = currentPiece;
                markConnections();
                ++tileCount;
                return 0;
            }
        }
        // If the jewel is completely inside the sensible playable boundaries
        int rightEdge = pixelX + 1;
        int leftEdge = pixelX - 1;
        int eastWall = 48;
        int westWall = 7;
        // The jewel bounces once pixelX reaches 48 or drops below 8, and pixelX is pulled back to
        // 48 or 8.
        if ((rightEdge > eastWall) || (leftEdge < westWall)) {
            // If the jewel has bumped the east wall
            if (rightEdge > eastWall) {
                pixelX = eastWall;
            }
            // If the jewel has bumped the west wall
            if (leftEdge < westWall) {
                pixelX = westWall + 1;
            }
            // Mirror the direction of travel
            tableIndex = 42 - tableIndex;
            dx = dxTable[tableIndex];
            dy = dyTable[tableIndex];
            // The jewel bounced off a wall
            flag = 1;
        }
        // If the jewel has touched the top of the board
        if ((pixelY - 1) < 7) {
            // pixelY below 8 pins the jewel to pixelY 8, which is row (8 - 4) / 8 = 0.
            pixelY = 8;
            row = (pixelY - 4) / 8;
            column = (pixelX - 4) / 8;
            // If the row is staggered
            if (board[5 + 6 * row] == -1) {
                column = (pixelX - 8) / 8;
            }
            // The top of the board has stopped the jewel
            int index = column + 6 * row;
            board[index] = currentPiece;
            markConnections();
            ++tileCount;
            return 0;
        }
        // Calculate the cell that the moving jewel will move into
        int nextRow = ((fixedY + dy) / 1000 - 4) / 8;
        int nextColumn = ((fixedX + dx) / 1000 - 4) / 8;
        // If the row is staggered
        if (board[5 + 6 * nextRow] == -1) {
            nextColumn = ((fixedX + dx) / 1000 - 8) / 8;
        }
        int nextIndex = nextColumn + 6 * nextRow;
        // Calculate the cell that the moving jewel is in
        row = (pixelY - 4) / 8;
        if (board[5 + 6 * row] == -1) {
            column = (pixelX - 8) / 8;
        } else {
            column = (pixelX - 4) / 8;
        }
        int landingIndex = column + 6 * row;
        // If the place that the jewel will move to contains another jewel
        if (board[nextIndex] > 0) {
            // The current cell is the unused end of a staggered row
            if (board[landingIndex] == -1) {
                if (board[landingIndex - 1] > 0) {
                    // row and column follow the cell actually written, because clearConnected
                    // starts from column + 6 * row.
                    ++row;
                    board[landingIndex + 6] = currentPiece;
                } else {
                    --column;
                    board[landingIndex - 1] = currentPiece;
                }
            } else {
                board[landingIndex] = currentPiece;
            }
            // The jewel has successfully been dropped onto the board
            markConnections();
            ++tileCount;
            return 0;
        }
        // nextIndex > 0 keeps the read of board[nextIndex - 1] inside the array; nextIndex < 59
        // does the same for board[nextIndex + 1] below.
        if (nextIndex > 0) {
            // Jewels at either end of a row keep moving
            if (((landingIndex + 1) % 6 == 0) || ((landingIndex % 6) == 0)) {
                return flag;
            }
            // Moving right or straight up (index 21 or more), the jewel sticks when the next cell
            // is its NE neighbour (-6 + s) and that cell or the one to its left holds a jewel.
            if ((tableIndex >= 21) && ((board[nextIndex - 1] > 0) || (board[nextIndex] > 0))
                    && (((board[5 + 6 * row] == -1) && (nextIndex == ((landingIndex - 6) + 1)))
                            || ((board[5 + 6 * row] != -1) && (nextIndex == (landingIndex - 6))))) {
                // The jewel has met a jewel on the board
                board[landingIndex] = currentPiece;
                markConnections();
                ++tileCount;
                return 0;
            }
        }
        if (nextIndex < 59) {
            // Jewels at either end of a row keep moving
            if (((landingIndex + 1) % 6 == 0) || ((landingIndex % 6) == 0)) {
                return flag;
            }
            // Moving left, the jewel sticks when the next cell is its NW neighbour (-7 + s) and
            // that cell or the one to its right holds a jewel.
            if ((tableIndex < 21) && ((board[nextIndex + 1] > 0) || (board[nextIndex] > 0))
                    && (((board[5 + 6 * row] == -1) && (nextIndex == (landingIndex - 6)))
                            || ((board[5 + 6 * row] != -1) && (nextIndex == ((landingIndex - 6) - 1))))) {
                // The jewel has met a jewel on the board
                board[landingIndex] = currentPiece;
                markConnections();
                ++tileCount;
                return 0;
            }
        }
        // 2 means the jewel is still moving; 1 means it is still moving and bounced during this
        // step.
        return flag;
    }

    /**
     * Push the board down by one row and fill the top row with new random jewels.
     *
     * @param level The current level.
     */
    public static final void lowerBoard(int level) {
        // Make a copy of the jewels
        int[] saved = new int[60];
        // The copy is needed because the top row is overwritten before the old rows are shifted
        // down.
        for (int index = 0; index < 60; ++index) {
            saved[index] = board[index];
        }
        // The number of different types of jewel grows with the level, capped at 7
        int typeCount = level / 2 + 3;
        // Level 0 gives 3 types, level 5 gives 5, level 8 and above 7. At least two types are
        // needed, or the loop below never ends.
        if (typeCount > 7) {
            typeCount = 7;
        }
        int previous = 0;
        // For each column in the top row
        for (int col = 0; col < 6; ++col) {
            // previous starts at 0, which no type matches, so the first cell takes its first draw.
            int type;
            // Pick a type that differs from the previous one
            while ((type = (random.nextInt() >>> 1) % typeCount + 1) == previous) {
            }
            // A type 7 jewel may not sit on another one in the old top row
            if ((type == 7) && ((saved[col] & 0x0F) == type)) {
                // The replacement comes from 1 to 6, so it is never 7; it may equal previous.
                type = (random.nextInt() >>> 1) % 6 + 1;
            }
            // The old top row becomes row 1. If it is staggered, the new row is plain and each new
            // cell rests on old cells col - 1 and col; otherwise the new row is staggered
            // and rests on col and col + 1.
            if ((type == 7) && (saved[5] == -1) && (col > 0) && ((saved[col - 1] & 0x0F) == type)) {
                type = (random.nextInt() >>> 1) % 6 + 1;
            }
            if ((type == 7) && (saved[5] != -1) && ((saved[col + 1] & 0x0F) == type)) {
                type = (random.nextInt() >>> 1) % 6 + 1;
            }
            previous = type;
            // Place the new jewel on the board
            board[col] = type;
            // The board has another jewel
            ++tileCount;
        }
        // Copy the old rows one row further down
        int toRow = 1;
        int fromRow = 0;
        // Row toRow receives old row toRow - 1; old row 9 is not copied and leaves the board.
        while (toRow < 10) {
            for (int col = 0; col < 6; ++col) {
                board[col + 6 * toRow] = saved[col + 6 * fromRow];
            }
            ++toRow;
            ++fromRow;
        }
        // If the second row is not staggered, the new top row must be
        if (board[11] != -1) {
            --tileCount;
            board[5] = -1;
        }
        // Mark all of the jewels on the board that have neighbouring jewels
        markConnections();
    }

    /**
     * Mark the group of same-type jewels connected to the last placed jewel for removal if it holds at least
     * three jewels; otherwise leave the board unchanged.
     *
     * @return The number of marked jewels, or 0.
     */
    public static int clearConnected() {
        // Make a copy of the jewels
        int[] saved = new int[60];
        for (int index = 0; index < 60; ++index) {
            saved[index] = board[index];
        }
        // Count all of the same-type jewels connected to the last placed jewel
        int count = countGroup(column + 6 * row);
        // If fewer than three jewels were found
        if (count < 3) {
            // Restore the jewels
            for (int index2 = 0; index2 < 60; ++index2) {
                board[index2] = saved[index2];
            }
            return 0;
        }
        // These jewels leave the board
        tileCount -= count;
        return count;
    }

    /**
     * Mark the jewels that are no longer connected to the top of the board for removal.
     *
     * @return The number of marked jewels.
     */
    public static int markDropped() {
        int count = 0;
        // For each cell on the board
        for (int index = 0; index < 60; ++index) {
            // If the cell holds a jewel that is not connected to the top
            if ((board[index] > 0) && ((board[index] & 0x40) != 0x40) && (!reachesTop(index))) {
                // Mark the jewel
                board[index] |= 1 << 4;
                // Keep only the lower neighbour links
                board[index] &= 0x18FFFF;
                ++count;
            }
        }
        // For each cell on the board (bottom up)
        for (int index2 = 59; index2 >= 0; --index2) {
            // If the current element contains a jewel
            if (board[index2] > 0) {
                // Clear the connection flag
                if ((board[index2] & 0x40) == 0x40) {
                    // Bit 6 caches reachesTop results only within this call; clearing it makes
                    // the next call search afresh.
                    board[index2] &= ~(1 << 6);
                }
                // If the current element is marked
                if ((board[index2] & 1 << 4) == 0x10) {
                    // Is the row staggered?
                    int staggered = 0;
                    if (board[index2 / 6 * 6 + 6 - 1] == -1) {
                        staggered = 1;
                    }
                    // A jewel resting on an unmarked jewel to the SE stays
                    if (((board[index2] & 1 << 11 + 8) > 0) &&
                            ((board[index2 + 6 + staggered] > 0) && ((board[index2 + 6 + staggered] & 1 << 4) == 0))) {
                        // Going bottom up, the jewels below are already settled, so a chain of
                        // jewels resting on each other is kept in a single pass.
                        board[index2] &= ~(1 << 4);
                        --count;
                    }
                    // A jewel resting on an unmarked jewel to the SW stays
                    else if (((board[index2] & 1 << 12 + 8) > 0) &&
                            (board[index2 + 5 + staggered] > 0) && ((board[index2 + 5 + staggered] & 1 << 4) == 0)) {
                        board[index2] &= ~(1 << 4);
                        --count;
                    }
                }
            }
        }
        // The marked jewels leave the board
        tileCount -= count;
        return count;
    }

    /**
     * Mark the jewel at the given position and, recursively, its neighbours of the same type.
     *
     * @param position A position on the game board.
     * @return The number of newly marked jewels.
     */
    private static int countGroup(int position) {
        int width = 0;
        // Is the row staggered?
        int staggered = 0;
        if (board[position / 6 * 6 + 6 - 1] == -1) {
            staggered = 1;
        }
        // If the current element has neighbours of the same type
        if ((board[position] & 0x0000FF00) >= (1 << 8)) {
            // If the current element is not marked yet
            if ((board[position] & 0x10) != 0x10) {
                board[position] |= 1 << 4;
                // Only newly marked jewels add to width, so a jewel reached twice counts once.
                // Example: A linked only to B gives 1 + 1 = 2, below the threshold of three.
                width++;
            }
            // For each neighbour of the current element
            int link = 0x0100;
            while (link < 0x4000) {
                // If the neighbour is present
                int linked = board[position] & 0x0000FF00 & link;
                if (linked > 0) {
                    // Remove the link so that it is followed only once
                    board[position] &= ~linked;
                    if (linked == 1 << 8) {
                        width += countGroup(position - 7 + staggered);
                    } else if (linked == 1 << 9) {
                        width += countGroup(position - 6 + staggered);
                    } else if (linked == 1 << 10) {
                        width += countGroup(position + 1);
                    } else if (linked == 1 << 11) {
                        width += countGroup(position + 6 + staggered);
                    } else if (linked == 1 << 12) {
                        width += countGroup(position + 5 + staggered);
                    } else if (linked == 1 << 13) {
                        width += countGroup(position - 1);
                    }
                }
                link <<= 1;
            }
            return width;
        }
        return width;
    }

    /**
     * Check whether the jewel at the given position is connected to the top row through its NW, NE, E or W
     * neighbours.
     */
    private static boolean reachesTop(int position) {
        // The unused end of a staggered row
        if (board[position] == -1) {
            return true;
        }
        // The top row
        if ((position >= 0) && (position < 6)) {
            return true;
        }
        // Already known to be connected
        if ((board[position] & 0x40) == 0x40) {
            return true;
        }
        boolean result = false;
        // Is the row staggered?
        int staggered = 0;
        if (board[position / 6 * 6 + 6 - 1] == -1) {
            staggered = 1;
        }
        // Only NW, NE, E and W links are followed, so a path to the top may go up or sideways but
        // never down. The loop variable hides the static direction field, which this method leaves
        // unchanged.
        for (int direction = 0x010000; direction < 0x400000; direction <<= 1) {
            // If the current element has an occupied neighbour in this direction
            int neighbour = board[position] & 0x00FF0000 & direction;
            // The link is removed during the recursive call so that it is not followed back
            if (neighbour == (1 << 8 + 8)) {
                board[position] &= ~neighbour;
                result = reachesTop(position - 7 + staggered);
                // Restoring the link leaves every link as it was; only bit 6 is added, on the
                // cells found connected.
                board[position] |= neighbour;
            } else if (neighbour == (1 << 9 + 8)) {
                board[position] &= ~neighbour;
                result = reachesTop(position - 6 + staggered);
                board[position] |= neighbour;
            } else if (neighbour == (1 << 10 + 8)) {
                board[position] &= ~neighbour;
                result = reachesTop(position + 1);
                board[position] |= neighbour;
            } else if (neighbour == (1 << 13 + 8)) {
                board[position] &= ~neighbour;
                result = reachesTop(position - 1);
                board[position] |= neighbour;
            }
            if (result) {
                // Remember that the current element is connected
                board[position] |= 1 << 6;
                // Only the result of the last link tried counts; the loop stops at the first
                // success.
                break;
            }
        }
        return result;
    }

    /**
     * Destroy the jewel in the given position and cleanly remove its connections from all of its neighbours.
     *
     * @param position The position of the jewel.
     */
    public static void clearTile(int position) {
        // Is the row staggered?
        int staggered = 0;
        if (board[position / 6 * 6 + 6 - 1] == -1) {
            staggered = 1;
        }
        // If the jewel has a neighbour to the NW
        if ((board[position] & (1 << 8 + 8)) == 1 << 8 + 8) {
            // Each neighbour loses the occupied flag pointing back here: the NW neighbour sees
            // this jewel to its SE, so bit 8 + 11 = 19 is cleared. Each test isolates one flag, as
            // 2 << 16 equals 1 << 17.
            board[position - 7 + staggered] &= ~(1 << 8 + 11);
        }
        // If the jewel has a neighbour to the NE
        if ((board[position] & (2 << 8 + 8)) == 1 << 9 + 8) {
            board[position - 6 + staggered] &= ~(1 << 9 + 11);
        }
        // If the jewel has a neighbour to the E
        if ((board[position] & (4 << 8 + 8)) == 1 << 10 + 8) {
            board[position + 1] &= ~(1 << 13 + 8);
        }
        // If the jewel has a neighbour to the SE
        if ((board[position] & (8 << 8 + 8)) == 1 << 11 + 8) {
            board[position + 6 + staggered] &= ~(1 << 8 + 8);
        }
        // If the jewel has a neighbour to the SW
        if ((board[position] & (16 << 8 + 8)) == 1 << 12 + 8) {
            board[position + 5 + staggered] &= ~(1 << 9 + 8);
        }
        // If the jewel has a neighbour to the W
        if ((board[position] & (32 << 8 + 8)) == 1 << 13 + 8) {
            board[position - 1] &= ~(1 << 10 + 8);
        }
        // Only the neighbours' occupied flags change; their same-type flags stay as they are.
        board[position] = 0;
    }

    /**
     * Walk along the jewels on the board and collect their types in validMask.
     */
    private static void computeValidMask() {
        validMask = 0;
        // Start from the first cell of the lowest rows that holds a jewel
        for (int y = 8; y >= 0; --y) {
            // Rows 8 up to 0 are tried, and a walk starts only from a jewel in column 0.
            int position = y * 6;
            if ((board[position] & 0x0F) > 0) {
                // Direction 0 turns back to 3, so the first try is E (2); a staggered row starts
                // from 1 and first tries SE (3).
                direction = 0;
                // If the row is staggered
                if (board[position + 5] == -1) {
                    direction = 1;
                }
                for (int step = 0; step < 60; ++step) {
                    // Move to the next neighbour
                    if ((position = nextNeighbor(position)) < 0) {
                        // A walk that ends returns from the whole method, skipping the later walks
                        // and the fifth-type check below.
                        return;
                    }
                }
            }
        }
        // Then walk from the jewels in the top row
        for (int position = 0; position < 6 && board[position] != -1; ++position) {
            // The walk also moves position, so the outer loop resumes after wherever the walk
            // stopped; it stops at the wall of a staggered top row.
            if ((board[position] & 0x0F) > 0) {
                direction = 2;
                for (int step = 0; step < 60; ++step) {
                    // Move to the next neighbour
                    if ((position = nextNeighbor(position)) < 0) {
                        return;
                    }
                }
            }
        }
        // If no jewel of the fifth type was found
        if ((validMask & 1 << 4) == 0) {
            // Without a fifth-type jewel the choice narrows to type 1 alone.
            validMask = 1 << 0;
        }
    }

    /**
     * Add the type of the given jewel to validMask and find the next jewel by turning around it clockwise.
     *
     * @param start The current jewel.
     * @return The next jewel, or -1 when the walk ends.
     */
    private static int nextNeighbor(int start) {
        // direction is a field, so the heading carries over from one call to the next.
        int next = start;
        // Turn back by half a circle
        direction -= 3;
        if (direction < 0) {
            direction += 6;
        }
        // Add the current jewel type to the mask
        if (board[next] > 0) {
            // Addition binds tighter than the shift, so type t sets bit t - 1.
            validMask |= 1 << ((board[next]) & 0x0F) - 1;
        }
        // Try each of the six directions
        int tries = 5;
        // Six tries, each one step lower modulo 6: pointing back W (5), the tries are SW, SE, E,
        // NE, NW and finally W, the jewel it came from.
        while (tries-- >= 0) {
            direction--;
            if (direction < 0) {
                direction += 6;
            }
            // Is the row staggered?
            int staggered = 0;
            if (board[start / 6 * 6 + 6 - 1] == -1) {
                staggered = 1;
            }
            // NW
            if (direction == 0) {
                next = start - 7 + staggered;
            }
            // NE
            else if (direction == 1) {
                next = start - 6 + staggered;
            }
            // E
            else if (direction == 2) {
                next = start + 1;
            }
            // SE
            else if (direction == 3) {
                next = start + 6 + staggered;
            }
            // SW
            else if (direction == 4) {
                next = start + 5 + staggered;
            }
            // W
            else if (direction == 5) {
                next = start - 1;
            }
            // If the current cell lies beyond the end of its row
            if ((staggered == 1) ? start > start / 6 * 6 + 6 - 2 : start > start / 6 * 6 + 6 - 1) {
                return -1;
            }
            // Above the top row: continue with a later jewel of the top row
            if (next < 0) {
                int index = start;
                do {
                    if (++index > 5) {
                        return -1;
                    }
                } while ((board[index] & 0x0F) <= 0);
                // With direction 2 the next call turns back to W and tries SW first.
                direction = 2;
                return index;
            }
            // A step below the bottom row ends the walk.
            if (next >= 60) {
                return -1;
            }
            // If the neighbouring cell contains a jewel
            if ((board[next] & 0x0F) > 0) {
                return next;
            }
        }
        return -1;
    }
}
