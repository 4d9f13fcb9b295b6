/*
 * One ranking row: a user name, a score and a rank, fixed at construction. MySqlParser builds
 * these from server JSON, and RankingListAdapter displays them.
 */
package com.project.jjan.game2048.data;

public class RankingData {

    private String userName;    // 유저 이름
    private long score;         // 점수
    private int ranking;        // 순위

    public RankingData(String userName, long score, int ranking) {
        this.userName = userName;
        this.score = score;
        this.ranking = ranking;
    }

    public String getUserName() {
        return userName;
    }

    public long getScore() {
        return score;
    }

    public int getRanking() {
        return ranking;
    }
}
