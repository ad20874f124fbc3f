package bg.market.statistics.service;

import bg.market.statistics.dto.StatisticsDtos;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs the basket counting in the background, starting three minutes after startup
 * by default.
 *
 * <p>Turn it off with {@code statistics.scheduled=false}.
 */
@Component
public class StatisticsScheduler {

    private static final Logger log = LoggerFactory.getLogger(StatisticsScheduler.class);

    /**
     * At most this many counting runs one tick may string together, so a backlog can
     * never pin the scheduler thread indefinitely.
     */
    static final int MAX_RUNS_IN_A_ROW = 50;

    private final BasketStatisticsService service;
    private final boolean enabled;

    public StatisticsScheduler(BasketStatisticsService service,
                               @Value("${statistics.scheduled:true}") boolean enabled) {
        this.service = service;
        this.enabled = enabled;
    }

    /**
     * Counting runs back to back while the cursor keeps moving, up to
     * {@link #MAX_RUNS_IN_A_ROW} per tick. Stops on the first error or as soon as a
     * run leaves the cursor where it was.
     */
    @Scheduled(initialDelayString = "${statistics.initial-delay-ms:180000}",
            fixedDelayString = "${statistics.interval-ms:1800000}")
    public void count() {
        if (!enabled) return;
        // The loop watches the cursor move to decide whether another run is worthwhile.
        Instant before = service.status().countedThrough();
        // At most 50 runs per tick; any backlog left waits for the next tick, which starts the
        // configured interval (default 1800000 ms, 30 minutes) after this one ends.
        for (int run = 0; run < MAX_RUNS_IN_A_ROW; run++) {
            StatisticsDtos.CountResult result = service.countNew();
            if (result.baskets() > 0) {
                log.info("купувани заедно: преброени {} сметки, {} двойки обновени",
                        result.baskets(), result.pairs());
            }
            if (result.error() != null) {
                log.warn("броенето не мина докрай: {}", result.error());
                // An error ends the tick at once, so a failing run is retried only on the next
                // tick.
                return;
            }
            // A cursor that did not move ends the tick, since another run would start from the
            // same place.
            if (!movedOn(before, result.countedThrough())) return;
            before = result.countedThrough();
        }
    }

    /** True only if the cursor is set and lies after the previous position (or there was none). */
    static boolean movedOn(Instant before, Instant after) {
        // A null before always counts as moved; a null after never does.
        return after != null && (before == null || after.isAfter(before));
    }
}
