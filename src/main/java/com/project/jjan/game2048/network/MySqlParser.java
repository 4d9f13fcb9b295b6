/*
 * Sends ranking requests as UTF-8 form-encoded POSTs to the resource URL plus a page name, and
 * turns the JSON array replies into RankingData lists. Each public method builds its parameters
 * and calls request. The read methods then pass the body to getRankingList, and a null from either
 * step comes back to the caller as null.
 */
package com.project.jjan.game2048.network;

import android.content.Context;

import com.project.jjan.game2048.R;
import com.project.jjan.game2048.data.RankingData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the ranking server over plain HTTP. Every request blocks, so callers run it off the UI
 * thread. A failed request is logged here and reads as "no data" (null).
 */
public class MySqlParser {

    private Context mContext;

    public MySqlParser(Context context) {
        mContext = context;
    }

    /**
     * 최고 점수 저장 요청
     */
    public void requestSaveScore(String userId, String userName, long score, int level) {
        // The reply body is discarded, so a failed save does not reach the caller.
        request("save_score", "userId=" + encode(userId) + "&userName=" + encode(userName)
                + "&score=" + score + "&level=" + level);
    }

    /**
     * 나의 랭킹 요청
     * @return 나의 랭킹, 없거나 실패하면 null
     */
    public RankingData requestMyRank(String userId, int level) {
        List<RankingData> rankingList = getRankingList(request("my_rank", "userId=" + encode(userId) + "&level=" + level));
        // An empty array and a failed request both return null, so callers cannot tell "not
        // ranked" from an error.
        if(rankingList == null || rankingList.size() == 0)
            return null;
        return rankingList.get(0);
    }

    /**
     * 랭킹 목록 요청 (startRow 부터 rowCount 개)
     * @return 순위 순서의 랭킹 목록, 실패하면 null
     */
    public List<RankingData> requestRankList(int startRow, int rowCount, int level) {
        return getRankingList(request("rank_list", "startRow=" + startRow + "&rowCount=" + rowCount + "&level=" + level));
    }

    private String encode(String value) {
        try {
            // String.valueOf turns a null argument into the text "null", so URLEncoder never
            // receives null.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    // 서버 응답(JSON 배열)을 랭킹 목록으로 변환
    private List<RankingData> getRankingList(String response) {
        if(response == null)
            return null;
        try {
            List<RankingData> rankingList = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                // A missing or mistyped field in any element jumps to the catch below, so one bad
                // row makes the whole result null rather than a shorter list.
                rankingList.add(new RankingData(json.getString("userName"), json.getLong("score"), json.getInt("ranking")));
            }
            return rankingList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 서버에 POST 요청, 응답 본문 반환 (실패하면 null)
    private String request(String page, String params) {
        HttpURLConnection connection = null;
        try {
            // The page name is appended directly to the resource string, with no separator added.
            URL url = new URL(mContext.getString(R.string.rankingServerUrl) + page);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes("UTF-8"));
            }
            // Any status other than 200, redirects included, returns null without reading a body.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1)
                    body.write(buffer, 0, length);
                // Decoding once, after all chunks are collected, keeps multibyte characters intact
                // even when one straddles a 4096-byte read boundary.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(connection != null)
                connection.disconnect();
        }
        return null;
    }
}
