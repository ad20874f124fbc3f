package bg.market.statistics.service;

import bg.market.statistics.client.ProductClient;
import bg.market.statistics.client.SalesClient;
import bg.market.statistics.domain.ArticleCount;
import bg.market.statistics.domain.ArticlePair;
import bg.market.statistics.domain.CountingState;
import bg.market.statistics.dto.StatisticsDtos;
import bg.market.statistics.repository.ArticleCountRepository;
import bg.market.statistics.repository.ArticlePairRepository;
import bg.market.statistics.repository.BasketLines;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Counts what the shop's customers buy together, and reads the answers out.
 *
 * <p>Bills are read from the sale-service page by page, in completion order, and tallied
 * per article and per pair of articles; the tallies and the counting state are kept
 * through {@link PairStore}.</p>
 */
@Service
public class BasketStatisticsService {

    private static final Logger log = LoggerFactory.getLogger(BasketStatisticsService.class);

    /** Minimum together-count for a pair of articles to be worth showing. */
    static final int MIN_TOGETHER = 3;
    /**
     * Page size asked of the sale-service; a shorter page means nothing more is waiting. With
     * MAX_PAGES_PER_RUN, one run reads at most 40 × 500 = 20,000 bills, and the rest waits for the
     * next run from the saved watermark.
     */
    private static final int PAGE = 500;
    /** Upper bound on the pages read in one run. */
    private static final int MAX_PAGES_PER_RUN = 40;

    private final SalesClient sales;
    private final ArticleCatalogue catalogue;
    private final ArticlePairRepository pairs;
    private final ArticleCountRepository counts;
    private final PairStore store;
    /**
     * Keeps countNew and rebuild from running at the same time in this instance; status() reports
     * it as the running flag.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Clock clock = Clock.systemDefaultZone();

    public BasketStatisticsService(SalesClient sales,
                                   ArticleCatalogue catalogue,
                                   ArticlePairRepository pairs,
                                   ArticleCountRepository counts,
                                   PairStore store) {
        this.sales = sales;
        this.catalogue = catalogue;
        this.pairs = pairs;
        this.counts = counts;
        this.store = store;
    }

    /**
     * Overridable clock, so tests pin "today" instead of depending on the wall clock.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    // ── Counting ────────────────────────────────────────────────

    /** Reads everything that happened after the counting watermark. Only one run at a time. */
    public StatisticsDtos.CountResult countNew() {
        // A second caller does no work and gets zero counts with the current watermark.
        if (!running.compareAndSet(false, true)) {
            return new StatisticsDtos.CountResult(0, 0, 0, store.state().getCountedThrough(),
                    "Броенето вече върви.");
        }
        try {
            return countFrom(store.state().getCountedThrough());
        } finally {
            running.set(false);
        }
    }

    /**
     * Drops what was counted and reads it all again from the beginning.
     */
    public StatisticsDtos.CountResult rebuild() {
        if (!running.compareAndSet(false, true)) {
            return new StatisticsDtos.CountResult(0, 0, 0, store.state().getCountedThrough(),
                    "Броенето вече върви.");
        }
        try {
            // Cleared inside the guard, so no concurrent count can add to the tallies between the
            // clear and the recount.
            store.clear();
            return countFrom(Instant.EPOCH);
        } finally {
            running.set(false);
        }
    }

    /**
     * One run tallies the bills after the given instant and keeps the lines of recent counted
     * bills. It always saves once, even after a failed read.
     */
    private StatisticsDtos.CountResult countFrom(Instant after) {
        PairCounter counter = new PairCounter();
        List<BasketLines.CountedBasket> kept = new ArrayList<>();
        // The retention boundary is fixed once per run, in the clock's zone.
        LocalDate firstKept = BasketRetention.firstKept(LocalDate.now(clock));
        Instant cursor = after;
        String error = null;
        try {
            for (int page = 0; page < MAX_PAGES_PER_RUN; page++) {
                List<SalesClient.Basket> batch = sales.baskets(cursor, PAGE);
                if (batch == null || batch.isEmpty()) {
                    break;
                }
                for (SalesClient.Basket basket : batch) {
                    // counter.add runs for every bill. Only bills it accepted that have a sale id
                    // and a completion time get their lines kept, so skipped and empty bills leave
                    // no lines.
                    if (counter.add(basket.articleIds())
                            && basket.saleId() != null && basket.completedAt() != null) {
                        LocalDate soldOn = basket.completedAt().atZone(clock.getZone()).toLocalDate();
                        // Keep the lines only while the bill is still inside retention.
                        if (!soldOn.isBefore(firstKept)) {
                            kept.add(new BasketLines.CountedBasket(
                                    basket.saleId(), soldOn, lines(basket)));
                        }
                    }
                    // The watermark only moves forward, to the latest completion time seen; bills
                    // without one never move it.
                    if (basket.completedAt() != null && basket.completedAt().isAfter(cursor)) {
                        cursor = basket.completedAt();
                    }
                }
                if (batch.size() < PAGE) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            // A failed read still saves what was counted so far, with the error.
            error = "Продажбите не можаха да се прочетат докрай: " + e.getMessage();
            log.warn("basket counting failed: {}", e.toString());
        }
        // The cursor advances per bill, so after a failure mid-page the saved watermark reaches
        // only the last bill processed.
        int written = store.save(counter, kept, cursor, error);
        return new StatisticsDtos.CountResult(counter.baskets(), written, counter.skipped(), cursor, error);
    }

    /**
     * A bill's lines: every distinct article once, with its quantity from the bill
     * (zero when the bill has none for it).
     */
    static Map<UUID, BigDecimal> lines(SalesClient.Basket basket) {
        Map<UUID, BigDecimal> quantities = basket.quantities();
        Map<UUID, BigDecimal> lines = new LinkedHashMap<>();
        for (UUID id : basket.articleIds()) {
            if (id != null) {
                // Duplicate ids collapse to the first entry. The quantity is looked up, not
                // summed, and the order follows the bill.
                lines.putIfAbsent(id, quantities.getOrDefault(id, BigDecimal.ZERO));
            }
        }
        return lines;
    }

    // ── Reading ─────────────────────────────────────────────────

    /**
     * Articles bought together with {@code articleId}. Percentages are "in X% of the
     * bills that contained the chosen article, this one was there too".
     */
    @Transactional(readOnly = true)
    public StatisticsDtos.BoughtTogether boughtTogether(UUID articleId, int limit) {
        long total = store.state().getBasketsCounted();
        long withArticle = counts.findById(articleId).map(ArticleCount::getBaskets).orElse(0L);
        Map<UUID, ProductClient.ProductView> catalogue = this.catalogue.read();

        List<StatisticsDtos.Partner> partners = new ArrayList<>();
        // Asks for five rows per wanted partner, and at least 5. Rows under MIN_TOGETHER are
        // dropped and the rest are re-ranked by lift, so only rows fetched here can rank.
        for (ArticlePair pair : pairs.findForArticle(articleId, PageRequest.of(0, Math.max(limit, 1) * 5))) {
            if (pair.getTimesTogether() < MIN_TOGETHER) {
                continue;
            }
            // The chosen article may sit on either side of the normalised pair.
            UUID otherId = pair.getFirstArticleId().equals(articleId) ? pair.getSecondArticleId()
                    : pair.getFirstArticleId();
            long withOther = counts.findById(otherId).map(ArticleCount::getBaskets).orElse(0L);
            ProductClient.ProductView other = catalogue.get(otherId);
            partners.add(new StatisticsDtos.Partner(
                    otherId,
                    ArticleCatalogue.name(catalogue, otherId),
                    other == null ? null : other.salePrice(),
                    pair.getTimesTogether(),
                    withOther,
                    percent(pair.getTimesTogether(), withArticle),
                    lift(pair.getTimesTogether(), withArticle, withOther, total)));
        }

        // Strongest relationship first; the raw count decides between rows whose
        // relationship has the same strength.
        partners.sort(BasketStatisticsService::strongestFirst);
        // A view into partners; it is copied before it leaves the method.
        List<StatisticsDtos.Partner> top = partners.size() > limit ? partners.subList(0, limit) : partners;

        ProductClient.ProductView article = catalogue.get(articleId);
        // The first matching reason wins: nothing counted, then article never seen, then no pair
        // reaching MIN_TOGETHER.
        String message = total == 0
                ? "Още няма преброени сметки."
                : withArticle == 0
                ? "Този артикул още не се е появявал в сметка."
                : top.isEmpty()
                ? "Няма артикул, купуван с него поне " + MIN_TOGETHER + " пъти."
                : null;
        return new StatisticsDtos.BoughtTogether(articleId, article == null ? null : article.name(),
                withArticle, total, List.copyOf(top), message);
    }

    /**
     * The combinations with the strongest relationship, across the whole assortment.
     * Ranked by lift, then by how many bills held both.
     */
    @Transactional(readOnly = true)
    public List<StatisticsDtos.TopPair> topPairs(int limit) {
        long total = store.state().getBasketsCounted();
        Map<UUID, ProductClient.ProductView> catalogue = this.catalogue.read();
        List<StatisticsDtos.TopPair> rows = new ArrayList<>();
        // Takes the pairs with the highest raw count, ten per wanted row, and re-ranks only those
        // by lift.
        for (ArticlePair pair : pairs.findAllByOrderByTimesTogetherDesc(
                PageRequest.of(0, Math.max(limit, 1) * 10))) {
            if (pair.getTimesTogether() < MIN_TOGETHER) {
                continue;
            }
            long first = counts.findById(pair.getFirstArticleId())
                    .map(ArticleCount::getBaskets).orElse(0L);
            long second = counts.findById(pair.getSecondArticleId())
                    .map(ArticleCount::getBaskets).orElse(0L);
            rows.add(new StatisticsDtos.TopPair(
                    pair.getFirstArticleId(),
                    ArticleCatalogue.name(catalogue, pair.getFirstArticleId()),
                    pair.getSecondArticleId(),
                    ArticleCatalogue.name(catalogue, pair.getSecondArticleId()),
                    pair.getTimesTogether(),
                    percent(pair.getTimesTogether(), Math.max(first, second)),
                    lift(pair.getTimesTogether(), first, second, total)));
        }
        // Same order as strongestFirst, with a null lift counting as zero.
        rows.sort((a, b) -> {
            int byLift = nz(b.lift()).compareTo(nz(a.lift()));
            return byLift != 0 ? byLift : Long.compare(b.together(), a.together());
        });
        return rows.size() > limit ? List.copyOf(rows.subList(0, limit)) : List.copyOf(rows);
    }

    @Transactional(readOnly = true)
    public StatisticsDtos.Status status() {
        CountingState state = store.state();
        return new StatisticsDtos.Status(state.getBasketsCounted(), pairs.count(),
                state.getCountedThrough(), state.getLastRunAt(), state.getLastError(), running.get());
    }

    /**
     * {@code together} as a percentage of {@code withArticle}, one decimal; zero when
     * {@code withArticle} is not positive.
     */
    static BigDecimal percent(long together, long withArticle) {
        if (withArticle <= 0) {
            return BigDecimal.ZERO;
        }
        // Example: together 1 and withArticle 3 give 33.3.
        return BigDecimal.valueOf(together)
                .multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(withArticle), 1, RoundingMode.HALF_UP);
    }

    /**
     * How much more often two articles meet than chance would predict:
     * together·bills / (a·b)  = together / (P(a)·P(b)).
     * 1.0 means the pair is just popular; above 1 - that many times stronger.
     * Zero population or a zero side gives zero.
     */
    static BigDecimal lift(long together, long withA, long withB, long total) {
        if (total <= 0 || withA <= 0 || withB <= 0) {
            return BigDecimal.ZERO;
        }
        // Example: 6 together in 1,000 bills, with sides in 20 and 30 bills, gives 6·1000 / 600 =
        // 10.00.
        return BigDecimal.valueOf(together)
                .multiply(BigDecimal.valueOf(total))
                .divide(BigDecimal.valueOf(withA).multiply(BigDecimal.valueOf(withB)), 2, RoundingMode.HALF_UP);
    }

    /** Strength first (higher lift), then the raw count. */
    private static int strongestFirst(StatisticsDtos.Partner a, StatisticsDtos.Partner b) {
        int byLift = nz(b.lift()).compareTo(nz(a.lift()));
        return byLift != 0 ? byLift : Long.compare(b.together(), a.together());
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
