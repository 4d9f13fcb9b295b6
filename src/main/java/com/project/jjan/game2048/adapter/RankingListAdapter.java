/*
 * Shows ranking rows in a RecyclerView, filling each item_ranking row from the RankingData at its
 * position. The adapter keeps the list it was given, not a copy. clearRankingDatas and
 * addRankingDatas therefore change the caller's list in place and then redraw every row, so the
 * list passed in must support clear and addAll.
 */
package com.project.jjan.game2048.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.project.jjan.game2048.R;
import com.project.jjan.game2048.data.RankingData;

import java.util.List;
import java.util.Locale;

public class RankingListAdapter extends RecyclerView.Adapter<RankingListAdapter.ViewHolder> {

    private List<RankingData> mRankingDatas;

    public RankingListAdapter(List<RankingData> rankingDatas) {
        mRankingDatas = rankingDatas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RankingData data = mRankingDatas.get(position);
        // Both numbers use the device locale's digit grouping; where the grouping mark is a comma,
        // a ranking of 1234 reads "1,234위".
        holder.tvRanking.setText(String.format(Locale.getDefault(), "%,d위", data.getRanking()));
        holder.tvRankingName.setText(data.getUserName());
        holder.tvRankingScore.setText(String.format(Locale.getDefault(), "%,d", data.getScore()));
    }

    @Override
    public int getItemCount() {
        return mRankingDatas.size();
    }

    // 랭킹 목록 삭제
    public void clearRankingDatas() {
        mRankingDatas.clear();
        // Redraws every row, because the whole list was emptied and no single-item change applies.
        notifyDataSetChanged();
    }

    // 랭킹 목록 추가
    public void addRankingDatas(List<RankingData> rankingDatas) {
        mRankingDatas.addAll(rankingDatas);
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvRanking;
        TextView tvRankingName;
        TextView tvRankingScore;

        ViewHolder(View view) {
            super(view);
            tvRanking = view.findViewById(R.id.tvRanking);
            tvRankingName = view.findViewById(R.id.tvRankingName);
            tvRankingScore = view.findViewById(R.id.tvRankingScore);
        }
    }
}
