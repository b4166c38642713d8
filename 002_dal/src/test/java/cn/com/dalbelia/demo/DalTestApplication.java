/*
 * Spring Boot configuration for the data access tests; component scanning starts from this
 * package.
 */
package cn.com.dalbelia.demo;

import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DalTestApplication {
}
