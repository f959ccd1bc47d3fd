package com.aliyun.ext.redis.limit;

/**
 * Chooses what a limit counts against: a user, or a client IP.
 */
public enum LimitType {
	CUSTOMER,//根据用户定义限流
	IP;//根据ip定义限流
}
