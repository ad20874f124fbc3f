/*
 * Builds the one stateless security filter chain for the service: no HTTP session, CSRF off, and
 * the injected JWT filter placed ahead of the username/password filter so the token sets the
 * authentication before the URL rules are checked. Method security is enabled as well, so the
 * @PreAuthorize checks on controller methods apply on top of these URL rules.
 */
package bg.market.statistics.config;

import bg.market.statistics.security.JwtAuthenticationFilter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/** Stateless JWT security for the statistics endpoints. */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfig {

    /**
     * Runs once per request ahead of the standard username/password filter and supplies the roles
     * that the hasRole and hasAnyRole rules below test.
     */
    private final JwtAuthenticationFilter jwtAuthenticationFilter;

    public SecurityConfig(JwtAuthenticationFilter jwtAuthenticationFilter) {
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http
                .csrf(csrf -> csrf.disable())
                .sessionManagement(sm -> sm.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/actuator/**").permitAll()
                        .requestMatchers("/api/replication/inbox/**").hasRole("ADMIN")
                        .requestMatchers("/api/replication/**").permitAll()
                        // /status is open to any signed-in user. Must precede the GET /** permit-all rule.
                        .requestMatchers(HttpMethod.GET, "/api/statistics/status").authenticated()
                        .requestMatchers(HttpMethod.GET, "/api/statistics", "/api/statistics/**")
                        .hasAnyRole("ADMIN", "WAREHOUSE")
                        .requestMatchers(HttpMethod.GET, "/**").permitAll()
                        .anyRequest().authenticated())
                .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }
}
