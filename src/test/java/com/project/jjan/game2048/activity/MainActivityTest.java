/*
 * Robolectric checks of MainActivity's menu and game screens: level choice, the tutorial, the user
 * name, starting and resuming a game, moves by fling and Ctrl keys, undo, giving up, and saving on
 * back. A saved game sits in preferences as two snapshots, the board before its last move and the
 * board as left, and resumeGame starts from them. settle follows each move so the slide ends and
 * the new box appears before values are read.
 */
package com.project.jjan.game2048.activity;

import static com.project.jjan.game2048.GameDriver.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.project.jjan.game2048.R;
import com.project.jjan.game2048.util.PreferenceUtil;
import com.project.jjan.game2048.view.GameBoardView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Matches a random name: "익명의", one word, a space and four digits.
     */
    private static final String RANDOM_NAME = "익명의 \\S+ \\d{4}";

    // a saved 4 x 4 game: the board before its last move, and the board as left
    private static final long[] BEFORE = {0,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,2};
    /**
     * Two 2s in column 0 at locations 0 and 4. An up move merges them into a 4 at location 0, a
     * left move changes nothing, and BEFORE holds a single 2 at location 15.
     */
    private static final long[] CURRENT = {2,0,0,0, 2,0,0,0, 0,0,0,0, 0,0,0,0};

    @After
    public void finishPolls() throws InterruptedException {
        finish();
    }

    private static int boxCount(GameBoardView board) {
        // Counts filled locations, not boxes, since values adds together boxes that share a
        // location.
        return (int) Arrays.stream(values(board)).filter(value -> value > 0).count();
    }

    @Test
    public void openShowsMenuLevelNameAndTutorial() {
        MainActivity activity = launch();
        assertTrue(visible(activity, R.id.layoutMenu));
        assertFalse(visible(activity, R.id.layoutGame));
        assertEquals("4 x 4", text(activity, R.id.tvLevel));
        // isShown is used because a hidden ancestor also makes the view not shown.
        assertFalse(activity.findViewById(R.id.tvBestScore).isShown());
        String name = text(activity, R.id.tvUserName);
        assertTrue(name, name.matches(RANDOM_NAME));
        assertTrue(visible(activity, R.id.layoutTutorial));
        // A second launch shows the same name, so the random name is kept rather than drawn anew.
        assertEquals(name, text(launch(), R.id.tvUserName));
    }

    @Test
    public void tutorialClosesAndNotSeeKeepsItHidden() {
        MainActivity activity = launch();
        click(activity, R.id.btnTutorialClose);
        assertFalse(visible(activity, R.id.layoutTutorial));
        // Close hides the tutorial only for that launch; Not See keeps it hidden on later
        // launches.
        activity = launch();
        assertTrue(visible(activity, R.id.layoutTutorial));
        click(activity, R.id.btnTutorialNotSee);
        assertFalse(visible(activity, R.id.layoutTutorial));
        assertFalse(visible(launch(), R.id.layoutTutorial));
    }

    @Test
    public void levelStopsAtBothEnds() {
        MainActivity activity = launch();
        click(activity, R.id.btnLevelDown);
        // One step down from the default 4 x 4 is 3 x 3, the lowest level, and Ctrl+E cannot lower
        // it further.
        assertEquals("3 x 3", text(activity, R.id.tvLevel));
        ctrl(activity, KeyEvent.KEYCODE_E);
        assertEquals("3 x 3", text(activity, R.id.tvLevel));
        for (int i = 0; i < 4; i++)
            ctrl(activity, KeyEvent.KEYCODE_F);
        // Four Ctrl+F presses from 3 x 3 reach 8 x 8, the top, and the up button leaves it there.
        assertEquals("8 x 8", text(activity, R.id.tvLevel));
        click(activity, R.id.btnLevelUp);
        assertEquals("8 x 8", text(activity, R.id.tvLevel));
        click(activity, R.id.btnStart);
        // An 8 x 8 board has 8 * 8 = 64 status cells.
        assertEquals(64, ((GameBoardView) activity.findViewById(R.id.gameBoard)).getArrGameStatus().length);
    }

    @Test
    public void startShowsNewBoardUndoCountAndBestScore() {
        MainActivity activity = launch();
        PreferenceUtil.setBestScore2(activity, 128);
        // one saved snapshot is not a game to resume
        PreferenceUtil.setLevel2HistoryDatas(activity, Arrays.asList(board(64, 0, CURRENT)));
        click(activity, R.id.btnStart);
        assertTrue(visible(activity, R.id.layoutGame));
        assertFalse(visible(activity, R.id.layoutMenu));
        GameBoardView board = activity.findViewById(R.id.gameBoard);
        // A fresh start shows one box at first; after settle a second has appeared.
        assertEquals(1, boxCount(board));
        settle(board);
        assertEquals(2, boxCount(board));
        assertEquals("0", text(activity, R.id.tvScore));
        assertEquals("128", text(activity, R.id.tvBestScore));
        assertTrue(activity.findViewById(R.id.tvBestScore).isShown());
        // A fresh game starts with score 0 and 3 undos, while the best score comes from
        // preferences.
        assertEquals("되돌리기 기회:3", text(activity, R.id.tvUndoCount));
    }

    @Test
    public void flingSlidesMergesAndSpawns() {
        MainActivity activity = resumeGame(board(0, 3, BEFORE), board(0, 3, CURRENT));
        GameBoardView board = activity.findViewById(R.id.gameBoard);
        assertArrayEquals(CURRENT, values(board));

        fling(activity, -150, 0);      // left: nothing moves, no new box
        settle(board);
        assertArrayEquals(CURRENT, values(board));

        fling(activity, 0, -150);      // up: 2 + 2 merge
        settle(board);
        assertEquals(4, values(board)[0]);
        // The merged 4 plus the box spawned after the move make two boxes, and the merge adds 4 to
        // the score.
        assertEquals(2, boxCount(board));
        assertEquals("4", text(activity, R.id.tvScore));

        // the left fling that changed nothing left no undo step
        ctrl(activity, KeyEvent.KEYCODE_H);
        assertArrayEquals(CURRENT, values(board));
        ctrl(activity, KeyEvent.KEYCODE_H);
        // Two undos reach BEFORE, the board saved before the resumed game's last move.
        assertArrayEquals(BEFORE, values(board));
    }

    @Test
    public void undoGoesBackOneMoveAndAdPopupWhenNoneLeft() {
        MainActivity activity = resumeGame(board(0, 1, BEFORE), board(0, 1, CURRENT));
        GameBoardView board = activity.findViewById(R.id.gameBoard);
        assertEquals("되돌리기 기회:1", text(activity, R.id.tvUndoCount));
        ctrl(activity, KeyEvent.KEYCODE_C);    // up
        settle(board);
        assertEquals("4", text(activity, R.id.tvScore));
        click(activity, R.id.btnUndo);
        // Undo restores both the board and the score, and spends the only step.
        assertArrayEquals(CURRENT, values(board));
        assertEquals("0", text(activity, R.id.tvScore));
        assertEquals("되돌리기 기회:0", text(activity, R.id.tvUndoCount));
        assertFalse(visible(activity, R.id.layoutUndoAd));
        click(activity, R.id.btnUndo);
        // With no steps left, undo opens the ad popup and leaves the board as it is.
        assertTrue(visible(activity, R.id.layoutUndoAd));
        assertArrayEquals(CURRENT, values(board));
    }

    @Test
    public void undoOrGiveUpWhileBoxesSlideLeavesBoardPlayable() {
        MainActivity activity = resumeGame(board(0, 3, BEFORE), board(0, 3, CURRENT));
        GameBoardView board = activity.findViewById(R.id.gameBoard);
        ctrl(activity, KeyEvent.KEYCODE_C);    // up, pressed again and undone before the slide has ended
        ctrl(activity, KeyEvent.KEYCODE_C);
        click(activity, R.id.btnUndo);
        settle(board);
        long[] merged = new long[16];
        merged[0] = 4;
        // The board settles on the merged 4 alone at location 0, its top back at 0 rather than
        // stuck mid-slide.
        assertArrayEquals(merged, values(board));
        assertEquals(0, board.getBoxDatas().get(0).top, 0);
        ctrl(activity, KeyEvent.KEYCODE_D);
        settle(board);
        // A down move then carries it to location 12, which is row 3, column 0 (3 * 4 + 0), so the
        // board still takes moves.
        assertEquals(4, values(board)[12]);

        ctrl(activity, KeyEvent.KEYCODE_C);    // up, given up before the slide has ended
        click(activity, R.id.btnRefresh);
        click(activity, R.id.btnRefreshOk);
        settle(board);                         // two boxes of 2
        fling(activity, 0, -150);
        settle(board);
        fling(activity, 0, 150);
        settle(board);
        assertTrue(Arrays.stream(values(board)).sum() > 4);   // a move went through and a new box came
    }

    @Test
    public void giveUpStartsFreshBoardAndClearsSavedGame() {
        MainActivity activity = resumeGame(board(0, 1, BEFORE), board(8, 1, CURRENT));
        GameBoardView board = activity.findViewById(R.id.gameBoard);
        assertEquals("8", text(activity, R.id.tvScore));
        click(activity, R.id.btnRefresh);
        assertTrue(visible(activity, R.id.layoutRefresh));
        // No closes the popup and keeps the resumed board.
        click(activity, R.id.btnRefreshNo);
        assertFalse(visible(activity, R.id.layoutRefresh));
        assertArrayEquals(CURRENT, values(board));

        // Ctrl+G opens the same give-up popup as the refresh button.
        ctrl(activity, KeyEvent.KEYCODE_G);
        assertTrue(visible(activity, R.id.layoutRefresh));
        click(activity, R.id.btnRefreshOk);
        assertFalse(visible(activity, R.id.layoutRefresh));
        assertEquals(1, boxCount(board));
        assertEquals("0", text(activity, R.id.tvScore));
        assertEquals("되돌리기 기회:3", text(activity, R.id.tvUndoCount));
        // Giving up also empties the saved snapshots, so the next start will not resume.
        assertTrue(PreferenceUtil.getLevel2HistoryDatas(activity).isEmpty());
    }

    @Test
    public void backSavesGameThatNextStartResumes() {
        MainActivity activity = launch();
        // Ctrl+B on the menu starts a game, here with nothing saved.
        ctrl(activity, KeyEvent.KEYCODE_B);
        GameBoardView board = activity.findViewById(R.id.gameBoard);
        settle(board);
        fling(activity, 150, 0);
        settle(board);
        long[] left = values(board);
        String score = text(activity, R.id.tvScore);

        click(activity, R.id.btnRefresh);
        activity.onBackPressed();              // closes the popup only
        assertFalse(visible(activity, R.id.layoutRefresh));
        assertTrue(visible(activity, R.id.layoutGame));
        // A real back key press and release leaves the game for the menu without finishing the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(visible(activity, R.id.layoutMenu));
        assertFalse(visible(activity, R.id.layoutGame));
        assertFalse(activity.isFinishing());

        click(activity, R.id.btnStart);
        // Starting again resumes the board that back left.
        assertArrayEquals(left, values(board));
        ctrl(activity, KeyEvent.KEYCODE_B);    // leaves again

        // A new activity reads the same board and score from preferences.
        activity = launch();
        click(activity, R.id.btnStart);
        assertArrayEquals(left, values((GameBoardView) activity.findViewById(R.id.gameBoard)));
        assertEquals(score, text(activity, R.id.tvScore));
    }

    @Test
    public void userNameDialogKeepsTypedNameOrGivesRandomOne() {
        MainActivity activity = launch();
        click(activity, R.id.tvUserName);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The name field is the first child of the dialog's custom view area.
        EditText editText = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        editText.setText("짠짠이");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("짠짠이", text(activity, R.id.tvUserName));
        // The typed name persists across launches.
        assertEquals("짠짠이", text(launch(), R.id.tvUserName));

        click(activity, R.id.tvUserName);
        editText.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An empty name is replaced by a random one of the same pattern.
        assertTrue(text(activity, R.id.tvUserName).matches(RANDOM_NAME));
    }
}
