/*
 * Lists the level labels in a spinner, using the platform's single-line layout when closed and its
 * dropdown layout when open.
 */
package com.project.jjan.game2048.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

public class SpinnerAdapter extends ArrayAdapter<String> {

    // 레벨 스피너 어댑터 (항목 순서 = 레벨 - 1)
    public SpinnerAdapter(Context context, String[] levels) {
        super(context, android.R.layout.simple_spinner_item, levels);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
