package bg.market.statistics.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * In-memory tally of which articles are bought in the same bill. A bill's distinct
 * articles are counted once each, and each unordered pair of them gets one point for
 * that bill.
 */
public final class PairCounter {

    /**
     * Bills with more distinct articles than this are skipped (and counted as skipped),
     * since their number of pairs grows quadratically.
     */
    public static final int MAX_BASKET_SIZE = 40;

    /**
     * Bills per article, with each bill counting an article once.
     */
    private final Map<UUID, Long> articles = new HashMap<>();
    private final Map<PairKey, Long> pairs = new HashMap<>();
    private int baskets;
    private int skipped;

    /**
     * Adds one bill's distinct article ids. Returns {@code true} when the bill counted -
     * {@code false} for an empty bill or one over the cap (the latter is counted as skipped).
     */
    public boolean add(List<UUID> articleIds) {
        if (articleIds == null || articleIds.isEmpty()) {
            return false;
        }
        // Nulls and repeats are dropped before the cap, so an article listed twice counts once.
        List<UUID> distinct = articleIds.stream().filter(Objects::nonNull).distinct().toList();
        if (distinct.isEmpty()) {
            return false;
        }
        // 40 distinct articles give 780 pairs; 41 skip the bill entirely.
        if (distinct.size() > MAX_BASKET_SIZE) {
            skipped++;
            return false;
        }
        baskets++;
        for (UUID articleId : distinct) {
            articles.merge(articleId, 1L, Long::sum);
        }
        // n(n−1)/2 points per bill: 5 articles give 10.
        for (int i = 0; i < distinct.size(); i++) {
            for (int j = i + 1; j < distinct.size(); j++) {
                pairs.merge(PairKey.of(distinct.get(i), distinct.get(j)), 1L, Long::sum);
            }
        }
        return true;
    }

    /**
     * Returns the live map; later add calls change what the caller holds.
     */
    public Map<UUID, Long> articleCounts() {
        return articles;
    }

    public Map<PairKey, Long> pairCounts() {
        return pairs;
    }

    public int baskets() {
        return baskets;
    }

    public int skipped() {
        return skipped;
    }

    public List<PairKey> keys() {
        return new ArrayList<>(pairs.keySet());
    }

    /** Unordered pair of article ids, normalised so {@code (a,b)} and {@code (b,a)} are one key. */
    public record PairKey(UUID first, UUID second) {

        /** Builds the key with the smaller id first. */
        public static PairKey of(UUID a, UUID b) {
            // Follows UUID.compareTo order; equal ids give a key holding the same id twice.
            return a.compareTo(b) <= 0 ? new PairKey(a, b) : new PairKey(b, a);
        }

        /**
         * Deterministic id derived from the two article ids, so the same pair always
         * gets the same id.
         */
        public UUID rowId() {
            // A name-based UUID over "first|second". Because of() normalises the order, swapped
            // arguments yield the same id.
            return UUID.nameUUIDFromBytes((first + "|" + second).getBytes(StandardCharsets.UTF_8));
        }
    }
}
