package bg.market.statistics.service;

import bg.market.statistics.repository.BasketLines;

import java.time.Clock;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Forgets counted bills older than {@link #KEEP_YEARS} years, nightly and in batches.
 */
@Component
public class BasketRetention {

    private static final Logger log = LoggerFactory.getLogger(BasketRetention.class);

    /** How far back the store is kept. */
    public static final int KEEP_YEARS = 2;

    /** Bills forgotten in one transaction. */
    static final int BATCH = 2000;

    /** The safety brake of one run: at most this many batches. */
    static final int MAX_BATCHES = 500;

    private final BasketLines lines;
    private final TransactionTemplate transaction;
    private final boolean enabled;
    /**
     * Not final so that setClock can replace it. The default zone decides which date counts as
     * today.
     */
    private Clock clock = Clock.systemDefaultZone();

    public BasketRetention(BasketLines lines, PlatformTransactionManager transactions,
            @Value("${statistics.scheduled:true}") boolean enabled) {
        this.lines = lines;
        this.transaction = new TransactionTemplate(transactions);
        this.enabled = enabled;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /** The first day still kept: today minus {@link #KEEP_YEARS} years, inclusive. */
    public static LocalDate firstKept(LocalDate today) {
        // minusYears clamps a 29 February to the 28th. Because forgetBefore deletes only sold_on <
        // cut, the returned day itself is kept.
        return today.minusYears(KEEP_YEARS);
    }

    @Scheduled(cron = "${statistics.retention.cron:0 40 3 * * *}")
    public void nightly() {
        // With statistics.scheduled=false the nightly run does nothing, but forgetOld still works
        // when called directly.
        if (enabled) {
            forgetOld();
        }
    }

    /**
     * Forgets every counted bill that has aged beyond the window, in batches, each batch its own
     * short transaction. Returns how many bills are forgotten.
     */
    int forgetOld() {
        // The cut is fixed once, so every batch uses the same boundary even if the run crosses
        // midnight.
        LocalDate cut = firstKept(LocalDate.now(clock));
        int gone = 0;
        // At most 500 × 2000 = 1,000,000 bills per run; anything left waits for the next night.
        for (int i = 0; i < MAX_BATCHES; i++) {
            // Each batch commits on its own. If one fails, the exception leaves forgetOld, and
            // earlier batches stay deleted.
            Integer batch = transaction.execute(status -> lines.forgetBefore(cut, BATCH));
            // Null comes only from the template returning nothing; 0 means no older bill remains.
            if (batch == null || batch == 0) {
                break;
            }
            gone += batch;
        }
        if (gone > 0) {
            log.info("купувани заедно: {} сметки отпреди {} са изтрити (пазят се последните {} години)",
                    gone, cut, KEEP_YEARS);
        }
        return gone;
    }
}
