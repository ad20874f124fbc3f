package bg.market.statistics.service;

import bg.market.statistics.domain.ArticleCount;
import bg.market.statistics.domain.ArticlePair;
import bg.market.statistics.domain.CountingState;
import bg.market.statistics.repository.ArticleCountRepository;
import bg.market.statistics.repository.ArticlePairRepository;
import bg.market.statistics.repository.BasketLines;
import bg.market.statistics.repository.CountingStateRepository;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Folds one run's {@link PairCounter} into totals, records the cursor position and
 * writes the per-basket lines (see {@link BasketLines}), all in one transaction: a run
 * that dies halfway must neither double-count nor skip baskets.
 */
@Component
public class PairStore {

    private final ArticlePairRepository pairs;
    private final ArticleCountRepository counts;
    private final CountingStateRepository states;
    private final BasketLines lines;

    public PairStore(ArticlePairRepository pairs, ArticleCountRepository counts,
                     CountingStateRepository states, BasketLines lines) {
        this.pairs = pairs;
        this.counts = counts;
        this.states = states;
        this.lines = lines;
    }

    /**
     * Folds one run into the totals and records the cursor position — together with the
     * kept baskets' lines — in one transaction, so a crash midway neither double-counts
     * nor skips a basket. An error is stored alongside the state rather than rolled back.
     */
    @Transactional
    public int save(PairCounter counter, List<BasketLines.CountedBasket> kept,
                    Instant cursor, String error) {
        // One timestamp for the whole run, so every row touched here shares the same lastSeenAt.
        Instant now = Instant.now();
        counter.articleCounts().forEach((articleId, seen) -> {
            // An article not stored yet starts at zero; an existing total of 3 plus 2 seen gives
            // 5.
            ArticleCount total = counts.findById(articleId).orElseGet(() -> ArticleCount.builder()
                    .articleId(articleId).baskets(0L).lastSeenAt(now).build());
            total.setBaskets(total.getBaskets() + seen);
            total.setLastSeenAt(now);
            counts.save(total);
        });
        int written = 0;
        for (Map.Entry<PairCounter.PairKey, Long> entry : counter.pairCounts().entrySet()) {
            PairCounter.PairKey key = entry.getKey();
            // A pair not stored yet starts at zero under its key's rowId.
            ArticlePair pair = pairs.findById(key.rowId()).orElseGet(() -> ArticlePair.builder()
                    .id(key.rowId())
                    .firstArticleId(key.first())
                    .secondArticleId(key.second())
                    .timesTogether(0L)
                    .lastSeenAt(now)
                    .build());
            pair.setTimesTogether(pair.getTimesTogether() + entry.getValue());
            pair.setLastSeenAt(now);
            pairs.save(pair);
            written++;
        }
        lines.add(kept);
        // The cursor moves in the same transaction as the totals and lines, so a rollback also
        // leaves the cursor in place and those baskets are counted on the next run.
        CountingState state = state();
        state.setCountedThrough(cursor);
        state.setBasketsCounted(state.getBasketsCounted() + counter.baskets());
        state.setLastRunAt(now);
        // Overwritten every run, so a null error clears an earlier one.
        state.setLastError(error);
        states.save(state);
        return written;
    }

    /**
     * Empties totals and lines and moves the cursor back to EPOCH, so the next run counts every
     * basket again; lastRunAt and lastError stay as they were.
     */
    @Transactional
    public void clear() {
        pairs.deleteAllInBatch();
        counts.deleteAllInBatch();
        lines.clear();
        CountingState state = state();
        state.setCountedThrough(Instant.EPOCH);
        state.setBasketsCounted(0L);
        states.save(state);
    }

    /**
     * The cursor position, created on first use.
     */
    @Transactional
    public CountingState state() {
        return states.findById(CountingState.ID)
                .orElseGet(() -> states.save(CountingState.fresh()));
    }
}
