/*
 * Robolectric checks of the banner ad, the rewarded ad that grants undos, and the ad-removal
 * purchase when billing is unreachable. Each case drives MainActivity through GameDriver. The
 * After hook waits for the billing polls those launches started, so their toasts land in the case
 * that caused them.
 */
package com.project.jjan.game2048.activity;

import static com.project.jjan.game2048.GameDriver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.KeyEvent;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.project.jjan.game2048.R;
import com.project.jjan.game2048.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The text PayUtil.doBillingFlowUnlock shows when billing is not ready; a plain launch also
     * produces it.
     */
    private static final String CONNECTION_TOAST = "인터넷 연결 상태가 원활하지 않습니다!";

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void finishPolls() throws InterruptedException {
        finish();
    }

    /** Resumes a game with no undo left and opens its "watch an ad" popup. */
    private MainActivity undoAdPopup() {
        // Both snapshots have no undos left, so the undo button opens the ad popup instead of
        // stepping back.
        MainActivity activity = resumeGame(board(0, 0, new long[16]), board(0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4));
        click(activity, R.id.btnUndo);
        assertTrue(visible(activity, R.id.layoutUndoAd));
        return activity;
    }

    @Test
    public void openLoadsBannerAndReportsBillingUnavailable() {
        MainActivity activity = launch();
        assertTrue(visible(activity, R.id.adView));
        assertEquals("광고", text(activity, R.id.adView));
        // Polled with waitFor because the toast reaches the main looper only after a background
        // billing poll finishes.
        assertTrue(waitFor(() -> ShadowToast.showedToast(CONNECTION_TOAST)));
        assertEquals("광고 제거 구매", text(activity, R.id.btnAdRemove));

        PreferenceUtil.setUnlock(context, true);
        // The unlock flag is read at launch, so only the new activity hides the banner and empties
        // its text.
        activity = launch();
        assertFalse(visible(activity, R.id.adView));
        assertEquals("", text(activity, R.id.adView));
    }

    @Test
    public void rewardedAdAddsUndos() {
        // The next rewarded ad grants type "undo" with amount 2.
        RewardedVideoAd.setReward("undo", 2);
        MainActivity activity = undoAdPopup();
        click(activity, R.id.btnUndoAdOk);
        assertFalse(visible(activity, R.id.layoutUndoAd));
        assertTrue(ShadowToast.showedToast("되돌리기 기회가 2회 추가되었습니다."));
        assertEquals("되돌리기 기회:2", text(activity, R.id.tvUndoCount));

        // spend them by undoing the move made after the start, then the saved one
        ctrl(activity, KeyEvent.KEYCODE_F);
        settle(activity.findViewById(R.id.gameBoard));
        ctrl(activity, KeyEvent.KEYCODE_H);
        // Two undos spend the two granted steps; the third, with none left, reopens the popup.
        ctrl(activity, KeyEvent.KEYCODE_H);
        ctrl(activity, KeyEvent.KEYCODE_H);
        assertTrue(visible(activity, R.id.layoutUndoAd));
        PreferenceUtil.setUnlock(context, true);     // bought after the start: the next ad is loaded all the same
        ctrl(activity, KeyEvent.KEYCODE_B);
        // After Ctrl+B in the open popup the count reads 10, so setting the unlock flag mid-game
        // did not block the ad loaded at launch.
        assertEquals("되돌리기 기회:10", text(activity, R.id.tvUndoCount));
    }

    @Test
    public void rewardOfOtherTypeOrNoAmountAddsNothing() {
        // A reward type other than "undo" adds nothing, and neither does an "undo" reward of
        // amount 0.
        RewardedVideoAd.setReward("coin", 5);
        MainActivity activity = undoAdPopup();
        click(activity, R.id.btnUndoAdOk);
        assertEquals("되돌리기 기회:0", text(activity, R.id.tvUndoCount));

        RewardedVideoAd.setReward("undo", 0);
        activity = undoAdPopup();
        click(activity, R.id.btnUndoAdOk);
        assertEquals("되돌리기 기회:0", text(activity, R.id.tvUndoCount));
    }

    @Test
    public void popupClosesOnNoAndCtrlAAndSaysWhenNoAdIsLoaded() {
        MainActivity activity = undoAdPopup();
        click(activity, R.id.btnUndoAdNo);
        assertFalse(visible(activity, R.id.layoutUndoAd));
        click(activity, R.id.btnUndo);
        // Ctrl+A closes the reopened popup, just as the No button did.
        ctrl(activity, KeyEvent.KEYCODE_A);
        assertFalse(visible(activity, R.id.layoutUndoAd));

        PreferenceUtil.setUnlock(context, true);     // no ads were set up, so none is loaded
        activity = undoAdPopup();
        click(activity, R.id.btnUndoAdOk);
        // With unlock set before launch no rewarded ad was loaded, so Ok shows this toast and
        // leaves the popup open.
        assertTrue(ShadowToast.showedToast("아직 광고가 준비되지 않았습니다.\n잠시 후 다시 시도해주세요."));
        assertTrue(visible(activity, R.id.layoutUndoAd));
    }

    @Test
    public void adRemovalBuysNothingWithoutPlayStore() {
        MainActivity activity = launch();
        // Clears the toast from launch, so the count below covers only the button click.
        ShadowToast.reset();
        activity.findViewById(R.id.btnAdRemove).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(CONNECTION_TOAST, ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceUtil.isUnlock(activity));
        assertEquals("광고 제거 구매", text(activity, R.id.btnAdRemove));
    }
}
