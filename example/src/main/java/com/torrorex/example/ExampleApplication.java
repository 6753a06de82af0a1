package com.torrorex.example;

import com.torrorex.spring.ConfigClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Loads the three modules through their auto-configurations; its settings come from
 * application.yml through ConfigClient.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        // Redis (Lettuce) and the Elasticsearch transport client share this JVM
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setEnvironment(new ConfigClient(args).getRemoteEnv("configClient"));
        application.run(args);
    }
}
