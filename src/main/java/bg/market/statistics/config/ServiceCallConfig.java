/*
 * Supplies a Feign RequestInterceptor that puts a bearer token on each outgoing Feign request. The
 * token is an HMAC-signed JWT for a fixed service subject, not the calling user. It is cached in
 * the token and validUntil fields and signed again under a lock once it is within 30 seconds of
 * expiry.
 */
package bg.market.statistics.config;

import feign.RequestInterceptor;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Signs service-to-service calls with a token belonging to this service's own identity rather
 * than the current user. The identity carries the WAREHOUSE role.
 */
@Configuration
public class ServiceCallConfig {

    /** Subject of the service identity. */
    private static final UUID SERVICE_ID = UUID.fromString("00000000-0000-0000-0000-0000000000f8");
    /**
     * With the 30-second margin, a token issued with 300 seconds of life is reused for about 270
     * seconds. Issued at t=0, it expires at t=300 and is replaced on the first call after t=270.
     */
    private static final long LIFETIME_SECONDS = 300;

    private final SecretKey key;
    private volatile String token;
    /**
     * Starts at EPOCH and token starts null, so the first call always signs a token.
     */
    private volatile Instant validUntil = Instant.EPOCH;

    public ServiceCallConfig(
            @Value("${jwt.secret}") String secret) {
        // Keys.hmacShaKeyFor rejects keys shorter than 256 bits, so a configured value under 32
        // UTF-8 bytes makes the bean fail at startup.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    @Bean
    public RequestInterceptor serviceToken() {
        // The lambda runs on every request, so each call gets whichever token is current at that
        // moment.
        return template -> template.header("Authorization", "Bearer " + currentToken());
    }

    /**
     * Synchronized so that concurrent requests near expiry produce one new token instead of
     * several. The lock also covers the check and both writes, which keeps token and validUntil
     * paired.
     */
    private synchronized String currentToken() {
        // Reissued 30 seconds before expiry rather than at the expiry second.
        if (token == null || Instant.now().isAfter(validUntil.minusSeconds(30))) {
            Instant now = Instant.now();
            Instant expires = now.plusSeconds(LIFETIME_SECONDS);
            this.token = Jwts.builder()
                    .subject(SERVICE_ID.toString())
                    .claim("username", "statistics-service")
                    .claim("fullName", "Статистика")
                    .claim("role", "WAREHOUSE")
                    .issuedAt(Date.from(now))
                    .expiration(Date.from(expires))
                    .signWith(key)
                    .compact();
            // Set together with the token inside the lock, so the next check measures the
            // 30-second margin against this token's own expiry.
            this.validUntil = expires;
        }
        return token;
    }
}
