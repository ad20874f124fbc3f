/*
 * Maps the statistics endpoints onto two services: pair counts and status from
 * BasketStatisticsService, and date-bounded article and companion views from
 * BoughtTogetherByQuantity. Every handler that takes a limit clamps it with min/max before
 * delegating. The dated endpoints turn the optional from/to into a Period computed against today's
 * date. The POST endpoints start a count or a rebuild and add role checks beyond the URL rules.
 */
package bg.market.statistics.controller;

import bg.market.statistics.dto.StatisticsDtos;
import bg.market.statistics.service.BasketStatisticsService;
import bg.market.statistics.service.BoughtTogetherByQuantity;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reads the counted statistics. Limits are clamped to a fixed range per endpoint.
 */
@RestController
@RequestMapping("/api/statistics")
public class StatisticsController {

    /**
     * Serves the pair counts, status, counting and rebuild.
     */
    private final BasketStatisticsService service;
    /**
     * Serves the date-ranged endpoints: articles, companions and ranking.
     */
    private final BoughtTogetherByQuantity byQuantity;

    public StatisticsController(BasketStatisticsService service, BoughtTogetherByQuantity byQuantity) {
        this.service = service;
        this.byQuantity = byQuantity;
    }

    /** What sells together with this article. */
    @GetMapping("/bought-together/{articleId}")
    public StatisticsDtos.BoughtTogether boughtTogether(
            @PathVariable("articleId") UUID articleId,
            @RequestParam(value = "limit", defaultValue = "5") int limit) {
        // Clamps the limit to 1..50: a limit of 0 or -3 becomes 1, 120 becomes 50, and the default
        // 5 passes through unchanged.
        return service.boughtTogether(articleId, Math.min(50, Math.max(1, limit)));
    }

    /** The overall ranking of article pairs. */
    @GetMapping("/top-pairs")
    public List<StatisticsDtos.TopPair> topPairs(@RequestParam(value = "limit", defaultValue = "20") int limit) {
        // Clamps the limit to 1..200, so a request for 500 returns at most 200 pairs.
        return service.topPairs(Math.min(200, Math.max(1, limit)));
    }

    /**
     * Sales aggregated per article over optional from/to dates, optionally filtered by a query.
     */
    @GetMapping("/articles")
    public List<StatisticsDtos.ArticleSales> articles(
            @RequestParam(value = "q", required = false) String q,
            @RequestParam(value = "limit", defaultValue = "200") int limit,
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate to) {
        // q is null when the parameter is absent. The limit is clamped to 1..1000, so the default
        // 200 passes through and 5000 becomes 1000.
        return byQuantity.articles(period(from, to), q, Math.min(1000, Math.max(1, limit)));
    }

    /**
     * Shopping companions for an article over optional from/to dates.
     */
    @GetMapping("/bought-together/{articleId}/companions")
    public StatisticsDtos.Companions companions(
            @PathVariable("articleId") UUID articleId,
            @RequestParam(value = "limit", defaultValue = "10") int limit,
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate to) {
        // Uses the same 1..50 clamp as boughtTogether, with a default of 10.
        return byQuantity.companions(articleId, period(from, to), Math.min(50, Math.max(1, limit)));
    }

    /**
     * Pair rankings over optional from/to dates.
     */
    @GetMapping("/pairs/ranking")
    public List<StatisticsDtos.RankedPair> ranking(
            @RequestParam(value = "limit", defaultValue = "50") int limit,
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
            LocalDate to) {
        // Clamps the limit to 1..200, with a default of 50.
        return byQuantity.ranking(period(from, to), Math.min(200, Math.max(1, limit)));
    }

    /** Build the period from optional from/to, relative to today. */
    private static BoughtTogetherByQuantity.Period period(LocalDate from, LocalDate to) {
        // LocalDate.now() uses the JVM default time zone, so "today" follows the server's zone.
        // How a missing from or to is filled in is decided by Period.of.
        return BoughtTogetherByQuantity.Period.of(from, to, LocalDate.now());
    }

    /**
     * Reports the state of the counter.
     */
    @GetMapping("/status")
    public StatisticsDtos.Status status() {
        // The security chain requires only authentication here, so any signed-in role can read the
        // status.
        return service.status();
    }

    /**
     * Counts the baskets completed since the last run.
     */
    @PostMapping("/count")
    @PreAuthorize("hasAnyRole('WAREHOUSE', 'ADMIN')")
    public StatisticsDtos.CountResult count() {
        // The filter chain lets any authenticated POST through, so this annotation is what limits
        // counting to WAREHOUSE or ADMIN.
        return service.countNew();
    }

    /**
     * Rebuilds the counts.
     */
    @PostMapping("/rebuild")
    @PreAuthorize("hasRole('ADMIN')")
    public StatisticsDtos.CountResult rebuild() {
        // Narrower than count: only ADMIN may rebuild.
        return service.rebuild();
    }
}
