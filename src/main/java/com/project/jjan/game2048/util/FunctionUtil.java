package com.project.jjan.game2048.util;

import android.content.Context;
import android.widget.Toast;

public class FunctionUtil {

    // 광고 제거 구매 여부 (PreferenceUtil에 저장된 값)
    public static boolean isUnlock(Context context) {
        return PreferenceUtil.isUnlock(context);
    }

    // 토스트 메시지 표시
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
