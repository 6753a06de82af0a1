/*
 * Enables Spring caching on Redis after Boot's Redis auto-configuration. Cache entries expire
 * after a configured number of seconds and null values are not cached. Keys are UTF-8 strings
 * prefixed with a global prefix and the cache name. Values are stored as JSON that carries type
 * information.
 */
package com.torrorex.spring.autoconfig;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.time.Duration;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@EnableCaching
@AutoConfigureAfter(RedisAutoConfiguration.class)
public class RedisCacheAutoConfiguration {

    /**
     * Neither placeholder has a default, so both properties must resolve; injection replaces the
     * field initializers.
     */
    @Value("${spring.redis.key_prefix}")
    public String cachePrefix = "";
    @Value("${spring.cache.expire-time-seconds}")
    public long cacheExpireTimeOfSeconds = 300;

    /**
     * One static mapper is configured once and used for every cached value.
     */
    private static final ObjectMapper OM = new ObjectMapper();

    static {
        // Fields are serialized whatever their visibility.
        OM.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        // Non-final types are written with their class names, so values read back as their
        // original classes.
        OM.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
        // Unknown properties are ignored, so entries written by a class with extra fields can
        // still be read.
        OM.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Bean
    public CacheManager cacheManager(RedisConnectionFactory factory) {
        // Normalizes the prefix to end with one colon: "app" becomes "app:", "app:" stays, and
        // empty stays "".
        String keyPrefix = StringUtils.isEmpty(cachePrefix) ? "" : cachePrefix.endsWith(":") ? cachePrefix : cachePrefix + ":";
        RedisCacheConfiguration cacheConfiguration = RedisCacheConfiguration.defaultCacheConfig(
        ).entryTtl(Duration.ofSeconds(cacheExpireTimeOfSeconds)
        ).disableCachingNullValues(
        ).computePrefixWith(cacheName -> {
            // With prefix "app" and cache "users", the prefix becomes "app:users:", and key 42 is
            // stored as "app:users:42".
            if (StringUtils.isNotEmpty(cacheName) && !cacheName.endsWith(":")) {
                cacheName += ":";
            }
            String cacheNamePrefix = StringUtils.isEmpty(cacheName) ? "" : cacheName.endsWith(":") ? cacheName : cacheName + ":";
            return keyPrefix + cacheNamePrefix;
        }).serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(new StringRedisSerializer(Charset.forName("UTF-8")))
        ).serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(new GenericJackson2JsonRedisSerializer(OM)));

        // These defaults apply to every cache the manager creates.
        return RedisCacheManager.builder(factory).cacheDefaults(cacheConfiguration).build();
    }

}
