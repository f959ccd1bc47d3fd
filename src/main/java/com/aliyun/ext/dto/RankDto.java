/*
 * Immutable leaderboard entry: the constructor sets rank, score and member once, with no null
 * checks, and the getters only read them.
 */
package com.aliyun.ext.dto;

/**
 * 排行榜中的一项：名次(从1开始)、分数和成员(手机号)
 *
 */
public class RankDto {

    private final Long rank;

    private final Double score;

    private final String mobile;

    public RankDto(Long rank, Double score, String mobile) {
        this.rank = rank;
        this.score = score;
        this.mobile = mobile;
    }

    public Long getRank() {
        return rank;
    }

    public Double getScore() {
        return score;
    }

    public String getMobile() {
        return mobile;
    }
}
