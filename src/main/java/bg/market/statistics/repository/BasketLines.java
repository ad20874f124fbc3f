package bg.market.statistics.repository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The remembered goods of every counted bill: which articles it carries and how much of each.
 * The aggregations are answered by the store itself, one query per question.
 */
public interface BasketLines {

    /** One bill, totalled per article. */
    record CountedBasket(UUID saleId, LocalDate soldOn, Map<UUID, BigDecimal> quantities) {
    }

    /** How much of one article the period sold, amount and bills together. */
    record ArticleTotal(UUID articleId, BigDecimal quantity, long baskets) {
    }

    /**
     * How often two articles travelled together, and the totals of each of them over the bills
     * where the pair was counted.
     */
    record PairTotal(
            UUID firstArticleId,
            BigDecimal firstQuantity,
            UUID secondArticleId,
            BigDecimal secondQuantity,
            long baskets) {
    }

    /**
     * Records a chunk of counted baskets: a bill that was already there is left as it is, so a
     * chunk may be written again without harm.
     */
    void add(List<CountedBasket> baskets);

    /** Forgets every counted bill. */
    void clear();

    /**
     * Forgets at most {@code batch} of the bills sold before {@code cut}, together with their
     * lines; returns how many bills are gone.
     */
    int forgetBefore(LocalDate cut, int batch);

    /** How many bills sold inside the period have been counted. */
    long baskets(LocalDate from, LocalDate to);

    /** Every article the period sold, with its amount and bills. */
    List<ArticleTotal> articles(LocalDate from, LocalDate to);

    /**
     * The articles that travel with one article in at least {@code minBaskets} bills, largest
     * quantity first, at most {@code limit} of them.
     */
    List<ArticleTotal> companions(UUID articleId, LocalDate from, LocalDate to, int minBaskets, int limit);

    /**
     * The pairs between {@code among} (every pair of the period, when {@code null})
     * that travel together in at least {@code minBaskets} bills, strongest first, at most
     * {@code limit} of them; an empty {@code among} gives no pairs without asking the store.
     */
    List<PairTotal> pairs(LocalDate from, LocalDate to, Collection<UUID> among, int minBaskets, int limit);
}
