/*
 * Keeps a leaderboard in a Redis sorted set through RedisComponent. Scores are stored negated, so
 * ascending order puts the highest first, and Math.abs restores them on read. Redis indexes from
 * 0, while the ranks returned from here start at 1.
 */
package com.aliyun.ext.redis.rank;

import com.aliyun.ext.dto.RankDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.stereotype.Component;

/**
 * 通过redis实现排行榜
 *
 */
@Component
public class RankListComponent {

    @Autowired
    private RedisComponent redisComponent;

    // redis 默认是从小到大排序，此处加负号是实现，关联数字大的排在头部(1,2,3,4,5)
    private List<RankDto> buildRedisRankToBizDO(Set<ZSetOperations.TypedTuple<String>> result, long offset) {
        // Ranks are numbered consecutively from offset, following the iteration order of the
        // result set.
        List<RankDto> rankList = new ArrayList<>(result.size());
        long rank=offset;
        for (ZSetOperations.TypedTuple<String> sub : result) {
            rankList.add(new RankDto(rank++, Math.abs(sub.getScore()), sub.getValue()));
        }
        return rankList;
    }

    /**
     * 获取排行榜前n名
     *
     * @param key
     * @param n
     * @return
     */
    public List<RankDto> getTopNRanks(String key, int n) {
        // Example: n=10 reads indices 0 to 9, which are labelled ranks 1 to 10.
        Set<ZSetOperations.TypedTuple<String>> result = redisComponent.rangeWithScore(key, 0, n-1);
        return buildRedisRankToBizDO(result, 1);
    }

    /**
     * 返回用户前后n名信息
     *
     * @param key
     * @param mobile
     * @param n
     * @return
     */
    public List<RankDto> getRankAroundUser(String key, String mobile, int n) {

        RankDto rank = getRank(key, mobile);
        if(rank==null || rank.getRank()<=0){
            return Collections.emptyList();
        }
        // Example: rank 5 and n=2 give start 2 and end 6, so indices 2 to 6 become ranks 3 to 7.
        // Rank 2 and n=3 clamp start to 0.
        long start = Math.max(0, rank.getRank() - n - 1);
        Set<ZSetOperations.TypedTuple<String>> result = redisComponent.rangeWithScore(key, start, rank.getRank() + n -1);
        return buildRedisRankToBizDO(result, start + 1);
    }

    /**
     * 返回用户排行榜信息
     *
     * @param key
     * @param mobile
     * @return
     */
    public RankDto getRank(String key, String mobile) {

        Long rank = redisComponent.rank(key, mobile);
        // A null rank means the member is not in the set.
        if(rank==null){
            return null;
        }
        Double score = redisComponent.score(key, mobile);
        // The 0-based index becomes a 1-based rank.
        return new RankDto(rank+1, Math.abs(score), mobile);
    }

    /**
     * 更新用户排行信息
     *
     * @param key
     * @param mobile
     * @param score
     * @return
     */
    public RankDto updateRank(String key, String mobile, Double score) {
        // Stored negated; the DTO returns the caller's original score.
        redisComponent.add(key, mobile, -score);
        Long rank = redisComponent.rank(key, mobile);
        return new RankDto(rank+1, score, mobile);
    }

    /**
     * 向列表中添加用户
     *
     * @param key
     * @param mobile
     * @param score
     */
    public void addRank(String key, String mobile, Double score) {
        redisComponent.add(key, mobile, -score);
    }

    /**
     * 列表大小
     *
     * @param key
     * @return
     */
    public Long getRankSize(String key) {
        return redisComponent.size(key);
    }
}
