package com.torrorex.app;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The library's auto-configurations loaded by an application outside its packages.
 */
@SpringBootApplication
public class TestApplication {
}
