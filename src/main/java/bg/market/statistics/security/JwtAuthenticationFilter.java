package bg.market.statistics.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Signs the user in from the {@code Authorization: Bearer} token of each request. The token is
 * checked with the key shared with the sign-in service; a missing or invalid token leaves the
 * request unauthenticated, and the security rules then refuse it.
 */
@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private static final String BEARER = "Bearer ";

    private final SecretKey key;

    public JwtAuthenticationFilter(
            @Value("${jwt.secret}") String secret) {
        // Keys.hmacShaKeyFor refuses a secret under 32 bytes (256 bits), so a short jwt.secret
        // stops this bean from being created instead of leaving a weak key in use.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // The prefix check is case-sensitive. A header of "bearer x" is ignored and the request
        // stays unauthenticated.
        if (header != null && header.startsWith(BEARER)) {
            AuthenticatedUser user = user(header.substring(BEARER.length()));
            if (user != null) {
                var authentication = new UsernamePasswordAuthenticationToken(user, null,
                        List.of(new SimpleGrantedAuthority("ROLE_" + user.role().name())));
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        }
        // Runs with or without a user. Refusing a request is left to the security rules, not to
        // this filter.
        chain.doFilter(request, response);
    }

    /** The user the token names, or null when it is expired, badly signed or malformed. */
    private AuthenticatedUser user(String token) {
        try {
            // parseSignedClaims also rejects an unsigned or expired token. A missing or unknown
            // role, or a subject that is not a UUID, throws here too and ends in the catch.
            Claims claims = Jwts.parser().verifyWith(key).build().parseSignedClaims(token).getPayload();
            return new AuthenticatedUser(UUID.fromString(claims.getSubject()),
                    claims.get("username", String.class),
                    claims.get("fullName", String.class),
                    UserRole.valueOf(claims.get("role", String.class)));
        } catch (RuntimeException e) {
            logger.debug("Невалиден токен: " + e.getMessage());
            return null;
        }
    }
}
