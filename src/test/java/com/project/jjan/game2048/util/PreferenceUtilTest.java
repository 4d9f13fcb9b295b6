/*
 * Robolectric checks of PreferenceUtil's per-level game history. Two boards written for level 1
 * must read back with the same cell values, score, undo count and boxes, while another level stays
 * empty. A stored entry that cannot form a full history must read as an empty list.
 */
package com.project.jjan.game2048.util;

import static com.project.jjan.game2048.GameDriver.board;
import static org.junit.Assert.*;

import android.content.Context;

import com.project.jjan.game2048.data.BoxData;
import com.project.jjan.game2048.data.HistoryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void historyRoundTripKeepsBoardsScoresAndUndoCountsPerLevel() {
        HistoryData first = board(0, 3, 2, 0, 0, 0, 0, 0, 0, 0, 4);
        HistoryData second = board(12, 2, 0, 8, 0, 0, 2, 0, 0, 16, 4);
        PreferenceUtil.setLevel1HistoryDatas(context, Arrays.asList(first, second));

        List<HistoryData> read = PreferenceUtil.getLevel1HistoryDatas(context);
        assertEquals(2, read.size());
        for (int i = 0; i < 2; i++) {
            HistoryData expected = Arrays.asList(first, second).get(i);
            assertArrayEquals(expected.getArrGameStatus(), read.get(i).getArrGameStatus());
            assertEquals(expected.getScore(), read.get(i).getScore());
            assertEquals(expected.getUndoCount(), read.get(i).getUndoCount());
            assertEquals(expected.getBoxDatas().size(), read.get(i).getBoxDatas().size());
            for (int j = 0; j < expected.getBoxDatas().size(); j++) {
                BoxData box = expected.getBoxDatas().get(j), readBox = read.get(i).getBoxDatas().get(j);
                assertEquals(box.value, readBox.value);
                assertEquals(box.location, readBox.location);
                assertEquals(box.row, readBox.row);
                assertEquals(box.col, readBox.col);
                // Positions are compared after an int cast, so only their whole part has to come
                // back.
                assertEquals((int) box.left, (int) readBox.left);
                assertEquals((int) box.top, (int) readBox.top);
            }
        }
        // Only level 1 was written, so this shows each level keeps its own history.
        assertTrue(PreferenceUtil.getLevel2HistoryDatas(context).isEmpty());
    }

    @Test
    public void unreadableHistoryReadsAsNoSavedGame() {
        // Writes straight into the preferences file, under the level 3 key, an array whose only
        // entry holds just a score and no board.
        context.getSharedPreferences("game2048", Context.MODE_PRIVATE).edit()
                .putString("history_level3", "[{\"score\":1}]").commit();
        assertTrue(PreferenceUtil.getLevel3HistoryDatas(context).isEmpty());
    }
}
