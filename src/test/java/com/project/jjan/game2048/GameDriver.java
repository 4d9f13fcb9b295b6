package com.project.jjan.game2048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.project.jjan.game2048.activity.MainActivity;
import com.project.jjan.game2048.data.BoxData;
import com.project.jjan.game2048.data.HistoryData;
import com.project.jjan.game2048.util.PreferenceUtil;
import com.project.jjan.game2048.view.GameBoardView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Drives MainActivity and its game board as a user and the screen would. */
public class GameDriver {

    public static final int BOARD_WIDTH = 260;     // Robolectric's 320px screen less the 30dp margins

    /** The billing polls that launched activities started in onCreate, until finish() waits for them. */
    private static final List<Thread> polls = new ArrayList<>();

    public static MainActivity launch() {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Thread-"))    // MainActivity's own threads are unnamed
                polls.add(thread);
        return activity;
    }

    /** Run after each test that launched an activity: lets its billing poll end and its message run in this test. */
    public static void finish() throws InterruptedException {
        for (Thread poll : polls)
            poll.join();
        polls.clear();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void ctrl(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON));
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A fling across the game layout, dx and dy in pixels. */
    public static void fling(Activity activity, float dx, float dy) {
        View layout = activity.findViewById(R.id.layoutGame);
        long time = SystemClock.uptimeMillis();
        float x = 160, y = 200;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Saves a 4 x 4 game left after one move (the board before it, then the board as left), then resumes it from the menu. */
    public static MainActivity resumeGame(HistoryData before, HistoryData current) {
        PreferenceUtil.setLevel2HistoryDatas(RuntimeEnvironment.getApplication(), Arrays.asList(before, current));
        MainActivity activity = launch();
        click(activity, R.id.btnStart);
        settle(activity.findViewById(R.id.gameBoard));
        return activity;
    }

    /** Lets the 100 ms slide run out and draws the board as the screen would: the move ends, then the new box comes. */
    public static void settle(View board) {
        pause(110);
        Canvas canvas = new Canvas(Bitmap.createBitmap(BOARD_WIDTH, BOARD_WIDTH, Bitmap.Config.ARGB_8888));
        board.draw(canvas);
        board.draw(canvas);
    }

    /** A board snapshot holding the given box values (0: empty) by location. */
    public static HistoryData board(long score, int undoCount, long... values) {
        int row = (int) Math.sqrt(values.length);
        float boxWidth = (float) BOARD_WIDTH / row - 20F / row;
        int[] arrGameStatus = new int[values.length];
        List<BoxData> boxDatas = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                arrGameStatus[i] = 1;
                boxDatas.add(new BoxData(values[i], i, i / row, i % row, i % row * boxWidth, i / row * boxWidth, null));
            }
        }
        return new HistoryData(arrGameStatus, boxDatas, score, undoCount);
    }

    /** The board's box values by location (0: empty). */
    public static long[] values(GameBoardView board) {
        long[] values = new long[board.getArrGameStatus().length];
        for (BoxData box : board.getBoxDatas())
            values[box.location] += box.value;
        return values;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles the main looper until the condition holds, for at most 5 seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            pause(20);
            idle();
        }
        return condition.getAsBoolean();
    }
}
