/*
 * Robolectric tests of the online ranking. They check that a beaten best score is kept locally and
 * sent for its level, and that the ranking popup shows the player's rank and loads the list a page
 * at a time. They also check that reaching the list's end twice during a pending load loads that
 * page once, and that an unreachable server leaves an empty popup without ending the app. Tests
 * that need the server start RankingServer in its own JVM on port 8048, and @After stops it.
 * Before each test, ANDROID_ID is set to "me", the id the tests later query ranks under.
 */
package com.project.jjan.game2048.activity;

import static com.project.jjan.game2048.GameDriver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.project.jjan.game2048.R;
import com.project.jjan.game2048.data.RankingData;
import com.project.jjan.game2048.network.MySqlParser;
import com.project.jjan.game2048.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in the test that never starts a server, which is why stopServer checks it.
     */
    private Process server;

    /** Starts the ranking stand-in as the README does, on the port that R.string.rankingServerUrl names. */
    private void startServer() throws Exception {
        // Runs the single-file program with the java launcher of the JVM running the tests; stderr
        // is merged into stdout so that a start-up error becomes the assertion message below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ranking/RankingServer.java", "8048")
                .redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, so requests are only sent once
        // it has bound its port; a null line means the process ended first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("listening"));
    }

    @Before
    public void setUserId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "me");
    }

    @After
    public void stopServer() throws Exception {
        // waitFor blocks until the process has exited, so port 8048 is free before the next test
        // binds it again.
        finish();
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Counts the adapter's items, including rows loaded but scrolled out of view, which is how the
     * tests see page loads.
     */
    private static int rows(MainActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.rvRankingList)).getAdapter().getItemCount();
    }

    @Test
    public void beatenBestScoreIsStoredAndSentForItsLevel() throws Exception {
        startServer();
        MainActivity activity = resumeGame(board(0, 3, new long[16]), board(0, 3, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        ctrl(activity, KeyEvent.KEYCODE_E);    // left: 2 + 2
        // The single merge of 2 + 2 scores 4, which must show as the best score and be stored for
        // this level.
        assertEquals("4", text(activity, R.id.tvBestScore));
        assertEquals(4, PreferenceUtil.getBestScore2(activity));

        MySqlParser parser = new MySqlParser(context);
        // The score may reach the server only after the move, so the query is repeated until a row
        // comes back; the level 1 query below must find nothing, as the score was sent for level 2
        // only.
        assertTrue(waitFor(() -> parser.requestMyRank("me", 2) != null));
        RankingData mine = parser.requestMyRank("me", 2);
        assertEquals(4, mine.getScore());
        assertEquals(text(activity, R.id.tvUserName), mine.getUserName());
        assertNull(parser.requestMyRank("me", 1));
    }

    @Test
    public void rankingPopupShowsMyRankAndPagesOfTheChosenLevel() throws Exception {
        startServer();
        MySqlParser parser = new MySqlParser(context);
        // Eleven players at level 2 score 100 to 1100, and the player scores 550: six scores beat
        // 550, so the rank shown must be 7위.
        for (int i = 1; i <= 11; i++)
            parser.requestSaveScore("user" + i, "유저" + i, i * 100, 2);
        parser.requestSaveScore("me", "나", 550, 2);

        MainActivity activity = launch();
        click(activity, R.id.btnRank);
        assertTrue(visible(activity, R.id.layoutRank));
        Spinner spinner = activity.findViewById(R.id.spinLevel);
        spinner.setSelection(1, false);        // 4 x 4
        // The first page holds 10 of the 12 rows; the wait also covers the separate my-rank
        // answer.
        assertTrue(waitFor(() -> rows(activity) == 10 && !text(activity, R.id.tvMyRanking).isEmpty()));
        assertEquals("나 (나)", text(activity, R.id.tvMyRankingName));
        assertEquals("점수:550", text(activity, R.id.tvMyRankingScore));
        assertEquals("7위", text(activity, R.id.tvMyRanking));
        assertFalse(visible(activity, R.id.progressBar));

        RecyclerView list = activity.findViewById(R.id.rvRankingList);
        // Showing row 9, the last one loaded, makes the list request the next page, which brings
        // the remaining 2 rows.
        list.scrollToPosition(9);
        assertTrue(waitFor(() -> rows(activity) == 12));
        list.scrollToPosition(11);
        idle();
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(11);
        // Row 11 holds the lowest score, 유저1 with 100, beaten by 11 others, hence 12위.
        assertEquals("12위", text(last.itemView, R.id.tvRanking));
        assertEquals("유저1", text(last.itemView, R.id.tvRankingName));
        assertEquals("100", text(last.itemView, R.id.tvRankingScore));

        click(activity, R.id.btnRankingClose);
        assertFalse(visible(activity, R.id.layoutRank));
        // Reopening the popup starts over: 10 rows again, led by 유저11 with 1100.
        click(activity, R.id.btnRank);         // again from the first row
        assertTrue(waitFor(() -> rows(activity) == 10));
        assertEquals("유저11", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tvRankingName));

        // Nothing was saved at this level, so both the player's rank and the list come back empty.
        spinner.setSelection(4, false);        // 8 x 8: nobody yet
        assertTrue(waitFor(() -> text(activity, R.id.tvMyRankingName).equals("나의 랭킹 정보 없음")));
        assertEquals(0, rows(activity));
        activity.onBackPressed();
        assertFalse(visible(activity, R.id.layoutRank));
        assertFalse(activity.isFinishing());
    }

    /** Holds back the ranking requests queued after this call until the gate opens. */
    private static CountDownLatch holdRequests() {
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return gate;
    }

    /** Opens the gate, lets every request queued so far end and delivers their results. */
    private static void release(CountDownLatch gate) throws Exception {
        gate.countDown();
        // The marker runs only after everything queued before it, so its completion proves those
        // requests have finished; get fails with a timeout if that takes over 5 seconds.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(5, TimeUnit.SECONDS);
        idle();
    }

    @Test
    public void endReachedTwiceWhileThePageLoadsLoadsItOnce() throws Exception {
        startServer();
        MySqlParser parser = new MySqlParser(context);
        for (int i = 1; i <= 11; i++)
            parser.requestSaveScore("user" + i, "유저" + i, i * 100, 2);
        MainActivity activity = launch();
        click(activity, R.id.btnRank);
        ((Spinner) activity.findViewById(R.id.spinLevel)).setSelection(1, false);     // 4 x 4
        assertTrue(waitFor(() -> rows(activity) == 10));

        // From here the next-page request stays pending, so the second time row 9 is reached, the
        // first load is still open.
        CountDownLatch gate = holdRequests();
        RecyclerView list = activity.findViewById(R.id.rvRankingList);
        list.scrollToPosition(9);
        idle();
        list.scrollToPosition(0);
        idle();
        list.scrollToPosition(9);
        idle();
        release(gate);
        // 11 players give 10 rows plus one; loading the second page twice would give 12.
        assertEquals(11, rows(activity));
    }

    @Test
    public void unreachableServerShowsNoRankingAndKeepsRunning() {
        MainActivity activity = launch();
        click(activity, R.id.btnRank);
        // No server was started, so the popup must leave its loading state and show the no-ranking
        // text.
        assertTrue(waitFor(() -> !visible(activity, R.id.progressBar)
                && text(activity, R.id.tvMyRankingName).equals("나의 랭킹 정보 없음")));
        assertEquals(0, rows(activity));
        assertTrue(visible(activity, R.id.layoutRank));
    }
}
