package bg.market.statistics.security;

import java.util.UUID;

/** The signed-in user. */
public record AuthenticatedUser(UUID userId, String username, String fullName, UserRole role) {
}
