package com.project.jjan.game2048.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.project.jjan.game2048.R;
import com.project.jjan.game2048.data.BoxData;
import com.project.jjan.game2048.data.HistoryData;

import java.util.ArrayList;
import java.util.List;

public class GameBoardView extends View {
    private enum DIRECTION { NONE, UP, DOWN, LEFT, RIGHT }

    private Paint paint;

    private int width = 0;      // 뷰 너비
    private int height = 0;     // 뷰 높이
    private float boxWidth = 0; // 각 박스 너비 = (뷰 너비 / 가로(= 세로)박스 개수) - (여백(boxMargin) / 가로 ( = 세로)박스 개수)

    private int boxCount = 0;   // 게임 박스 수
    private int boxRow = 0;     // 게임 박스 가로(or 세로) 개수

    private int[] arrGameStatus = new int[0]; // 현재 게임판 (박스가 놓여 있는 위치)
    private List<BoxData> boxDatas; // 게임 박스 정보 배열

    private DIRECTION movingDirection = DIRECTION.NONE; // 박스 이동 방향 (위, 아래, 좌, 우)
    private int movingCount = 0; // 이동 중인 박스 수

    private int undoCount = 3;  // 시도 가능한 무르기 횟수
    private long score = 0;     // 현재 점수
    private boolean isMoved = false;   // 움직임 여부 (박스가 움직일 때 값이 true, 그 외 일때 - 첫시작, 무르기 - 값이 false)
    private boolean isUndo = false;    // 무르기 선택 여부 (무르기 선택 - 값이 true, 그 외 - 값이 false)
    private boolean isStartedCreateBox = false;
    private boolean isEndedCreateBox = false;

    private float boxMargin = 20.0F; // 박스의 여백
    private float boxRound = 20.0F; // 박스의 둥근모서리 정도

    private long animStartTime; // 애니메이션 시작 시각
    private final int ANIM_DURATION = 100; // 애니메이션 지속 시간 (0.1초 동안 애니메이션 수행)



    private Context context;


    public GameBoardView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public GameBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public GameBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 박스가 움직이는 중일 경우
        if(movingDirection != DIRECTION.NONE) {
            onDrawMoving(canvas);
        }
        // 박스가 움직이지 않는 상태, 움직임이 끝난 후 상태
        else {
            // 박스가 움직이고 난 상태라면? -> 새로운 박스 생성
            if(isMoved == true && isUndo == false) {
                createNewBox();
            }

            // 현재 상태를 다시 그림
            onDrawStop(canvas);

            // Both flags are cleared after one stop frame, so later redraws do not spawn more
            // boxes.
            isMoved = false;
            isUndo = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reports the size given to setSize. Both are 0 until setSize is called, and measure specs
        // are ignored.
        setMeasuredDimension(width, height);
    }


    // 뷰 초기화
    private void initialize() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        boxDatas = new ArrayList<BoxData>();


    }

    // 뷰 (가로, 세로) 사이즈 설정
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        requestLayout();
    }

    // 게임 박스 수 설정 (4X4일 경우 16개, 5X5일 경우 25개 ...)
    private void setBoxCount(int boxCount) {
        arrGameStatus = new int[boxCount];
        this.boxCount = boxCount;
        // boxRow is the truncated square root, so boxCount should be a perfect square or trailing
        // cells fall outside the grid.
        this.boxRow = (int)Math.sqrt(boxCount);
        // Cell pitch such that boxRow cells plus one outer margin fill the width. With width 1000
        // and 16 boxes, boxRow is 4 and boxWidth is 1000/4 - 20/4 = 245, so 4 * 245 + 20 = 1000.
        this.boxWidth = (float) width / boxRow - (boxMargin / boxRow);
    }

    private void clearGame() {
        arrGameStatus = new int[boxCount]; // 모두 0 값으로 초기화

        // 현재 존재하는 게임 박스를 모두 삭제
        while(boxDatas.size() != 0) {
            // 비트맵 할당해제
            boxDatas.get(0).bitmap.recycle();

            // 리스트에서 삭제
            boxDatas.remove(0);

        }
        movingDirection = DIRECTION.NONE;
        movingCount = 0;
        score = 0;
    }

    // 새로운 박스 생성
    public void createNewBox() {
        int emptyCount = 0;

        // Counts free cells so createBoxView is never entered on a full board.
        for (int i=0; i<arrGameStatus.length; i++) {

            if(arrGameStatus[i] == 0) {
                emptyCount++;
            }
        }

        if(emptyCount == 0) {
            return;
        }

        createBoxView();

    }

    // 박스 생성 하고 view로 등록
    public void createBoxView() {
        // 0 ~ boxCount - 1 범위 안에 들어오는 값
        int location = (int) Math.floor(Math.random() * boxCount);
        if(arrGameStatus[location] == 1) {  // 배열에 이미 박스가 위치한 경우 다시 박스 위치를 찾는다.
            createBoxView();
            return;
        }

        arrGameStatus[location] = 1;    // 배열의 해당 위치를 놓여짐(1)로 표시

        // 박스의 위치 정보를 근거로 새로운 박스 데이터 생성
        int row = location / boxRow;    // boxRow 나눈 몫 - 행
        int col = location % boxRow;    // boxRow 나눈 나머지 - 열
        float left = col * this.boxWidth;   // base 뷰 기준으로 좌상단 좌표를 잡기 위해 대입
        float top = row * this.boxWidth;    // base 뷰 기준으로 좌상단의 좌표를 잡기 위해 대입
        long value = getNewNumber();        // 새로운 박스 수 받아옴

        BoxData data = new BoxData(value, location, row, col, left, top, null);   // 박스 데이터 생성
        data.bitmap = createBoxBitmap(data);                // 박스의 비트맵 생성
        boxDatas.add(data);         // 박스 데이터 등록
    }

    private long getNewNumber() {
        // Picks the new value from halvings of the smallest non-2 value on the board. With boxes
        // 2, 8 and 16 the minimum is 8, the list is [8, 4, 2], and each has a one-in-three chance.
        long minNumber = getMinNumber();    // 2를 제외한 박스 값 중 가장 작은 값 받아옴
        if(minNumber == Long.MAX_VALUE)
            return 2;   // 해당하는 박스가 없으면 minNumber는 Long.MAX_VALUE값임

        List<Long> list = new ArrayList<Long>();

        // 2 로 고정하지 않고 좀 더 유동적으로 반환되는 수를 변형
        while (minNumber > 1) {
            list.add(minNumber);
            minNumber /= 2;
        }
        // The list stays empty only when the minimum is 1 or lower, so 2 is the fallback.
        if(list.size() == 0)    // 리스트가 비어 있으면 원소를 강제로 2 가 되도록 조정
            list.add(2L);

        // 랜덤으로 리스트의 원소 인덱스를 반환 -> get을 통해 랜덤한 원소(값) 얻음
        return list.get((int)(Math.random() * list.size()));
    }

    private long getMinNumber() {
        long minNumber = Long.MAX_VALUE;
        for(BoxData boxData : boxDatas) {
            // 2를 제외한 가장 작은 수를 기억
            if(boxData.value != 2 && boxData.value < minNumber)
                minNumber = boxData.value;
        }
        return minNumber;
    }

    // 박스 비트맵 생성
    private Bitmap createBoxBitmap(BoxData data) {
        // 비트맵 객체 생성
        Bitmap bitmap = Bitmap.createBitmap((int)boxWidth, (int)boxWidth, Bitmap.Config.ARGB_4444);

        // 캔버스 생성 (비트맵 + 캔버스 클래스가 연결)
        Canvas canvas = new Canvas(bitmap);

        // 박스 그리기
        paint.setColor(getBoxBackgroundColor(data.value));    // paint객체의 색 설정
        RectF rectF = getBoxRectF(0, 0);    // 기준점
        canvas.drawRoundRect(rectF, boxRound, boxRound, paint);

        // 박스 값 텍스트 표시 (값이 0보다 클 때)
        if(data.value > 0) {
            Rect bounds = getBoxTextBounds(data);
            paint.setColor(getBoxTextColor(data.value));
            paint.setTextSize(getSpToPx(data.textSize));
            // The x offset works out to (boxWidth + boxMargin) / 2 - textWidth / 2, which centres
            // the text inside the square spanning boxMargin to boxWidth.
            canvas.drawText(
                    String.valueOf(data.value),
                    (boxWidth - bounds.width()) / 2 + (boxMargin / 2),  // 박스 내중앙 기준으로 정렬 (텍스트의 가로 중간 지점 = boxWidth / 2)
                    boxWidth / 2 + (bounds.height() / 2.0F) + (boxMargin / 2), // 박스 내중앙 기준으로 정렬 (텍스트의 세로 중간 지점 = boxWidth / 2)
                    paint);
        }

        return bitmap;
    }
    // 박스 좌표 구하기
    private RectF getBoxRectF(int row, int col) {
        // The drawn square starts one margin inside its cell and ends at the next cell's start. In
        // the 245 example, column 3 spans x 755 to 980, leaving a 20px edge on the right.
        float top = row * boxWidth + (boxMargin); // 지정된 row(행)이 y 좌표 시작일 때
        float left = col * boxWidth + (boxMargin); // 지정된 col(열)가 x 좌표 시작일 때

        return new RectF(left, top, left + boxWidth - boxMargin, top + boxWidth - boxMargin);
    }

    // 박스 배경색 구하기
    private int getBoxBackgroundColor(long value) {

        // Values are cast to int for the switch. -1 is the empty-slot colour used by the
        // background, and anything not listed gets colorDefault.
        switch ((int)value) {
            case -1:
                return getResources().getColor(R.color.colorEmpty);
            case 2:
                return getResources().getColor(R.color.color2);
            case 4:
                return getResources().getColor(R.color.color4);
            case 8:
                return getResources().getColor(R.color.color8);
            case 16:
                return getResources().getColor(R.color.color16);
            case 32:
                return getResources().getColor(R.color.color32);
            case 64:
                return getResources().getColor(R.color.color64);
            case 128:
                return getResources().getColor(R.color.color128);
            case 256:
                return getResources().getColor(R.color.color256);
            case 512:
                return getResources().getColor(R.color.color512);
            case 1024:
                return getResources().getColor(R.color.color1024);
            case 2048:
                return getResources().getColor(R.color.color2048);
            case 4096:
                return getResources().getColor(R.color.color4096);
            case 8192:
                return getResources().getColor(R.color.color8192);
            case 16384:
                return getResources().getColor(R.color.color16384);
            default:
                return getResources().getColor(R.color.colorDefault);
        }
    }

    // 박스 글 색상 반환 함수
    private int getBoxTextColor(long value) {

        // 값이 4 이하이면 colorFont1, 그 외에는 colorFont2
        if(value <= 4)
            return getResources().getColor(R.color.colorFont1);

        else // (값이 4 초과)
            return getResources().getColor(R.color.colorFont2);
    }

    // 글의 전체 영역 설정(가로, 세로)
    private Rect getBoxTextBounds(BoxData data) {
        String text = String.valueOf(data.value);

        Rect rect = new Rect(); // rect는 android.graphics의 Rect로 Int형 좌표
        paint.setTextSize(getSpToPx(data.textSize));
        paint.getTextBounds(text, 0, text.length(), rect);

        // 텍스트의 크기가 박스 영역을 넘어서게 되면? 글 크기 조정, 기준은 2/3 크기
        if(rect.width() > boxWidth - boxMargin || rect.height() > boxWidth - boxMargin) {
            data.textSize *= (float)2 / 3;
            paint.setTextSize(getSpToPx(data.textSize));
            paint.getTextBounds(text, 0, text.length(), rect);
        }
        return rect;
    }

    // 위치 기반으로 박스 찾아내기
    private BoxData getBoxData(int location) {
        // Returns null when no box holds the location.
        BoxData result = null;

        for (BoxData box: boxDatas) {
            if(box.location == location) {
                result = box;
                break;
            }
        }
        return result;
    }




    // 위로 밀기
    public void moveUp() {
        // 값 이동 중에는 추가적으로 값을 이동 못하게 막음 (NONE : 이동 중이 아닌 상태)
        if(movingDirection != DIRECTION.NONE)
            return;

        // DIRECTION - enum으로 직접 선언 -> 4가지 이동 방향 + NONE
        movingDirection = DIRECTION.UP;

        moveBox();  // 박스 이동 로직
    }

    // 아래쪽으로 밀기
    public void moveDown() {
        if(movingDirection != DIRECTION.NONE)
            return;
        movingDirection = DIRECTION.DOWN;
        moveBox();
    }

    // 왼쪽로 밀기
    public void moveLeft() {
        if(movingDirection != DIRECTION.NONE)
            return;
        movingDirection = DIRECTION.LEFT;
        moveBox();
    }

    // 오른쪽로 밀기
    public void moveRight() {
        if(movingDirection != DIRECTION.NONE)
            return;
        movingDirection = DIRECTION.RIGHT;
        moveBox();
    }

    // 박스 이동
    private void moveBox() {
        // isMoved is true only if some box slid or merged. onDraw spawns a new box only in that
        // case.
        isMoved = changeGameStatus();   // 이동 여부를 판단하기 위한 boolean값 삽입
        animStartTime = System.currentTimeMillis(); // 애니메이션 돌기 위해 기준 설정
        postInvalidate();   // 새로운 이미지로 다시 뷰 그리기
    }

    // 박스 위치와 정보 변경
    private boolean changeGameStatus() {
        boolean update = false;     // 이동여부를 검사하는 변수

        int i, j;
        int i_start, j_start;
        int i_end, j_end;
        int i_gap, j_gap;

        // 박스의 위치 - 4X4 기준
        // 0, 1, 2, 3
        // 4, 5, 6, 7
        // 8, 9, 10, 11
        // 12, 13, 14, 15

        // 위쪽이나 왼쪽 : 0행(열)부터 검사
        if(movingDirection == DIRECTION.UP || movingDirection == DIRECTION.LEFT) {
            i_start = 0; // 0행 부터 검사
            j_start = 0;
            i_end = j_end = boxRow;
            i_gap = j_gap = 1;  // 증가량 + 1
        }
        // 아래쪽이나 오른쪽
        else {
            i_start = boxRow - 1; // 열 개수 최대값 기준
            j_start = boxRow - 1; // 열 개수 최대값 기준
            i_end = j_end = -1;
            i_gap = j_gap = -1;
        }


        // 4방향 다 i, j 변수를 사용, 어떤 행동을 추가로 적어줄 필요 없이 값을 바꿔서 대입해주는 식으로 코드 삽입
        for (i = i_start;
             (movingDirection == DIRECTION.UP && i < i_end) ||
                     (movingDirection == DIRECTION.DOWN && i > i_end) ||
                     (movingDirection == DIRECTION.LEFT && i < i_end) ||
                     (movingDirection == DIRECTION.RIGHT && i > i_end);
             i += i_gap) {
            for(j = j_start;
                (movingDirection == DIRECTION.UP && j < j_end) ||
                        (movingDirection == DIRECTION.DOWN && j > j_end) ||
                        (movingDirection == DIRECTION.LEFT && j < j_end) ||
                        (movingDirection == DIRECTION.RIGHT && j > j_end);
                j += j_gap) {
                int location = boxRow * i + j; // (i=0, j=1) 인 경우, 0 * 4 + 1 = 1

                // 현재 박스가 있다면?
                if(arrGameStatus[location] == 1) {
                    int moveStart = 0; // 이동 방향의 가장 끝 위치 (여기서부터 현재 박스 쪽으로 검사)
                    int moveGap = 0;   // 0으로 초기화

                    // UP or DOWN
                    if(movingDirection == DIRECTION.UP || movingDirection == DIRECTION.DOWN) {
                        // 열은 고정, 행만 변함
                        if(movingDirection == DIRECTION.UP) {
                            moveStart = j; // 0행부터 시작
                            moveGap = boxRow;
                        }
                        else {
                            // First cell of column j in the last row. In a 4x4 grid with j = 1
                            // this is 13, and k then steps by -4 toward the box.
                            moveStart = (boxRow - 1) * boxRow + j;    // 마지막 행부터 시작
                            moveGap = -boxRow;
                        }
                    }

                    // LEFT or RIGHT
                    else {
                        if(movingDirection == DIRECTION.LEFT) {
                            moveStart = i * boxRow; // 행의 첫 열부터 시작
                            moveGap = 1;
                        }
                        else {
                            moveStart = (i + 1) * boxRow - 1; // 행의 마지막 열부터 시작
                            moveGap = -1;
                        }
                    }

                    // 박스 이동
                    for (int k = moveStart;
                         (movingDirection == DIRECTION.UP && k < location) ||
                                 (movingDirection == DIRECTION.DOWN && k > location) ||
                                 (movingDirection == DIRECTION.LEFT && k < location) ||
                                 (movingDirection == DIRECTION.RIGHT && k > location);
                         k += moveGap) {
                        // 0 상태일 경우(= 빈 자리) 그 자리로 박스를 이동
                        if(arrGameStatus[k] == 0) {
                            BoxData data = getBoxData(location);
                            setBoxMoveInfo(data, k);    // 박스 정보 변경
                            update = true;  // 작동중

                            arrGameStatus[location] = 0;
                            arrGameStatus[k] = 1;

                            // 루프 종료
                            break;
                        }
                        // 다른 박스가 있는 경우 -> 그 사이(k ~ location)에 다른 박스가 없을 때만 합칠 수 있음
                        else if(arrGameStatus[k] == 1) {
                            // A merge is allowed only when no occupied cell lies strictly between
                            // the target and the moving box.
                            boolean impossibleToMove = false;

                            for(int m=k+moveGap ;
                                (movingDirection == DIRECTION.UP && m < location) ||
                                        (movingDirection == DIRECTION.DOWN && m > location) ||
                                        (movingDirection == DIRECTION.LEFT && m < location) ||
                                        (movingDirection == DIRECTION.RIGHT && m > location);
                                m+=moveGap) {
                                if(arrGameStatus[m] == 1) { // 사이에 다른 박스가 있는지?
                                    impossibleToMove = true;    // move 불가능
                                    break;
                                }
                            }

                            if(impossibleToMove != true) {  // 사이에 박스가 없으므로 합치기 검사
                                BoxData data1 = getBoxData(location);
                                BoxData data2 = getBoxData(k);

                                // 두 값이 같고 대상 박스가 이번 이동에서 아직 합쳐지지 않은 상태?
                                if(data1.value == data2.value && data2.isMoved == false) {
                                    data1.value += data2.value;     // 값 합쳐지고
                                    data1.isMoved = true;           // 합쳐진 박스로 표시
                                    data2.isMoved = true;           // 합쳐진 박스로 표시
                                    // The absorbed box keeps its cell (arrGameStatus[k] stays 1)
                                    // and stays in boxDatas until onDrawStop removes it.
                                    data2.isDeleted = true;         // 대상 박스는 삭제 대상으로 표시

                                    // The score grows by the merged value. Merging two 8s adds 16.
                                    score += data1.value;

                                    // 박스의 이동 정보 설정
                                    setBoxMoveInfo(data1, k);   // 합쳐진 위치로
                                    update = true;              // 작동중
                                    arrGameStatus[location] = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }   // 전체 행 또는 열 for loop

        return update;  // 박스 움직임 여부 변수 반환
    }

    // 박스의 방향 이동 정보 설정 (이동할 방향에 따라 방식이 달라짐)
    private void setBoxMoveInfo(BoxData data, int newLocation) {
        data.location = newLocation;
        data.row = newLocation / boxRow;
        data.col = newLocation % boxRow;

        // 이동방향에 따라 처리 방식은 달라진다
        if(movingDirection == DIRECTION.UP) {
            // target uses the same origin as the bitmap placement (row * boxWidth, with no
            // margin). distance is kept positive for every direction, and goBoxTargetPositon
            // applies the sign.
            data.target = data.row * boxWidth;  // 목표 y 좌표 = 행 * 박스의 폭
            data.distance = data.top - data.target; // 이동할 거리 = data.top(출발) - data.target(목표)
        }
        else if(movingDirection == DIRECTION.DOWN) {
            data.target = data.row * boxWidth;
            data.distance = data.target - data.top;
        }
        else if(movingDirection == DIRECTION.LEFT) {
            data.target = data.col * boxWidth;  // 목표 x 좌표 = 열 * 박스의 폭
            data.distance = data.left - data.target; // 이동할 거리 = data.left(출발) - data.target(목표)
        }
        else {
            data.target = data.col * boxWidth;
            data.distance = data.target - data.left;
        }

        // Each call adds one box that goBoxTargetPositon must bring to its target before
        // movingDirection returns to NONE.
        movingCount++;  // 이동 중인 박스 수 증가
    }


    // 움직이는 중 그리기
    private void onDrawMoving(Canvas canvas) {
        goBoxTargetPositon(canvas);   // 박스를 목표 위치로 이동
    }


    // 애니메이션이 아닌 경우 그리기 위한 함수
    private void onDrawStop(Canvas canvas) {
        // 삭제된 박스를 지우기 위해 역순 루프
        for (int i=boxDatas.size() - 1; i>=0; i--) {
            // 박스 하나 찾아오기
            BoxData data = boxDatas.get(i);

            // Every bitmap is recycled and recreated each stop frame, so value and text-size
            // changes from merges show up. Boxes with a null bitmap, as from getBoxDatas copies,
            // get one here.
            if(data.bitmap != null)
                data.bitmap.recycle();  // 기존 비트맵 할당해제

            // 삭제된 박스인 경우
            if(data.isDeleted) {
                boxDatas.remove(i);
            } else {
                // 1. bitmap 생성
                data.bitmap = createBoxBitmap(data);

                // 2. Move = false
                data.isMoved = false;

                // 3. 그리기
                canvas.drawBitmap(data.bitmap, data.left, data.top, null);
            }
        }
    }

    // 타겟 박스 위치로 이동하는 함수
    private void goBoxTargetPositon(Canvas canvas) {
        // 현재 시간 - 애니메이션 시작 시간
        long uptime = System.currentTimeMillis() - animStartTime;

        // 리스트 루프
        for (BoxData data : boxDatas) {
            // 해당 박스가 아직 이동을 덜한 경우 - 총거리에서 비율을 곱해주어야 한다.
            if(data.target >= 0) {
                // 총 거리에서 경과 시간 비율을 곱해준다
                int moveY = (int)((data.distance * uptime) / ANIM_DURATION);
                int moveX = (int)((data.distance * uptime) / ANIM_DURATION);

                if(movingDirection == DIRECTION.UP || movingDirection == DIRECTION.LEFT) {
                    // distance is positive, so UP and LEFT need a negative step to reduce top or
                    // left.
                    moveY *= -1;    // 비율을 음수
                    moveX *= -1;    // 비율을 음수
                }

                // 박스가 목적지에 도달했는지 확인
                if((movingDirection == DIRECTION.UP && data.top + moveY < data.target) || // 이동 후 좌표가 목표값보다 작아지면 종료(값 작을수록 위)
                        movingDirection == DIRECTION.DOWN && data.top + moveY >= data.target || // 이동 후 좌표가 목표값 이상이면 종료(값 클수록 아래)
                        movingDirection == DIRECTION.LEFT && data.left + moveX < data.target ||
                        movingDirection == DIRECTION.RIGHT && data.left + moveX >= data.target) {

                    // 목적지에 도달 했으므로 목적지값으로 박스의 위치를 수정
                    if(movingDirection == DIRECTION.UP || movingDirection == DIRECTION.DOWN)    // 상하 이동일 때는 top, 좌우 이동일 때는 left
                        data.top = data.target;
                    else
                        data.left = data.target;

                    // 움직임이 완료된 박스를 위해 변수 정보 초기화
                    data.target = -1;   // -1값을 줘서 움직이지 않음 표시
                    data.distance = 0;  // 목적지까지 거리 0임
                    movingCount--;      // 이동 중인 박스 수 --

                }
                else {
                    // 도착 안 했으니깐 상하좌우에 따라 이동 비율을 더해준다.
                    if(movingDirection == DIRECTION.UP || movingDirection == DIRECTION.DOWN)
                        data.top += moveY;
                    else
                        data.left += moveX;
                }
            }

            // 박스 bitmap 그려줌
            canvas.drawBitmap(data.bitmap, data.left, data.top, null);
        }
        // 모든 박스의 이동이 끝나면 이동 상태 해제
        if(movingCount <= 0) {
            movingDirection = DIRECTION.NONE;
        }

        // 다음 프레임을 위해 시작 시간을 다시 설정하고 다시 그리기
        animStartTime = System.currentTimeMillis();
        // This keeps requesting frames. After movingDirection becomes NONE, one more frame runs
        // through onDrawStop, which spawns the new box and rebuilds bitmaps.
        invalidate();
    }




    // 새 게임 시작
    public void startNewGame(int boxCount) {
        // Must run before setGameBoardBackground, which needs boxRow and boxWidth. setSize must
        // already have been called, because width is used here.
        setBoxCount(boxCount);
        setGameBoardBackground();

        // 이전 게임 데이터 초기화
        clearGame();

        // 새로운 게임 데이터 만들기
        isMoved = true;
        createNewBox();
        invalidate();   // 새로고침
    }

    // 게임 판 배경 설정(Bitmap과 Canvas 클래스로 관리)
    private void setGameBoardBackground() {
        // 1. 이전 비트맵을 할당해제
        BitmapDrawable bitmapDrawable = (BitmapDrawable)getBackground();
        if(bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if(bitmap != null) {
                bitmap.recycle();
            }
        }

        // 2. 비트맵 객체 생성
        Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);

        // 3. 캔버스 객체 생성(bitmap 연결)
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.colorGameBoardBackground));    // 게임판 배경색 칠하기

        // 4. 빈 박스 자리 그려주기
        paint.setColor(getBoxBackgroundColor(-1));

        for (int i = 0; i<boxRow; i++) {
            for (int j=0; j<boxRow; j++) {
                RectF rectF = getBoxRectF(i, j);
                canvas.drawRoundRect(rectF, boxRound, boxRound, paint);
            }
        }
        // 5. 완성된 비트맵을 배경으로 설정
        setBackground(new BitmapDrawable(bitmap));
    }

    // Sp 크기 값 -> Px 크기 값으로 반환하는 함수
    private float getSpToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    // 현재 게임판 상태의 복사본 반환
    public int[] getArrGameStatus() {
        // Returns a separate array, so callers can keep it without seeing later moves.
        int[] result = new int[arrGameStatus.length];
        for(int i=0; i<arrGameStatus.length; i++)
            result[i] = arrGameStatus[i];
        return result;
    }

    // 박스 정보의 복사본 반환 (비트맵 제외)
    public List<BoxData> getBoxDatas() {
        // Copies carry value, position and coordinates but no bitmap or move flags, so stored
        // history does not share bitmaps that onDrawStop recycles. During a slide, boxes merged
        // away are left out and coordinates are those of the target cell.
        List<BoxData> boxDatas = new ArrayList<BoxData>();

        for (BoxData data: this.boxDatas) {
            if(data.isDeleted)
                continue;
            boxDatas.add(new BoxData(data.value, data.location, data.row, data.col, data.col * boxWidth, data.row * boxWidth, null));
        }
        return boxDatas;
    }

    public long getScore() {
        return score;
    }

    // 무르기 갯수를 얻어오는 메소드
    public int getUndoCount() {
        return undoCount;
    }

    // 무르기 갯수 설정
    public void setUndoCount(int undoCount) {
        // This view only stores the count. Nothing here decrements it.
        this.undoCount = undoCount;
    }

    // 무르기 갯수를 number 만큼 증가시킨다.
    public void addUndoCount(int number) {
        this.undoCount += number;
    }

    // 이전 게임 데이터로 되돌린다.(= 무르기 한다.)
    public void undoGame(HistoryData history) {
        // 1. 현재 상태의 각 박스의 비트맵을 해제한다.
        for (BoxData boxData: boxDatas) {
            // The current bitmaps are recycled before the lists are replaced. Restored boxes are
            // given new bitmaps in the next onDrawStop.
            if(boxData.bitmap != null)
                boxData.bitmap.recycle();
        }

        // 2. 파라미터로 전달 받은 history의 자료를 현재 자료로 대체한다.
        this.arrGameStatus = history.getArrGameStatus();
        this.boxDatas = history.getBoxDatas();
        this.score = history.getScore();
        this.movingDirection = DIRECTION.NONE;  // 이동 중이던 애니메이션은 중단
        this.movingCount = 0;

        // 3. 무르기 상태로 표시 (다시 그릴 때 새 박스를 만들지 않음)
        this.isUndo = true;

        invalidate();
    }
}
