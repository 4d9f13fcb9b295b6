package com.project.jjan.game2048.data;

import android.graphics.Bitmap;

public class BoxData {

    public long value;              // 박스 값
    public int location;            // 게임판 위치 (행 * 가로 박스 수 + 열)
    public int row;                 // 행
    public int col;                 // 열
    public float left;              // 게임판 기준 x 좌표
    public float top;               // 게임판 기준 y 좌표
    public float target = -1;       // 이동 목표 좌표 (-1 : 움직이지 않음)
    public float distance = 0;      // 목표까지 이동할 거리
    public float textSize = 30;     // 글 크기 (sp, 4x4 박스 기준)
    public boolean isMoved = false;     // 이번 이동에서 합쳐졌는지 여부
    public boolean isDeleted = false;   // 합쳐져서 삭제될 박스인지 여부
    public Bitmap bitmap;           // 박스 비트맵

    public BoxData(long value, int location, int row, int col, float left, float top, Bitmap bitmap) {
        this.value = value;
        this.location = location;
        this.row = row;
        this.col = col;
        this.left = left;
        this.top = top;
        this.bitmap = bitmap;
    }
}
