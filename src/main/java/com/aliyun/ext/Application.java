/*
 * Starts the Spring Boot application, whose component scan from this package and below picks up
 * RedisComponent and the other components the tests inject.
 */
package com.aliyun.ext;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类：创建本项目的组件与 Boot 的 StringRedisTemplate (Redis 默认 localhost:6379)
 */
@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
