import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The board rules that the game rests on. */
public class JewelBoardTest {
    @Before
    public void newBoard() {
        JewelBoard.resetBoard();
    }

    /** Flies a jewel of the given type from the launcher in the given direction until it sticks. */
    private static int fly(int type, int direction) {
        JewelBoard.spawnPiece(0);
        JewelBoard.currentPiece = type;
        JewelBoard.tableIndex = direction;
        int bounces = 0;
        for (int result; (result = JewelBoard.stepShot()) != 0; ) {
            if (result == 1) {
                bounces++;
            }
        }
        return bounces;
    }

    @Test
    public void aFlyingJewelSticksUnderTheBoardOrAtTheTopAndBouncesOffTheWalls() {
        // A new board fills rows 0 to 2, so straight up the jewel stops in row 3, under 14 and 15.
        assertEquals(0, fly(4, 21));
        assertEquals(4, JewelBoard.board[20] & 0x0F);
        assertEquals(18, JewelBoard.tileCount);

        JewelBoard.resetBoard();
        assertEquals(1, fly(4, 10));
        assertEquals(32, JewelBoard.tableIndex);
        assertEquals(4, JewelBoard.board[22] & 0x0F);

        Phone.setBoard(0);
        assertEquals(0, fly(4, 21));
        assertEquals(4, JewelBoard.board[3] & 0x0F);
    }

    @Test
    public void aGroupOfTwoIsKeptAndOfThreeRemoved() {
        Phone.setBoard(1, 0, 0, 1);
        fly(1, 21);
        assertEquals(1, JewelBoard.board[8] & 0x0F);
        assertEquals(0, JewelBoard.clearConnected());
        assertEquals(0, JewelBoard.board[2] & 0x10);
        assertEquals(2, JewelBoard.tileCount);

        fly(1, 21);
        assertEquals(1, JewelBoard.board[15] & 0x0F);
        assertEquals(3, JewelBoard.clearConnected());
        for (int cell : new int[] {2, 8, 15}) {
            assertEquals(0x10, JewelBoard.board[cell] & 0x10);
        }
        assertEquals(0, JewelBoard.tileCount);
    }

    @Test
    public void jewelsCutOffFromTheTopAreMarkedToDrop() {
        // The shot joins 2, 3 and 7; 13 hangs from 7 alone, 9 also hangs from 4.
        Phone.setBoard(9, 3, 3, 1, 1, 3, 3, 0, 1, 0, 2, 0, 0, 0, 2);
        fly(1, 21);
        assertEquals(4, JewelBoard.clearConnected());
        for (int cell = 0; cell < 60; cell++) {
            if (JewelBoard.board[cell] > 0 && (JewelBoard.board[cell] & 0x10) != 0) {
                JewelBoard.clearTile(cell);
            }
        }
        assertEquals(1, JewelBoard.markDropped());
        assertEquals(0x10, JewelBoard.board[13] & 0x10);
        assertEquals(0, JewelBoard.board[9] & 0x10);
        assertEquals(5, JewelBoard.tileCount);
    }

    @Test
    public void theBoardIsLoweredWithStaggeredRows() {
        Phone.setBoard(6, 1, 2, 3, 1, 2, 3);
        JewelBoard.lowerBoard(0);
        // The old plain top row is row 1 now, under a new staggered row of five jewels.
        for (int col = 0; col < 6; col++) {
            assertEquals(col % 3 + 1, JewelBoard.board[6 + col] & 0x0F);
        }
        assertEquals(-1, JewelBoard.board[5]);
        assertEquals(-1, JewelBoard.board[17]);
        for (int col = 0; col < 5; col++) {
            int type = JewelBoard.board[col] & 0x0F;
            assertTrue(type >= 1 && type <= 3);
            assertTrue(col == 0 || type != (JewelBoard.board[col - 1] & 0x0F));
        }
        assertEquals(11, JewelBoard.tileCount);

        JewelBoard.lowerBoard(0);
        assertEquals(-1, JewelBoard.board[11]);
        assertTrue(JewelBoard.board[5] > 0);
        assertEquals(17, JewelBoard.tileCount);

        // Lowered twice, the jewel linked to the one below it in row 9 reaches row 9 itself and,
        // cut off from the top, is marked to drop.
        int[] jewels = new int[49];
        jewels[42] = 1;
        jewels[48] = 1;
        Phone.setBoard(2, jewels);
        JewelBoard.lowerBoard(0);
        JewelBoard.lowerBoard(0);
        assertEquals(1, JewelBoard.markDropped());
        assertEquals(0x10, JewelBoard.board[54] & 0x10);
    }

    @Test
    public void aClearedCellKeepsNoLinkToTheJewelThatTakesItsPlace() {
        Phone.setBoard(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1);
        fly(1, 21);
        assertEquals(1, JewelBoard.board[3] & 0x0F);
        JewelBoard.clearTile(3);
        fly(2, 21);
        assertEquals(2, JewelBoard.board[3] & 0x0F);
        // The shot joins 9 alone, not 9's old neighbour at 3 and the jewel of its type at 4.
        fly(1, 21);
        assertEquals(1, JewelBoard.board[8] & 0x0F);
        assertEquals(0, JewelBoard.clearConnected());
    }

    @Test(timeout = 5000)
    public void theNextJewelIsChosenAmongTheTypesThatCanBeReached() {
        int[] seen = new int[8];
        for (int i = 0; i < 100; i++) {
            Phone.setBoard(6, 2, 4, 2, 4, 2, 4);
            JewelBoard.spawnPiece(0);
            seen[JewelBoard.nextPiece]++;
        }
        assertEquals(100, seen[2] + seen[4]);
        assertTrue(seen[2] > 0 && seen[4] > 0);

        // A full row of one type hides the row above it.
        Phone.setBoard(11, 1, 2, 3, 1, 2, 3, 6, 6, 6, 6, 6);
        JewelBoard.spawnPiece(0);
        assertEquals(1, JewelBoard.nextPiece);

        // A walk that meets only a seventh-type jewel also falls back to the first type.
        int[] jewels = new int[49];
        jewels[48] = 7;
        Phone.setBoard(1, jewels);
        JewelBoard.spawnPiece(0);
        assertEquals(1, JewelBoard.nextPiece);
    }
}
