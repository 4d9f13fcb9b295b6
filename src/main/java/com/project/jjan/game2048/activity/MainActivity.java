/*
 * Runs a tile-merging board game screen with a start menu, the board, a give-up popup, a
 * watch-an-ad-to-undo popup and a ranking popup, all switched by visibility and three boolean
 * flags. Flings on the game layout and Ctrl+letter keys become GameBoardView moves. Before each
 * move the board is snapshotted into mHistoryDatas, which is written to preferences per level, and
 * undo pops the last snapshot. Each score refresh compares against the per-level best score,
 * stores any new best and sends it to the server on a new thread. The ranking popup loads the
 * user's own rank and a paged list through AsyncTasks, with mRankingListTask allowing one page
 * request at a time.
 */
package com.project.jjan.game2048.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.project.jjan.game2048.R;
import com.project.jjan.game2048.adapter.RankingListAdapter;
import com.project.jjan.game2048.adapter.SpinnerAdapter;
import com.project.jjan.game2048.data.HistoryData;
import com.project.jjan.game2048.data.RankingData;
import com.project.jjan.game2048.network.MySqlParser;
import com.project.jjan.game2048.util.FunctionUtil;
import com.project.jjan.game2048.util.PayUtil;
import com.project.jjan.game2048.util.PreferenceUtil;
import com.project.jjan.game2048.view.GameBoardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * mIsGaming and the popup flags together choose what Back, the Ctrl shortcuts and flings do, so
 * each new screen state needs a flag checked in those handlers.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Assigned when the activity object is constructed, before onCreate, and used as the Context
     * for preferences, toasts, dialogs and server requests.
     */
    private Context mContext = this;

    private LinearLayout mLayoutMenu;               // 게임 시작 화면 : 시작 버튼
    private LinearLayout mLayoutGame;               // 실제 게임판 레이아웃
    private LinearLayout mLayoutRefresh;            // 포기 팝업 레이아웃
    private LinearLayout mLayoutUndoAd;             // 광고보고 되돌리기 팝업 레이아웃
    private RelativeLayout mLayoutRank;             // 랭킹 리스트 팝업 레이아웃
    private LinearLayout mLayoutTutorial;           // 튜토리얼

    private GameBoardView mGameBoard;               // 게임판

    private TextView mTvLevel;                      // 레벨
    private TextView mTvScore;                      // 점수
    private TextView mTvBestScore;                  // 최고 점수
    private TextView mTvUndoCount;                  // 되돌리기 기회 숫자
    private TextView mTvUserName;                   // 유저 이름
    private TextView mTvMyRankingName;              // 내 랭킹 이름
    private TextView mTvMyRankingScore;             // 내 랭킹 점수
    private TextView mTvMyRanking;                  // 내 랭킹 순위
    private Spinner mSpinLevel;                     // 레벨 스피너
    private Button mBtnAdRemove;                     // 광고제거 버튼

    /**
     * Pixel value computed from 30dp in initView; setViewValue subtracts it from both sides of the
     * screen width to size the board.
     */
    private int margin;                             // 게임판의 여백

    /**
     * These flags mirror the visibility of their layouts: the show and hide methods always set
     * both together, and onBackPressed, onKeyDown and stopGame read the flags rather than the
     * views.
     */
    private boolean mIsRefreshPopup = false;        // 포기 팝업 표시 여부
    private boolean mIsUndoAdPopup = false;         // 광고보고 되돌리기 팝업 표시 여부
    private boolean mIsRankingPopup = false;        // 랭킹 팝업 표시 여부

    /**
     * Snapshots taken before each move, so the last element is the state to return to on undo.
     * startGame replaces this list with the one stored for the current level, and every change is
     * written back through savePreferenceHistoryDatas.
     */
    private List<HistoryData> mHistoryDatas;        // 되돌리기 히스토리

    /**
     * Stays null when the app starts unlocked, because only initAdmob assigns it.
     */
    private RewardedVideoAd mRewardedVideoAd;       // 동영상 광고

    private GestureDetector mGestureDetector;       // 제스쳐 디덱터

    /**
     * Kept between 1 and 5 by onLevelDown and onLevelUp; it selects the box count, the label text
     * and which per-level preference keys are read and written.
     */
    private int mGameLevel = 2;                     // 현재 게임 레벨 (1:3x3, 2:4x4, 3:5x5, 4:6x6, 5:8x8)
    /**
     * Starts at 0, so the menu shows 0 until startGame loads the stored best for the chosen level.
     */
    private long mBestScore = 0;                    // 현재 게임 레벨의 베스트 점수
    private boolean mIsGaming = false;              // 현재 게임 중인지 체크

    private RankingListAdapter mRankingListAdapter;
    /**
     * Non-null only while a page request is pending. Setting it to null when the spinner changes
     * or the popup closes makes the pending task's result be dropped, because onPostExecute
     * compares itself with this field.
     */
    private RankingListAsyncTask mRankingListTask;  // 불러오는 중인 랭킹 목록 요청

    private RecyclerView mRvRankingList;
    private ProgressBar mProgressBar;

    /**
     * Created once in initView and reused by the rename dialog, so text typed earlier stays in the
     * box the next time the dialog opens.
     */
    private EditText editText;
    private AlertDialog dialog;

    /**
     * ANDROID_ID of the device, used as the user key both when saving a best score and when asking
     * for the user's own rank.
     */
    private String uniqueId;
    private PayUtil mPayUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initListener and setViewValue, since both use the views and
        // objects it looks up and creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        hideStatusBar();
        hideActionBar();

        // The unlock state is read once at launch; if the app starts unlocked the ads are never
        // initialised and the banner is only hidden.
        if (!FunctionUtil.isUnlock(mContext)) {
            initAdmob();
        } else {
            hideAdmob();
        }
        initView();
        initListener();
        setViewValue();

        // Polls the billing connection up to 10 times, 300 ms apart (about 3 seconds). It sends
        // message 0 when connected and message 1 if every attempt fails, so the handler updates
        // the UI on the main thread.
        new Thread(() -> {
            for (int i=0; i<10; i++) {
                try {
                    if (mPayUtil.isConnected()) {
                        handler.sendEmptyMessage(0);
                        return;
                    } else {
                        Thread.sleep(300);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on to the next attempt.
                    e.printStackTrace();
                }
            }
            handler.sendEmptyMessage(1);
        }).start();

        // 튜토리얼 표시 여부
        mLayoutTutorial.setVisibility(!PreferenceUtil.isTutorial(mContext) ? View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and may touch views. Message 0 refreshes the ad-removal button label and any other
     * message shows a connection warning. onClick also sends 0 after an unlock.
     */
    Handler handler = new Handler(msg -> {
       if (msg.what == 0) {
           SkuDetails skuDetail = mPayUtil.getSkuUnlock();
           // With no product details the purchase label is shown whatever the stored unlock flag
           // says.
           if (skuDetail == null) {
               mBtnAdRemove.setText("광고 제거 구매");
           } else {
               boolean isUnlock = PreferenceUtil.isUnlock(mContext);
               mBtnAdRemove.setText(isUnlock ? "광고 제거됨" : "광고 제거 구매");
           }
        } else {
           FunctionUtil.showToast(mContext, "인터넷 연결 상태가 원활하지 않습니다!");
        }
        // Returning false lets the Handler's own handleMessage run afterwards, which does nothing
        // for a plain Handler.
        return false;
    });

    @Override
    public void onBackPressed() {
        // During a game, stopGame first closes an open popup and only ends the game when no popup
        // is open, so Back steps out one layer at a time.
        if (mIsGaming) {
            // 게임 중인경우 게임을 종료처리
            stopGame();
        }
        else if (mIsRankingPopup) {
            hideRankingPopup();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only Ctrl+letter combinations are handled; any key without Ctrl goes straight to the
        // default handling.
        final int metaState = event.getMetaState();
        if ((metaState & KeyEvent.META_CTRL_ON) == 0) {
            return super.onKeyDown(keyCode, event);
        }

        // C, D, E and F move up, down, left and right during a game; in the menu E and F lower or
        // raise the level. G opens the give-up popup, H undoes, B confirms or starts and stops,
        // and A cancels a popup.
        switch (keyCode) {
            case KeyEvent.KEYCODE_C:
                if(mIsGaming) {
                    // The snapshot is taken before the move, so undo returns to the board as it
                    // was before this key.
                    saveHistory();
                    mGameBoard.moveUp();
                }
                break;
            case KeyEvent.KEYCODE_D:

                if(mIsGaming) {
                    saveHistory();
                    mGameBoard.moveDown();
                }
                break;
            case KeyEvent.KEYCODE_E:

                if(mIsGaming) {
                    saveHistory();
                    mGameBoard.moveLeft();
                }
                else
                    onLevelDown();

                break;
            case KeyEvent.KEYCODE_F:

                if(mIsGaming) {
                    saveHistory();
                    mGameBoard.moveRight();
                }
                else
                    onLevelUp();

                break;
            case KeyEvent.KEYCODE_G:
                if(mIsGaming)
                    showRefreshPopup();
                break;
            case KeyEvent.KEYCODE_H:
                if(mIsGaming)
                    undoGame();
                break;
            case KeyEvent.KEYCODE_B:

                // B confirms whichever popup is open; with none open it leaves the game, and from
                // the menu it starts one.
                if(mIsGaming) {
                    if(mIsRefreshPopup)
                        onRefreshOk();
                    else if(mIsUndoAdPopup)
                        onUndoAdOk();
                    else
                        stopGame();
                }
                else
                    startGame();

                break;
            case KeyEvent.KEYCODE_A:
                if(mIsGaming) {
                    if (mIsRefreshPopup)
                        onRefreshNo();
                    else if (mIsUndoAdPopup)
                        onUndoAdNo();
                }
                break;
        }

        // Refreshes the score after any handled key during a game, which also stores and uploads a
        // new best score.
        if(mIsGaming)
            inputScoreTextView();

        // The default handling still runs after a shortcut is handled here.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 상태바 숨기기
     */
    private void hideStatusBar() {
        // FLAG_FULLSCREEN hides the status bar and FLAG_LAYOUT_NO_LIMITS lets the window extend
        // past the screen decorations.
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        getWindow().addFlags(flag);
    }


    /**
     * 액션바 숨기기
     */
    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
    }


    /**
     * 광고 설정 (애드몹)
     */
    private void initAdmob() {
        // 애드몹 초기화
        MobileAds.initialize(mContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // 배너 광고
        AdView adView = findViewById(R.id.adView);
        // Loads the banner ad, which only happens when the app started locked.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // 되돌리기 보상 동영상 광고를 위해 초기화처리
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener reloads a new video each time one closes, so the next undo-ad request can
        // be served. It grants undo chances only through onRewarded.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {

            }
            @Override
            public void onRewardedVideoAdClosed() {
                // 다시 광고를 준비한다
                mRewardedVideoAd.loadAd(getString(R.string.rewardUnitId), new AdRequest.Builder().build());
            }

            @Override
            public void onRewarded(RewardItem reward) {
                // Only an "undo" reward with a positive amount counts. If the app is unlocked by
                // then, the amount is replaced by 10. For example, a reward of 1 adds 1 when
                // locked and 10 when unlocked.
                if(reward.getType().equals("undo")) {
                    int addCount = reward.getAmount();
                    if(addCount > 0) {
                        if(FunctionUtil.isUnlock(mContext)) {
                            addCount = 10;
                        }
                        FunctionUtil.showToast(mContext, String.format(Locale.getDefault(), "되돌리기 기회가 %d회 추가되었습니다.", addCount));
                        // Adds the chances to the board's own counter and then redraws the label
                        // from that counter.
                        mGameBoard.addUndoCount(addCount);
                        inputUndoCountTextView();
                    }
                }
            }
            @Override
            public void onRewardedVideoAdOpened() {
            }
            @Override
            public void onRewardedVideoStarted() {
            }
            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
            }
            @Override
            public void onRewardedVideoCompleted() {
            }
            @Override
            public void onRewardedVideoAdLeftApplication() {
            }
        });
        // 동영상 광고 로딩
        mRewardedVideoAd.loadAd(getString(R.string.rewardUnitId), new AdRequest.Builder().build());
    }


    /**
     * 광고 숨기기 (애드몹)
     */
    private void hideAdmob() {
        AdView adView = findViewById(R.id.adView);
        // INVISIBLE keeps the banner's space in the layout, so the rest of the screen does not
        // shift.
        adView.setVisibility(View.INVISIBLE);
    }


    /**
     * 컨트롤러 초기화
     */
    private void initView() {
        // 게임판의 좌우 여백을 30dp로 설정
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());    // 30dp
        // Starts empty so saveHistory and stopGame can use it before startGame loads the stored
        // list.
        mHistoryDatas = new ArrayList<>();

        // The polling thread in onCreate waits on this object's connection to decide what the
        // ad-removal button says.
        mPayUtil = new PayUtil(this);
        uniqueId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        mLayoutMenu = findViewById(R.id.layoutMenu);
        mLayoutGame = findViewById(R.id.layoutGame);
        mLayoutRefresh = findViewById(R.id.layoutRefresh);
        mLayoutUndoAd = findViewById(R.id.layoutUndoAd);
        mLayoutRank = findViewById(R.id.layoutRank);
        mLayoutTutorial = findViewById(R.id.layoutTutorial);
        mGameBoard = findViewById(R.id.gameBoard);

        mTvLevel = findViewById(R.id.tvLevel);
        mTvScore = findViewById(R.id.tvScore);
        mTvBestScore = findViewById(R.id.tvBestScore);
        mTvUndoCount = findViewById(R.id.tvUndoCount);
        mTvUserName = findViewById(R.id.tvUserName);
        mTvMyRankingName = findViewById(R.id.tvMyRankingName);
        mTvMyRankingScore = findViewById(R.id.tvMyRankingScore);
        mTvMyRanking = findViewById(R.id.tvMyRanking);
        mSpinLevel = findViewById(R.id.spinLevel);
        mBtnAdRemove = findViewById(R.id.btnAdRemove);

        mRvRankingList = findViewById(R.id.rvRankingList);
        // Item changes do not change the list's own size, which lets RecyclerView skip
        // re-measuring it.
        mRvRankingList.setHasFixedSize(true);
        mRvRankingList.setLayoutManager(new LinearLayoutManager(mContext));

        mProgressBar = findViewById(R.id.progressBar);

        editText = new EditText(mContext);
        // Confirming with an empty box picks a random name; any other text is stored as typed and
        // shown on the label. Cancel changes nothing.
        dialog = new AlertDialog.Builder(mContext)
                .setTitle("이름 변경")
                .setCancelable(true)
                .setView(editText)
                .setNegativeButton("취소", null)
                .setPositiveButton("확인", (dialogInterface, which) -> {
                    String name;
                    if(editText.getText().toString().isEmpty())
                        name = getRandomUserName();
                    else
                        name = editText.getText().toString();
                    PreferenceUtil.setUserName(mContext, name);
                    mTvUserName.setText(name);
                }).create();
    }


    /**
     * 리스너 생성
     */
    private void initListener() {
        // Every touch on the game layout goes to the gesture detector. Returning true consumes the
        // event, so the layout keeps receiving the rest of the gesture even though onDown returns
        // false.
        mLayoutGame.setOnTouchListener((v, event) -> {
            mGestureDetector.onTouchEvent(event);
            return true;
        });

        // The spinner chooses which level's ranking is shown, as position + 1. The list is cleared
        // and any pending page dropped, so the new list starts again at row 0.
        mSpinLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 랭킹 목록 삭제하고 새롭게 로딩
                mRankingListAdapter.clearRankingDatas();
                mRankingListTask = null;
                loadMyRanking();
                loadRankingList();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mRvRankingList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Loads the next page once the last item is fully visible.
                // findLastCompletelyVisibleItemPosition returns -1 when nothing is fully shown,
                // and an empty list gives a last index of -1, so the position check keeps either
                // case from loading. For example, with 10 rows and row 9 fully visible, the next
                // page starts at row 10.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int position = layoutManager.findLastCompletelyVisibleItemPosition();
                int itemTotalCount = mRankingListAdapter.getItemCount()-1;
                if (position >= 0) {
                    // 마지막 아이템인 경우 데이터 더 읽어온다
                    if (position == itemTotalCount) {
                        loadRankingList();
                    }
                }
            }
        });

        // Only onFling acts; the other callbacks return false or do nothing.
        mGestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }
            @Override
            public void onShowPress(MotionEvent e) {
            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
            @Override
            public void onLongPress(MotionEvent e) {
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored on the menu screen.
                if(!mIsGaming)
                    return false;

                // The pre-move state is saved first so it can be compared with the board after the
                // move.
                saveHistory();

                float x1 = e1.getX(), y1 = e1.getY();                   // 터치 시작 x, y
                float x2 = e2.getX(), y2 = e2.getY();                   // 터치 끝 x, y
                // Direction comes from the vector between where the gesture started and where it
                // ended, not from its velocity.
                Direction direct = getDirection(x1, y1, x2, y2);            // 방향

                switch (direct) {
                    case up:
                        mGameBoard.moveUp();
                        break;
                    case down:
                        mGameBoard.moveDown();
                        break;
                    case left:
                        mGameBoard.moveLeft();
                        break;
                    case right:
                        mGameBoard.moveRight();
                        break;
                }

                inputScoreTextView();

                // If the move changed no tile, the snapshot just added is removed, so a move that
                // changes nothing does not cost an undo step. With a single snapshot the check is
                // skipped and that snapshot stays.
                if(mHistoryDatas.size() >= 2) {
                    int[] arrPrev = mHistoryDatas.get(mHistoryDatas.size()-1).getArrGameStatus();
                    int[] arrNow = mGameBoard.getArrGameStatus();

                    boolean isChanged = false;      // 변화가 있는지 체크
                    // Compares the saved and current tile arrays index by index and stops at the
                    // first difference.
                    for(int i=0; i<arrPrev.length; i++) {
                        if(arrPrev[i] != arrNow[i]) {   // 변화가 있을경우
                            isChanged = true;
                            break;
                        }
                    }
                    if(!isChanged)  // 변화가 없으면 히스토리에서 제거한다.
                        mHistoryDatas.remove(mHistoryDatas.size()-1);
                }
                return false;
            }
        });
    }


    /**
     * 뷰의 필요 값 설정
     */
    private void setViewValue() {
        // 레이아웃 표시
        mLayoutMenu.setVisibility(View.VISIBLE);
        // Only the menu is visible at start; the game, popups and ranking appear through their own
        // show methods.
        mLayoutGame.setVisibility(View.INVISIBLE);
        mLayoutRefresh.setVisibility(View.INVISIBLE);
        mLayoutUndoAd.setVisibility(View.INVISIBLE);
        mLayoutRank.setVisibility(View.INVISIBLE);

        // 게임판 크기 설정
        int boardWidth = getResources().getDisplayMetrics().widthPixels - (margin*2);
        // The board is square and as wide as the screen minus both margins. For example, a 1080 px
        // wide screen at density 3 gives a 90 px margin and a 900 x 900 board.
        mGameBoard.setSize(boardWidth, boardWidth);

        // 텍스트 표시
        mTvLevel.setText(getLevelText());
        mTvScore.setText("0");
        mTvBestScore.setText(String.valueOf(mBestScore));
        // A missing or empty stored name is replaced with a random one and written back, so the
        // same name is shown on later launches.
        String name = PreferenceUtil.getUserName(mContext);
        if(name==null || name.isEmpty())
            name = getRandomUserName();
        PreferenceUtil.setUserName(mContext, name);
        mTvUserName.setText(name);
        // Left blank until MyRankingAsyncTask fills in the user's own rank.
        mTvMyRankingName.setText("");
        mTvMyRankingScore.setText("");
        mTvMyRanking.setText("");

        // 스피너 데이터 설정
        SpinnerAdapter spinAdapter = new SpinnerAdapter(mContext, getResources().getStringArray(R.array.arrLevels));
        // Spinner positions run from 0, and the ranking code adds 1 to turn a position into a
        // level.
        mSpinLevel.setAdapter(spinAdapter);

        // 랭킹 리사이클러뷰 어댑터 설정
        mRankingListAdapter = new RankingListAdapter(new ArrayList<>());
        // Starts with an empty list that ranking pages are appended to.
        mRvRankingList.setAdapter(mRankingListAdapter);

        // Stays hidden until showRankingPopup, and the first finished page request hides it again.
        mProgressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * 방향값 구하기
     * @param x1 시작 x
     * @param y1 시작 y
     * @param x2 끝 x
     * @param y2 끝 y
     * @return 방향
     */
    private Direction getDirection(float x1, float y1, float x2, float y2) {
        // Converts the swipe to an angle in degrees, then maps that angle to one of four
        // directions.
        double angle = getAngle(x1, y1, x2, y2);
        return Direction.fromAngle(angle);
    }

    /**
     * 각도 구하기
     * @param x1 시작 x
     * @param y1 시작 y
     * @param x2 끝 x
     * @param y2 끝 y
     * @return 각도
     */
    private double getAngle(float x1, float y1, float x2, float y2) {
        // The y difference is reversed (y1 - y2) because screen y grows downward, so an upward
        // swipe gives a positive angle. Adding pi and then 180 degrees and taking the result mod
        // 360 maps atan2's range into [0, 360). For example, a straight up swipe gives atan2(300,
        // 0) = pi/2, then 3pi/2 = 270, and (270 + 180) % 360 = 90. A swipe to the right gives 0
        // and one to the left gives 180.
        double rad = Math.atan2(y1-y2,x2-x1) + Math.PI;
        return (rad*180/Math.PI + 180)%360;
    }

    /**
     * 방향 열거형 선언
     */
    private enum Direction {
        up,
        down,
        left,
        right;

        /**
         * 각도로 방향 구하기
         * @param angle 각도
         * @return 방향
         */
        public static Direction fromAngle(double angle) {
            // The ranges are [45,135) for up, [0,45) or [315,360) for right and [225,315) for
            // down; everything else, including [135,225), is left. So 45 counts as up, 135 as
            // left, 225 as down and 315 as right.
            if(inRange(angle, 45, 135)) {
                return up;
            }
            else if(inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return right;
            }
            else if(inRange(angle, 225, 315)) {
                return down;
            }
            else {
                return left;
            }
        }

        /**
         * 범위에 해당하는 지 여부
         * @param angle 각도
         * @param init 시작
         * @param end 끝
         * @return 해당하면 true, 아니면 false
         */
        private static boolean inRange(double angle, float init, float end) {
            // The range includes init and excludes end, so each boundary angle falls in exactly
            // one range.
            return (angle >= init) && (angle < end);
        }
    }

    /**
     * 레벨에 해당하는 상자(Box)의 개수 반환
     * @return 상자의 개수
     */
    private int getLevelBoxCount() {
        // Any level outside 1 to 5 falls back to 16 boxes (4 x 4).
        int boxCount = 16;
        switch (mGameLevel) {
            case 1: // 3x3
                boxCount = 9;
                break;
            case 2: // 4x4
                boxCount = 16;
                break;
            case 3: // 5x5
                boxCount = 25;
                break;
            case 4: // 6x6
                boxCount = 36;
                break;
            case 5: // 8x8
                boxCount = 64;
                break;
        }
        return boxCount;
    }

    /**
     * 현재 레벨의 게임판 표시 텍스트를 반환한다 (ex. 3x3)
     * @return 게임판 크기 (AxA)
     */
    private String getLevelText() {
        // A level outside 1 to 5 gives an empty label.
        String levelText = "";
        switch (mGameLevel) {
            case 1: // 3x3
                levelText = "3 x 3";
                break;
            case 2: // 4x4
                levelText = "4 x 4";
                break;
            case 3: // 5x5
                levelText = "5 x 5";
                break;
            case 4: // 6x6
                levelText = "6 x 6";
                break;
            case 5: // 8x8
                levelText = "8 x 8";
                break;
        }
        return levelText;
    }

    /**
     * 레벨 감소처리
     */
    private void onLevelDown() {
        // Changes only the level and its label; the board is rebuilt at the new size on the next
        // startGame.
        if(mGameLevel > 1) {
            mGameLevel--;
            // 게임판의 크기 표시 문구 갱신
            mTvLevel.setText(getLevelText());
        }
    }

    /**
     * 레벨 증가처리
     */
    private void onLevelUp() {
        // Level 5 is the largest; further increases are ignored.
        if(mGameLevel < 5) {
            mGameLevel++;
            // 게임판의 크기 표시 문구 갱신
            mTvLevel.setText(getLevelText());
        }
    }

    /**
     * 게임 시작
     */
    private void startGame() {

        // A fresh board comes first, with 3 undo chances or 10 when unlocked. A stored game then
        // overwrites it if one exists.
        mGameBoard.startNewGame(getLevelBoxCount());
        mGameBoard.setUndoCount(!FunctionUtil.isUnlock(mContext)?3:10);

        // Loads this level's stored snapshots. If there are more than one, the last entry is the
        // board saved by stopGame: the board is restored to it along with its undo count, and the
        // entry is removed so undo only walks back through real moves. For example, 5 stored
        // entries resume the fifth and leave 4 to undo.
        mHistoryDatas = getHistoryDatas();
        if(mHistoryDatas!=null && mHistoryDatas.size()>1) {
            mGameBoard.undoGame(mHistoryDatas.get(mHistoryDatas.size()-1));
            mGameBoard.setUndoCount(mHistoryDatas.get(mHistoryDatas.size()-1).getUndoCount());
            mHistoryDatas.remove(mHistoryDatas.size()-1);
        }

        // 게임 레벨에 따른 최고 점수 반환
        if(mGameLevel == 1)
            mBestScore = PreferenceUtil.getBestScore1(mContext);
        else if(mGameLevel == 2)
            mBestScore = PreferenceUtil.getBestScore2(mContext);
        else if(mGameLevel == 3)
            mBestScore = PreferenceUtil.getBestScore3(mContext);
        else if(mGameLevel == 4)
            mBestScore = PreferenceUtil.getBestScore4(mContext);
        else if(mGameLevel == 5)
            mBestScore = PreferenceUtil.getBestScore5(mContext);

        // 최고 점수 텍스트 설정
        mTvBestScore.setText(String.valueOf(mBestScore));

        // Redraws the labels after any restore; a restored score above the stored best is saved as
        // the new best here.
        inputScoreTextView();
        inputUndoCountTextView();

        // Hides the name label during play, and stopGame shows it again.
        mLayoutMenu.setVisibility(View.INVISIBLE);
        mLayoutGame.setVisibility(View.VISIBLE);
        mTvUserName.setVisibility(View.INVISIBLE);

        // Set last, so flings and game keys only act once the board and labels are ready.
        mIsGaming = true;
    }

    /**
     * 게임 종료
     */
    private void stopGame() {
        // Only one popup is closed per call and the game keeps running; a later call ends the
        // game.
        if(mIsRefreshPopup) { // 포기 팝업이 나와 있는 경우 포기창 종료
            hideRefreshPopup();
            return;
        }
        if(mIsUndoAdPopup) { // 광고보고 되돌리기 창 나와 있는 경우 창 종료
            hideUndoAdPopup();
            return;
        }

        // The final board is not yet in the list, because snapshots are taken before moves, so it
        // is saved here for startGame to resume. An empty list means no move was made, and nothing
        // is saved.
        if(mHistoryDatas.size() > 0) {
            saveHistory();
        }
        mLayoutMenu.setVisibility(View.VISIBLE);
        mLayoutGame.setVisibility(View.INVISIBLE);
        mTvUserName.setVisibility(View.VISIBLE);
        // Clearing the flag stops flings and makes the Ctrl keys act on the menu again.
        mIsGaming = false;

    }

    /**
     * 점수 텍스트 갱신
     */
    private void inputScoreTextView() {
        // Called after every move, undo and reset; a score above the current best is stored and
        // uploaded before the label is set.
        long score = mGameBoard.getScore();
        if(score > mBestScore) { // 최고점수보다 클 경우 최고점수 갱신 처리
            inputBestScoreTextView(score);
        }
        mTvScore.setText(String.valueOf(score));
    }


    /**
     * 최고 점수 텍스트 갱신
     */
    private void inputBestScoreTextView(long bestScore) {
        // Updates the field, the per-level preference and the label. The upload runs on a new
        // thread for every new best, so consecutive scoring moves can each send a request.
        mBestScore = bestScore;

        if(mGameLevel == 1)
            PreferenceUtil.setBestScore1(mContext, bestScore);
        else if(mGameLevel == 2)
            PreferenceUtil.setBestScore2(mContext, bestScore);
        else if(mGameLevel == 3)
            PreferenceUtil.setBestScore3(mContext, bestScore);
        else if(mGameLevel == 4)
            PreferenceUtil.setBestScore4(mContext, bestScore);
        else if(mGameLevel == 5)
            PreferenceUtil.setBestScore5(mContext, bestScore);

        mTvBestScore.setText(String.valueOf(bestScore));

        // The name is read from the label here, before the thread starts, so the background thread
        // does not touch the view.
        String userName = mTvUserName.getText().toString();
        new Thread(() -> {
            MySqlParser parser = new MySqlParser(mContext);
            parser.requestSaveScore(uniqueId, userName, bestScore, mGameLevel);
        }).start();
    }

    /**
     * 되돌리기 횟수 텍스트 갱신
     */
    private void inputUndoCountTextView() {
        // Shows the board's own undo counter, which is the single source for the number.
        mTvUndoCount.setText(String.format(Locale.getDefault(), "되돌리기 기회:%s", mGameBoard.getUndoCount()));
    }

    /**
     * 게임 레벨에 따른 되돌리기 히스토리 가져오기
     * @return 되돌리기 히스토리
     */
    private List<HistoryData> getHistoryDatas() {
        // Stays null if the level is outside 1 to 5.
        List<HistoryData> arrHistory = null;

        if(mGameLevel == 1)
            arrHistory = PreferenceUtil.getLevel1HistoryDatas(mContext);
        else if(mGameLevel == 2)
            arrHistory = PreferenceUtil.getLevel2HistoryDatas(mContext);
        else if(mGameLevel == 3)
            arrHistory = PreferenceUtil.getLevel3HistoryDatas(mContext);
        else if(mGameLevel == 4)
            arrHistory = PreferenceUtil.getLevel4HistoryDatas(mContext);
        else if(mGameLevel == 5)
            arrHistory = PreferenceUtil.getLevel5HistoryDatas(mContext);

        return arrHistory;
    }

    /**
     * 히스토리 데이터 추가
     */
    private void saveHistory() {
        // The snapshot holds the tile status array, box data, score and undo count. The list is
        // persisted after every addition, so the stored copy matches the in-memory list.
        HistoryData data = new HistoryData(mGameBoard.getArrGameStatus(), mGameBoard.getBoxDatas(), mGameBoard.getScore(), mGameBoard.getUndoCount());
        mHistoryDatas.add(data);
        savePreferenceHistoryDatas();
    }

    /**
     * 되돌리기 히스토리 제거
     */
    private void clearHistory() {
        // Also persists the empty list, so the next startGame for this level begins fresh instead
        // of resuming.
        mHistoryDatas.clear();
        savePreferenceHistoryDatas();
    }

    /**
     * 이전 단계로 게임을 되돌리는 메소드
     */
    private void undoGame() {
        // Undo only works in a game. With no chances left it offers the ad popup instead, and no
        // snapshot is used.
        if(!mIsGaming)
            return;
        if(mGameBoard.getUndoCount() <= 0) { // 되돌리기 횟수가 남아 있지 않을 경우
            showUndoAdPopup();
            return;
        }
        // With an empty history nothing happens and no chance is spent. Otherwise the last
        // snapshot is applied, one chance is spent and the snapshot is removed. For example, 3
        // chances and 2 snapshots become 2 and 1.
        int historyCount = mHistoryDatas.size();
        if(historyCount > 0) {
            HistoryData data = mHistoryDatas.get(historyCount-1);   // 마지막 데이터를 가져온다
            mGameBoard.undoGame(data);                           // 보드에 데이터 반영
            mGameBoard.addUndoCount(-1);                            // 되돌리기 횟수 1 감소
            mHistoryDatas.remove(historyCount-1);                   // 마지막 데이터를 배열에서 제거
            inputScoreTextView();
            inputUndoCountTextView();

            savePreferenceHistoryDatas();
        }
    }

    /**
     * 되돌리기 데이터를 프리퍼런스에 저장
     */
    private void savePreferenceHistoryDatas() {
        // Writes under the key for the current level, so each level keeps its own game in
        // progress.
        if(mGameLevel == 1) {
            PreferenceUtil.setLevel1HistoryDatas(mContext, mHistoryDatas);
        }
        else if(mGameLevel == 2) {
            PreferenceUtil.setLevel2HistoryDatas(mContext, mHistoryDatas);
        }
        else if(mGameLevel == 3) {
            PreferenceUtil.setLevel3HistoryDatas(mContext, mHistoryDatas);
        }
        else if(mGameLevel == 4) {
            PreferenceUtil.setLevel4HistoryDatas(mContext, mHistoryDatas);
        }
        else if(mGameLevel == 5) {
            PreferenceUtil.setLevel5HistoryDatas(mContext, mHistoryDatas);
        }
    }

    /**
     * 포기 팝업 표시 메소드
     */
    private void showRefreshPopup() {
        // The popup only opens during a game; onKeyDown and stopGame read the flag to route
        // confirm and cancel.
        if(!mIsGaming)
            return;
        mLayoutRefresh.setVisibility(View.VISIBLE);
        mIsRefreshPopup = true;
    }

    /**
     * 포기 팝업 숨기기 메소드
     */
    private void hideRefreshPopup() {
        // Clearing the flag makes the next Back or Ctrl+B act on the game again.
        mLayoutRefresh.setVisibility(View.INVISIBLE);
        mIsRefreshPopup = false;
    }

    /**
     * 포기 팝업 OK버튼 눌림 처리
     */
    private void onRefreshOk() {
        // Giving up rebuilds the board at the current size with a full set of undo chances; the
        // stored best score is left unchanged.
        hideRefreshPopup();
        mGameBoard.startNewGame(getLevelBoxCount()); // 게임보드 초기화
        mGameBoard.setUndoCount(!FunctionUtil.isUnlock(mContext)?3:10);              // 되돌리기 횟수 (광고 제거 시 10회, 아니면 3회)
        inputScoreTextView();
        inputUndoCountTextView();

        // Without this, the next startGame would restore the abandoned game from the stored
        // snapshots.
        clearHistory();                     // 되돌리기 데이터 초기화
    }

    /**
     * 포기 팝업 No버튼 눌림 처리
     */
    private void onRefreshNo() {
        hideRefreshPopup();
    }


    /**
     * 광고보고 되돌리기 팝업창 표시 메소드
     */
    private void showUndoAdPopup() {
        // Shown only during a game, from undoGame when the undo counter is at zero.
        if(!mIsGaming)
            return;
        mLayoutUndoAd.setVisibility(View.VISIBLE);
        mIsUndoAdPopup = true;
    }

    /**
     * 광고보고 되돌리기 팝업창 숨기기 메소드
     */
    private void hideUndoAdPopup() {
        mLayoutUndoAd.setVisibility(View.INVISIBLE);
        mIsUndoAdPopup = false;
    }

    /**
     * 광고보고 되돌릭기 팝업창 OK버튼 눌림 처리
     */
    private void onUndoAdOk() {
        // 광고 제거 상태로 시작한 경우 동영상 광고가 초기화되지 않는다
        if(mRewardedVideoAd == null || !mRewardedVideoAd.isLoaded()) {
            FunctionUtil.showToast(mContext, "아직 광고가 준비되지 않았습니다.\n잠시 후 다시 시도해주세요.");
            return;
        }
        // The undo chances arrive later through onRewarded; the popup closes only once the video
        // has actually been shown.
        mRewardedVideoAd.show();

        hideUndoAdPopup();
    }


    /**
     * 광고보고 되돌리기 팝업창 No버튼 눌림 처리
     */
    private void onUndoAdNo() {
        hideUndoAdPopup();
    }


    /**
     * 무작위 유저 이름 생성
     * @return 랜덤 유저명
     */
    private String getRandomUserName() {
        // Math.random() is in [0,1), so the index is 0 to 9 and picks one of the first ten names.
        int nameIndex = (int) (Math.random()*10);
        String strName = "";

        if (nameIndex == 0)
            strName = "익명의 호랑이";
        else if (nameIndex == 1)
            strName = "익명의 사자";
        else if (nameIndex == 2)
            strName = "익명의 펭귄";
        else if (nameIndex == 3)
            strName = "익명의 고양이";
        else if (nameIndex == 4)
            strName = "익명의 강아지";
        else if (nameIndex == 5)
            strName = "익명의 민달팽이";
        else if (nameIndex == 6)
            strName = "익명의 토끼";
        else if (nameIndex == 7)
            strName = "익명의 미어캣";
        else if (nameIndex == 8)
            strName = "익명의 부엉이";
        else if (nameIndex == 9)
            strName = "익명의 도마뱀";
        else
            strName = "익명의 똘똘이";

        // A number from 0 to 9999, zero-padded to four digits; for example 42 becomes "0042".
        int numbering = (int) (Math.random()*10000);
        return String.format(Locale.getDefault(),"%s %04d", strName, numbering);
    }


    /**
     * 유저명 입력받는 다이얼로그 표시
     */
    private void showUserNameDialog() {
        // Reuses the dialog built in initView; its confirm button saves the name.
        dialog.show();
    }

    /**
     * 랭킹보기 버튼 눌림 처리
     */
    private void showRankingPopup() {
        // The spinner is hidden only by the list task's onPostExecute, once the first page request
        // finishes.
        mProgressBar.setVisibility(View.VISIBLE);

        mLayoutRank.setVisibility(View.VISIBLE);
        mIsRankingPopup = true;
        loadMyRanking();
        loadRankingList();
    }

    /**
     * 랭킹창 닫기 버튼 눌림 처리
     */
    private void hideRankingPopup() {
        // Emptying the list and dropping the pending task makes the next opening start again at
        // row 0 and discards any late result.
        mLayoutRank.setVisibility(View.INVISIBLE);
        mRankingListAdapter.clearRankingDatas();
        mRankingListTask = null;
        mIsRankingPopup = false;
    }

    /**
     * 서버로부터 자신의 랭킹 정보 불러오기
     */
    private void loadMyRanking() {
        // The level comes from the ranking spinner, not from mGameLevel, so the popup can show
        // other levels' rankings.
        int gameLevel = mSpinLevel.getSelectedItemPosition()+1;
        new MyRankingAsyncTask(uniqueId, gameLevel).execute();
    }

    /**
     * 서버로부터 랭킹 정보 불러오기
     */
    private void loadRankingList() {
        // The number of loaded rows is the next start offset, so pages follow each other. For
        // example, with 20 rows loaded the next request starts at row 20 and asks for 10 rows.
        // While a page is loading no other is requested, so no page is asked for twice.
        if(mRankingListTask != null)
            return;
        int startRow = mRankingListAdapter.getItemCount();
        // Level is spinner position + 1, matching the levels used when scores are saved.
        int gameLevel = mSpinLevel.getSelectedItemPosition()+1;
        mRankingListTask = new RankingListAsyncTask(startRow, gameLevel);
        mRankingListTask.execute();
    }

    /**
     * Dispatches clicks by view id, covering both menu and in-game buttons, the popup buttons and
     * the name label.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnStart:          // 시작 버튼
                startGame();
                break;
            case R.id.btnLevelDown:      // 레벨 다운 버튼
                onLevelDown();
                break;
            case R.id.btnLevelUp:        // 레벨 업 버튼
                onLevelUp();
                break;
            case R.id.btnRefresh:        // 포기하기
                showRefreshPopup();
                break;
            case R.id.btnUndo:           // 되돌리기
                undoGame();
                break;
            case R.id.btnRefreshNo:      // 포기창 NO
                onRefreshNo();
                break;
            case R.id.btnRefreshOk:      // 포기창 OK
                onRefreshOk();
                break;
            case R.id.btnUndoAdNo:       // 광고보고 되돌리기창 NO
                onUndoAdNo();
                break;
            case R.id.btnUndoAdOk:       // 광고보고 되돌리기창 Ok
                onUndoAdOk();
                break;
            case R.id.btnTutorialNotSee: // 튜토리얼 다시 보지 않기
                // There is no break here, so "do not show again" also falls through to close the
                // tutorial.
                PreferenceUtil.setTutorial(mContext, true);
            case R.id.btnTutorialClose:  // 초기화면 튜토리얼 창 닫기
                mLayoutTutorial.setVisibility(View.INVISIBLE);
                break;
            case R.id.btnRank:
                showRankingPopup();
                break;
            case R.id.tvUserName:
                showUserNameDialog();
                break;
            case R.id.btnRankingClose:
                hideRankingPopup();
                break;
            case R.id.btnAdRemove:
                // If the purchase is not registered yet, the billing flow starts. Otherwise the
                // unlock is stored and message 0 refreshes the button label.
                if(!mPayUtil.isUnlock())
                    mPayUtil.doBillingFlowUnlock();
                else { // 구매했으면
                    PreferenceUtil.setUnlock(mContext, true);
                    handler.sendEmptyMessage(0);
                }
                break;
        }
    }

    /**
     * Asks the server for this device's rank on a background thread; onPostExecute then fills the
     * three labels on the UI thread.
     */
    private class MyRankingAsyncTask extends AsyncTask<String, Integer, RankingData> {

        String userId;
        int level;

        public MyRankingAsyncTask(String userId, int level) {
            this.userId = userId;
            this.level = level;
        }

        @Override
        protected RankingData doInBackground(String... strings) {
            MySqlParser parser = new MySqlParser(mContext);
            return parser.requestMyRank(userId, level);
        }

        @Override
        protected void onPostExecute(RankingData rankingData) {
            super.onPostExecute(rankingData);
            // Null means the server gave no rank for this user, so a placeholder name is shown and
            // the score and rank are cleared.
            if(rankingData == null) { // 데이터가 없는 경우
                mTvMyRankingName.setText("나의 랭킹 정보 없음");
                mTvMyRankingScore.setText("");
                mTvMyRanking.setText("");
            }
            else { // 데이터가 있는 경우
                mTvMyRankingName.setText(rankingData.getUserName() + " (나)");
                // %,d groups digits by the default locale; for example 12345 shows as "12,345" in
                // locales that group with commas.
                mTvMyRankingScore.setText(String.format(Locale.getDefault(),"점수:%,d", rankingData.getScore()));
                mTvMyRanking.setText(String.format(Locale.getDefault(),"%,d위", rankingData.getRanking()));
            }
        }
    }

    /**
     * Fetches one page of ranking rows from startRow on a background thread and appends it to the
     * adapter on the UI thread.
     */
    private class RankingListAsyncTask extends AsyncTask<String, Integer, List<RankingData>> {

        int startRow;
        /**
         * Page size: each request asks for 10 rows, and the next request starts where the
         * adapter's row count ends.
         */
        int rowCount = 10;
        int level;

        public RankingListAsyncTask(int startRow, int level) {
            this.startRow = startRow;
            this.level = level;
        }

        @Override
        protected List<RankingData> doInBackground(String... strings) {
            MySqlParser parser = new MySqlParser(mContext);
            return parser.requestRankList(startRow, rowCount, level);
        }

        @Override
        protected void onPostExecute(List<RankingData> rankingList) {
            super.onPostExecute(rankingList);

            // 목록이 비워진 뒤에 끝난 이전 요청의 결과는 버린다
            if(mRankingListTask != this)
                return;
            // Clearing the field lets the next scroll to the bottom request another page.
            mRankingListTask = null;

            // Hides the spinner on the first page that finishes, even when that page is empty.
            mProgressBar.setVisibility(View.INVISIBLE);

            // An empty or failed page adds nothing, and since the task field is already cleared,
            // reaching the bottom again will ask again from the same row.
            if(rankingList == null || rankingList.size() == 0) // 데이터가 없는 경우
                return;

            // Appending moves the adapter's row count forward, which sets the start row of the
            // next request.
            mRankingListAdapter.addRankingDatas(rankingList);
        }
    }

}
