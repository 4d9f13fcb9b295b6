/*
 * Holds one saved board state: which cells are filled, the boxes on them, the score and the undos
 * left. The constructor sets the values once; the getters return the stored array and list
 * themselves, so changes made through them alter this snapshot.
 */
package com.project.jjan.game2048.data;

import java.util.List;

public class HistoryData {

    private int[] arrGameStatus;    // 게임판 상태 (박스가 놓여 있는 위치)
    private List<BoxData> boxDatas; // 박스 정보
    private long score;             // 점수
    private int undoCount;          // 남은 되돌리기 횟수

    public HistoryData(int[] arrGameStatus, List<BoxData> boxDatas, long score, int undoCount) {
        this.arrGameStatus = arrGameStatus;
        this.boxDatas = boxDatas;
        this.score = score;
        this.undoCount = undoCount;
    }

    public int[] getArrGameStatus() {
        return arrGameStatus;
    }

    public List<BoxData> getBoxDatas() {
        return boxDatas;
    }

    public long getScore() {
        return score;
    }

    public int getUndoCount() {
        return undoCount;
    }
}
