/*
 * Thin wrapper over StringRedisTemplate's sorted-set operations: each method issues one Redis
 * command on the named key, with no caching or conversion.
 */
package com.aliyun.ext.redis.rank;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.stereotype.Component;

/**
 * redis 有序集合操作，供排行榜使用
 *
 */
@Component
public class RedisComponent {

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * 按分数从小到大取下标 start 到 end (含) 的成员及分数
     */
    public Set<ZSetOperations.TypedTuple<String>> rangeWithScore(String key, long start, long end) {
        // Indexes follow Redis ZRANGE: negative ones count back from the last member, and a window
        // past the end gives an empty set.
        return redisTemplate.opsForZSet().rangeWithScores(key, start, end);
    }

    /**
     * 成员的下标(从0开始)，不在集合中时为 null
     */
    public Long rank(String key, String member) {
        return redisTemplate.opsForZSet().rank(key, member);
    }

    public Double score(String key, String member) {
        return redisTemplate.opsForZSet().score(key, member);
    }

    public void add(String key, String member, double score) {
        // ZADD replaces the score of a member that is already present, so this one call serves
        // both for adding and for updating.
        redisTemplate.opsForZSet().add(key, member, score);
    }

    public Long size(String key) {
        return redisTemplate.opsForZSet().size(key);
    }
}
