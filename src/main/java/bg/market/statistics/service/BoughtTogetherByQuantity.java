package bg.market.statistics.service;

import bg.market.statistics.client.ProductClient;
import bg.market.statistics.domain.CountingState;
import bg.market.statistics.dto.StatisticsDtos;
import bg.market.statistics.repository.BasketLines;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <strong>Купени заедно</strong> over a chosen period: articles sold, the companions of a
 * chosen article and the pairs most often bought together, with quantities, counted from
 * the retained bill lines in {@link BasketLines}.
 *
 * <p>Answers are cached and reused only while the counting state (watermark and number of
 * counted bills) is unchanged.</p>
 */
@Service
public class BoughtTogetherByQuantity {

    public static final int COMPANIONS = 10;
    /** A pairing counts only from this many bills up. */
    public static final int MIN_BASKETS = 3;
    /** Default period length in months. */
    public static final int DEFAULT_MONTHS = 3;

    /** How many of the articles in most bills the ranking first pairs up. */
    static final int FIRST_AMONG = 200;
    /** Once the ranking would pair up more articles than this, it pairs up all of them. */
    static final int MAX_AMONG = 2000;

    /** Number of cached answers. */
    private static final int CACHED = 8;

    /**
     * Both names and the query are lower-cased with Bulgarian locale rules, so the match ignores
     * case.
     */
    private static final Locale BULGARIAN = Locale.forLanguageTag("bg");

    private final BasketLines lines;
    private final ArticleCatalogue catalogue;
    private final PairStore store;

    /** Least-recently-used. */
    private final Map<Object, Kept> cache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Object, Kept> eldest) {
            return size() > CACHED;
        }
    };

    public BoughtTogetherByQuantity(BasketLines lines, ArticleCatalogue catalogue, PairStore store) {
        this.lines = lines;
        this.catalogue = catalogue;
        this.store = store;
    }

    /** A range of bill dates, both ends included. */
    public record Period(LocalDate from, LocalDate to) {

        /**
         * A missing end is today. A missing start is DEFAULT_MONTHS before the end; minusMonths
         * clamps to the month's last day when that day does not exist there.
         */
        public static Period of(LocalDate from, LocalDate to, LocalDate today) {
            LocalDate end = to == null ? today : to;
            LocalDate start = from == null ? end.minusMonths(DEFAULT_MONTHS) : from;
            // Equal ends are allowed and give a one-day period.
            if (start.isAfter(end)) {
                throw new IllegalArgumentException(
                        "Периодът започва след края си - „от“ не може да е след „до“.");
            }
            // A period starting before the retained bills is rejected.
            LocalDate first = BasketRetention.firstKept(today);
            // The bound depends on today, not on the period's end.
            if (start.isBefore(first)) {
                throw new IllegalArgumentException(
                        "„Купувани заедно“ пази сметките от последните " + BasketRetention.KEEP_YEARS
                                + " години - периодът може да започва "
                                + "най-рано от " + first.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ".");
            }
            return new Period(start, end);
        }
    }

    /** Every article sold in the period, filterable by name. */
    @Transactional(readOnly = true)
    public List<StatisticsDtos.ArticleSales> articles(Period period, String query, int limit) {
        Map<UUID, ProductClient.ProductView> products = catalogue.read();
        // A null or blank query matches every article.
        String needle = query == null ? "" : query.trim().toLowerCase(BULGARIAN);
        List<StatisticsDtos.ArticleSales> rows = new ArrayList<>();
        for (BasketLines.ArticleTotal total : totals(period)) {
            // When the catalogue is known, sold ids it does not know are skipped.
            if (!products.isEmpty() && !products.containsKey(total.articleId())) {
                continue;
            }
            String name = ArticleCatalogue.name(products, total.articleId());
            // With a query, articles without a name never match.
            if (!needle.isEmpty() && (name == null || !name.toLowerCase(BULGARIAN).contains(needle))) {
                continue;
            }
            rows.add(sales(total, products));
            // Rows arrive in totals order, so the limit keeps the biggest sellers.
            if (rows.size() >= limit) {
                break;
            }
        }
        return List.copyOf(rows);
    }

    /**
     * Articles bought in the same bill as {@code articleId} in at least {@link #MIN_BASKETS}
     * bills of the period.
     */
    @Transactional(readOnly = true)
    public StatisticsDtos.Companions companions(UUID articleId, Period period, int limit) {
        // The bill count is cached like the totals; the companions query itself runs on every
        // call.
        long total = cached(new Key("baskets", period, 0),
                () -> lines.baskets(period.from(), period.to()));
        Map<UUID, ProductClient.ProductView> products = catalogue.read();
        // Null when the article was not sold in the period; then no companion query is made.
        StatisticsDtos.ArticleSales article = totals(period).stream()
                .filter(found -> found.articleId().equals(articleId))
                .findFirst()
                .map(found -> sales(found, products))
                .orElse(null);

        List<StatisticsDtos.Companion> companions = article == null
                ? List.of()
                : lines.companions(articleId, period.from(), period.to(),
                        MIN_BASKETS, limit).stream()
                .map(other -> new StatisticsDtos.Companion(other.articleId(),
                        ArticleCatalogue.name(products, other.articleId()),
                        ArticleCatalogue.unit(products, other.articleId()),
                        other.quantity(), other.baskets()))
                .toList();

        String message = total == 0
                ? "Няма преброени сметки в този период."
                : article == null
                ? "Този артикул не е бил в сметка през този период."
                : companions.isEmpty()
                ? "Няма артикул, купуван с него в поне " + MIN_BASKETS + " сметки през този период."
                : null;
        return new StatisticsDtos.Companions(article, companions, total, message,
                period.from(), period.to(), MIN_BASKETS);
    }

    /**
     * The pairs bought together in the most bills of the period, each named with the
     * article found in more bills first.
     */
    @Transactional(readOnly = true)
    public List<StatisticsDtos.RankedPair> ranking(Period period, int limit) {
        // The limit is part of the key because the pairs returned depend on it. byBaskets must be
        // in descending bill count for the cut-off in mostTogether; the id string makes the order
        // repeatable.
        List<BasketLines.PairTotal> pairs = cached(new Key("ranking", period, limit), () -> {
            List<BasketLines.ArticleTotal> byBaskets = new ArrayList<>(totals(period));
            byBaskets.sort(Comparator.comparingLong(BasketLines.ArticleTotal::baskets).reversed()
                    .thenComparing(total -> total.articleId().toString()));
            return mostTogether(period, byBaskets, limit);
        });
        Map<UUID, ProductClient.ProductView> products = catalogue.read();
        Map<UUID, Long> billsOf = new LinkedHashMap<>();
        totals(period).forEach(total -> billsOf.put(total.articleId(), total.baskets()));
        List<StatisticsDtos.RankedPair> rows = new ArrayList<>();
        for (BasketLines.PairTotal pair : pairs) {
            // First named after the article in more bills; on a tie - by name,
            // with String.valueOf so null names cannot break the comparison.
            long first = billsOf.getOrDefault(pair.firstArticleId(), 0L);
            long second = billsOf.getOrDefault(pair.secondArticleId(), 0L);
            // Example: first in 8 bills, second in 12, so the pair is shown second-first, with the
            // quantities swapped alike.
            boolean swap = second > first
                    || (second == first
                    && String.CASE_INSENSITIVE_ORDER.compare(
                    String.valueOf(ArticleCatalogue.name(products, pair.secondArticleId())),
                    String.valueOf(ArticleCatalogue.name(products, pair.firstArticleId()))) < 0);
            UUID a = swap ? pair.secondArticleId() : pair.firstArticleId();
            UUID b = swap ? pair.firstArticleId() : pair.secondArticleId();
            rows.add(new StatisticsDtos.RankedPair(
                    a, ArticleCatalogue.name(products, a), ArticleCatalogue.unit(products, a),
                    swap ? pair.secondQuantity() : pair.firstQuantity(),
                    b, ArticleCatalogue.name(products, b), ArticleCatalogue.unit(products, b),
                    swap ? pair.firstQuantity() : pair.secondQuantity(),
                    pair.baskets()));
        }
        return List.copyOf(rows);
    }

    /**
     * Top pairs, counted first among the {@link #FIRST_AMONG} articles in most bills and
     * widened while an article left out could still form a pair that reaches the top
     * {@code limit}; past {@link #MAX_AMONG} every article is included.
     */
    List<BasketLines.PairTotal> mostTogether(Period period, List<BasketLines.ArticleTotal> byBaskets, int limit) {
        // Starts with the 200 articles in most bills, or with all of them when there are fewer.
        int among = Math.min(FIRST_AMONG, byBaskets.size());
        while (true) {
            // Passing null lifts the article restriction. Past MAX_AMONG the restricted query is
            // no longer tried.
            boolean everyone = among >= byBaskets.size() || among > MAX_AMONG;
            List<BasketLines.PairTotal> top = lines.pairs(period.from(), period.to(),
                    everyone
                            ? null
                            : byBaskets.subList(0, among).stream().map(BasketLines.ArticleTotal::articleId).toList(),
                    MIN_BASKETS, limit);
            if (everyone) {
                return top;
            }
            // A pair cannot be in more bills than either of its articles, so once the last
            // kept pair beats the first article left out, the answer is complete.
            long leftOut = byBaskets.get(among).baskets();
            // With fewer than limit pairs, any pair reaching MIN_BASKETS could still join.
            long last = top.size() < limit ? MIN_BASKETS : top.get(limit - 1).baskets();
            // Strictly greater, because a pair with a left-out article could equal the last count.
            if (last > leftOut) {
                return top;
            }
            // Widen to every article that still reaches the current last count.
            while (among < byBaskets.size() && byBaskets.get(among).baskets() >= last) {
                among++;
            }
        }
    }

    private List<BasketLines.ArticleTotal> totals(Period period) {
        return cached(new Key("totals", period, 0), () -> {
            List<BasketLines.ArticleTotal> totals = new ArrayList<>(lines.articles(period.from(), period.to()));
            // Sorted by quantity, then by bills, both descending, then by id, so equal rows keep a
            // fixed order.
            totals.sort(Comparator.comparing(BasketLines.ArticleTotal::quantity, Comparator.reverseOrder())
                    .thenComparing(Comparator.comparingLong(BasketLines.ArticleTotal::baskets).reversed())
                    .thenComparing(total -> total.articleId().toString()));
            // Unmodifiable: these rows are shared by every hit until the next count.
            return List.copyOf(totals);
        });
    }

    /**
     * The stamp is read before the work. If a count lands meanwhile, the answer is stored under
     * the old stamp and computed again on the next call. The unchecked cast holds because each
     * kind of key always stores the same type.
     */
    private <T> T cached(Key key, Supplier<T> work) {
        CountingState state = store.state();
        Stamp stamp = new Stamp(state.getCountedThrough(), state.getBasketsCounted());
        synchronized (cache) {
            Kept kept = cache.get(key);
            if (kept != null && kept.stamp().equals(stamp)) {
                return (T) kept.value();
            }
        }
        // Two concurrent misses both compute; both store the same answer.
        T value = work.get();
        synchronized (cache) {
            cache.put(key, new Kept(stamp, value));
        }
        return value;
    }

    private static StatisticsDtos.ArticleSales sales(BasketLines.ArticleTotal total,
                                                     Map<UUID, ProductClient.ProductView> products) {
        return new StatisticsDtos.ArticleSales(total.articleId(),
                ArticleCatalogue.name(products, total.articleId()),
                ArticleCatalogue.unit(products, total.articleId()),
                total.quantity(), total.baskets());
    }

    /** One cached question. {@code what} names the kind of answer; limit only sizes a ranking. */
    private record Key(String what, Period period, int limit) {}

    /**
     * The counting state an answer was computed over; a different stamp means the
     * answer is computed again.
     */
    private record Stamp(Instant countedThrough, long baskets) {}

    private record Kept(Stamp stamp, Object value) {}
}
