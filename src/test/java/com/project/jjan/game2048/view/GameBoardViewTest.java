/*
 * Robolectric tests of GameBoardView's moves on a 4 x 4 board. The move helper builds a board,
 * loads the given cell values and makes one move. assertMoved then compares the result cell by
 * cell, allowing exactly one new box when the board changed and none when it did not.
 */
package com.project.jjan.game2048.view;

import static com.project.jjan.game2048.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GameBoardViewTest {

    /** Sets the board to the given values, makes the move, lets it end and returns the board. */
    private static GameBoardView move(long[] values, Consumer<GameBoardView> move) {
        GameBoardView board = new GameBoardView(RuntimeEnvironment.getApplication());
        board.setSize(BOARD_WIDTH, BOARD_WIDTH);
        // startNewGame gets the cell count, 16 here, and undoGame then loads the given values onto
        // that board before the move.
        board.startNewGame(values.length);
        board.undoGame(board(0, 3, values));
        settle(board);
        move.accept(board);
        settle(board);
        return board;
    }

    /** The boxes stand as expected, plus one new box in a cell left empty when the move changed the board. */
    private static void assertMoved(long[] expected, GameBoardView board, boolean changed) {
        long[] values = values(board);
        int newBoxes = 0;
        // A cell expected empty but now filled counts as a new box; every other cell must match,
        // so a second new box or a wrong merge fails.
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] == 0 && values[i] != 0)
                newBoxes++;
            else
                assertEquals("location " + i, expected[i], values[i]);
        }
        assertEquals(changed ? 1 : 0, newBoxes);
    }

    @Test
    public void leftSlidesAndMergesEachBoxOnceAMove() {
        // Row 1 gives 4, 4 rather than 8, because a merged box does not merge again in the same
        // move; row 3 closes its gap into 8.
        GameBoardView board = move(new long[] {
                2, 2, 2, 2,
                2, 4, 2, 0,
                4, 0, 0, 4,
                0, 0, 0, 2}, GameBoardView::moveLeft);
        assertMoved(new long[] {
                4, 4, 0, 0,
                2, 4, 2, 0,
                8, 0, 0, 0,
                2, 0, 0, 0}, board, true);
        // The score is the sum of the merged boxes: 4 + 4 + 8 = 16.
        assertEquals(16, board.getScore());
    }

    @Test
    public void rightUpAndDownMergeTowardTheirEdge() {
        assertMoved(new long[] {0, 0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                move(new long[] {2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, GameBoardView::moveRight), true);
        // Column 1 holds 2, 2, 2 below the top: the two nearest the top edge merge into 4, and the
        // third slides up behind it.
        assertMoved(new long[] {0, 4, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                move(new long[] {0, 0, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0, 0, 2, 0, 0}, GameBoardView::moveUp), true);
        // Column 3 holds 2, 4, 4: the pair of 4s merges into 8 at the bottom, and the 2 follows.
        assertMoved(new long[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 8},
                move(new long[] {0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 0}, GameBoardView::moveDown), true);
    }

    @Test
    public void blockedMoveChangesNothingAndAddsNoBox() {
        // Each row is already packed to the left with no equal neighbours, so the move changes
        // nothing, scores 0 and adds no box.
        long[] values = {2, 4, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        GameBoardView board = move(values, GameBoardView::moveLeft);
        assertMoved(values, board, false);
        assertEquals(0, board.getScore());
    }
}
