/*
 * Exercises RankListComponent against a live Redis sorted set under a fixed key, deleted after
 * each test, and checks that ranks count from 1 at the highest score.
 */
package com.aliyun.ext.redis.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.ext.dto.RankDto;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class RankListComponentTest {

    private static final String KEY = "rank_list_component_test";

    @Autowired
    private RankListComponent rankList;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @AfterEach
    void deleteKey() {
        redisTemplate.delete(KEY);
    }

    private static List<String> members(List<RankDto> ranks) {
        return ranks.stream().map(RankDto::getMobile).toList();
    }

    @Test
    void ranksHighestScoreFirst() {
        for (int i = 1; i <= 10; i++) {
            rankList.addRank(KEY, "m" + i, i * 10d);
        }
        // Scores run from 10 to 100, so 95 puts m1 behind only m10 at 100.
        RankDto updated = rankList.updateRank(KEY, "m1", 95d);
        assertEquals(2L, updated.getRank());
        assertEquals(95d, updated.getScore());

        List<RankDto> top = rankList.getTopNRanks(KEY, 3);
        assertEquals(List.of("m10", "m1", "m9"), members(top));
        assertEquals(List.of(1L, 2L, 3L), top.stream().map(RankDto::getRank).toList());
        assertEquals(100d, top.get(0).getScore());

        RankDto rank = rankList.getRank(KEY, "m5");
        // Six members score above 50 (100, 95, 90, 80, 70, 60), so m5 ranks 7.
        assertEquals(7L, rank.getRank());
        assertEquals(50d, rank.getScore());

        List<RankDto> around = rankList.getRankAroundUser(KEY, "m5", 2);
        // A radius of 2 around rank 7 spans ranks 5 to 9, highest score first.
        assertEquals(List.of("m7", "m6", "m5", "m4", "m3"), members(around));
        assertEquals(5L, around.get(0).getRank());
        assertEquals(10L, rankList.getRankSize(KEY));
    }

    @Test
    void aroundUserClampsAtTopAndMissingMemberHasNoRank() {
        rankList.addRank(KEY, "a", 3d);
        rankList.addRank(KEY, "b", 2d);
        rankList.addRank(KEY, "c", 1d);

        // b ranks 2, so a radius of 5 would start at rank -3; the window is clamped to rank 1 at
        // the top and to the three members present at the bottom.
        List<RankDto> around = rankList.getRankAroundUser(KEY, "b", 5);
        assertEquals(List.of("a", "b", "c"), members(around));
        assertEquals(1L, around.get(0).getRank());

        assertNull(rankList.getRank(KEY, "nobody"));
        // An absent member has no rank to centre on, so the window comes back empty rather than as
        // an error.
        assertTrue(rankList.getRankAroundUser(KEY, "nobody", 2).isEmpty());
    }
}
