package bg.market.statistics.service;

import bg.market.statistics.client.ProductClient;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The names of articles, read from the product service. The statistics pages must never fail
 * because of them: when they cannot be read, every article reads as "(изтрит артикул)".
 * <p>
 * A non-empty reply is kept for {@link #FRESH} so a renamed article shows up soon; an empty
 * reply is not kept.
 */
@Component
public class ArticleCatalogue {

    private static final Logger log = LoggerFactory.getLogger(ArticleCatalogue.class);

    /**
     * name returns this for any id not in the catalogue. After a failed read with nothing kept,
     * that is every id.
     */
    static final String DELETED = "(изтрит артикул)";

    /** How long a read catalogue is reused before it is read again. */
    static final Duration FRESH = Duration.ofSeconds(30);

    private final ProductClient products;
    private final Duration fresh;

    /** The last non-empty reply and the time it was read. */
    private volatile Map<UUID, ProductClient.ProductView> kept = Map.of();
    private volatile long keptAt;

    @Autowired
    public ArticleCatalogue(ProductClient products) {
        this(products, FRESH);
    }

    /**
     * Lets the freshness window be set directly. For example, Duration.ZERO makes now - keptAt < 0
     * false, so every call reads again.
     */
    ArticleCatalogue(ProductClient products, Duration fresh) {
        this.products = products;
        this.fresh = fresh;
    }

    /**
     * The names right now — or an empty map when the product service cannot be read and nothing
     * fresh is kept ({@link #name(Map, UUID)} then turns every id into {@link #DELETED}).
     */
    public Map<UUID, ProductClient.ProductView> read() {
        long now = System.nanoTime();
        // Comparing a difference of nanoTime values, not absolute ones, keeps the check correct
        // across wraparound. An empty kept map always forces a read.
        if (!kept.isEmpty() && now - keptAt < fresh.toNanos()) {
            return kept;
        }
        Map<UUID, ProductClient.ProductView> map = new HashMap<>();
        try {
            for (ProductClient.ProductView view : products.active()) {
                // Null views and views without an id are dropped. A repeated id keeps the last
                // view read.
                if (view != null && view.id() != null) {
                    map.put(view.id(), view);
                }
            }
        } catch (RuntimeException e) {
            log.warn("article names could not be read: {}", e.toString());
        }
        // An unmodifiable map, handed to every caller while it stays kept.
        Map<UUID, ProductClient.ProductView> read = Map.copyOf(map);
        if (!read.isEmpty()) {
            // An empty reply is never kept.
            kept = read;
            keptAt = now;
        }
        return read;
    }

    static String name(Map<UUID, ProductClient.ProductView> catalogue, UUID id) {
        ProductClient.ProductView view = catalogue.get(id);
        return view == null ? DELETED : view.name();
    }

    /** The article's own unit of measure — null when it is unknown. */
    static String unit(Map<UUID, ProductClient.ProductView> catalogue, UUID id) {
        ProductClient.ProductView view = catalogue.get(id);
        // Null both for an unknown article and for one whose own unit is null.
        return view == null ? null : view.unitOfMeasure();
    }
}
