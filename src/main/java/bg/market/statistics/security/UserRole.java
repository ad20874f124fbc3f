package bg.market.statistics.security;

/** The roles a user may have. */
public enum UserRole {
    /**
     * Renaming a constant changes what name() and valueOf() give.
     */
    ADMIN, CASHIER, WAREHOUSE, SHELF_STOCKER
}
