/*
 * Registers the idempotent aspect as a bean so its around advice applies to @Idempotent methods.
 */
package com.torrorex.idempotent;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IdempotentAspectAutoConfiguration {

    @Bean
    public IdempotentAspect idempotentAspect(){
        return new IdempotentAspect();
    }
}
