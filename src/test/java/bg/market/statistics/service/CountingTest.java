/*
 * Runs the background jobs (the scheduler loop and two-year retention) and the counting and pair
 * ranking they rely on, against the real database with the sales double. Each test either feeds
 * bills through the double and counts them, or writes counted bills straight into the store
 * through BasketLines, then checks the counts, the cursor and the error kept by status.
 * fullPageThenFailure makes the double answer one page of 500 bills and then throw, which sets up
 * a run that breaks halfway.
 */
package bg.market.statistics.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import bg.market.statistics.IntegrationTest;
import bg.market.statistics.client.SalesClient;
import bg.market.statistics.dto.StatisticsDtos;
import bg.market.statistics.repository.BasketLines;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The background jobs and the counting and ranking rules they rest on, over the real store. */
class CountingTest extends IntegrationTest {

    @Autowired
    private StatisticsScheduler scheduler;
    @Autowired
    private BasketRetention retention;
    @Autowired
    private BasketLines lines;
    /**
     * Direct access to the stored bills, used to seed bills without the sales double and to count
     * what the store holds between two dates.
     */
    @Autowired
    private BoughtTogetherByQuantity byQuantity;

    @Test
    void schedulerRunsAgainWhileTheCursorMovesAndStopsOnAnError() {
        feed(shop());
        scheduler.count();
        // One run counts the five bills, the next finds nothing new and the loop ends.
        verify(sales, times(2)).baskets(any(), anyInt());
        assertThat(service.status().totalBaskets()).isEqualTo(5);

        // Resets the call count so the next verify sees only the second scheduler run; the new
        // page's bills carry later times than the five already counted.
        clearInvocations(sales);
        fullPageThenFailure();
        scheduler.count();
        // The failed run moved the cursor, yet no second run follows it.
        verify(sales, times(2)).baskets(any(), anyInt());
        assertThat(service.status().lastError()).contains("прекъсната връзка");
    }

    @Test
    void retentionForgetsBillsOlderThanTwoYears() {
        Instant now = Instant.now();
        // The first bill is 700 days old, still under two years; the second is 10 days old.
        feed(List.of(basket(now.minus(Duration.ofDays(700)), BREAD, "1"), basket(now.minus(Duration.ofDays(10)), MILK, "1")));
        service.countNew();
        LocalDate today = LocalDate.now();
        assertThat(lines.baskets(today.minusYears(3), today)).isEqualTo(2);

        // Moving the clock 40 days ahead ages the bills to 740 and 50 days, so only the first is
        // past two years and exactly one is forgotten.
        retention.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(40)));
        try {
            assertThat(retention.forgetOld()).isEqualTo(1);
        } finally {
            // The retention bean lives in the shared test context, so the real clock is restored
            // even when the assertion fails.
            retention.setClock(Clock.systemDefaultZone());
        }
        // The ranges are taken from the real today: the old bill is gone, and the 10-day-old one
        // is still within the last 30 days.
        assertThat(lines.baskets(today.minusYears(3), today.minusDays(30))).isZero();
        assertThat(lines.baskets(today.minusDays(30), today)).isEqualTo(1);
    }

    @Test
    void aReadThatFailsHalfwayKeepsWhatWasCountedAndMovesTheCursorThatFar() {
        List<SalesClient.Basket> page = fullPageThenFailure();

        // The double's first call returns the 500 bills and its second throws, so counting breaks
        // after one page.
        StatisticsDtos.CountResult result = service.countNew();

        assertThat(result.baskets()).isEqualTo(500);
        assertThat(result.error()).contains("прекъсната връзка");
        // basket() hands out ever later times, so index 499 is the newest counted bill; the cursor
        // is expected there rather than back at the start of the run, and status keeps the same
        // error text.
        Instant last = page.get(499).completedAt();
        assertThat(result.countedThrough()).isEqualTo(last);
        StatisticsDtos.Status status = service.status();
        assertThat(status.totalBaskets()).isEqualTo(500);
        assertThat(status.countedThrough()).isEqualTo(last);
        assertThat(status.lastError()).isEqualTo(result.error());
    }

    @Test
    void rankingWidensPastTheFirstArticlesWhenALeftOutOneCanStillReachTheTop() {
        // 201 articles in 4 bills each; the one sorted last forms the strongest pair.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        UUID last = UUID.fromString("ffffffff-0000-0000-0000-000000000000");
        List<UUID> first = IntStream.range(0, BoughtTogetherByQuantity.FIRST_AMONG)
                .mapToObj(i -> UUID.fromString(String.format("10000000-0000-0000-0000-%012d", i))).toList();
        List<BasketLines.CountedBasket> bills = new ArrayList<>();
        // Each pass adds a bill of first[0] with last and a lone bill for every article from index
        // 3 on, so those articles are in 4 bills each and the pair first[0]-last is in 4.
        for (int bill = 0; bill < 4; bill++) {
            bills.add(bill(yesterday, first.get(0), last));
            first.subList(3, first.size()).forEach(id -> bills.add(bill(yesterday, id)));
        }
        // Among the first 200 the best pair is in 3 bills only.
        for (int bill = 0; bill < 3; bill++) {
            bills.add(bill(yesterday, first.get(1), first.get(2)));
        }
        // first[1] and first[2] share 3 bills and each has one bill alone, so they also reach 4
        // bills but are together in only 3.
        bills.add(bill(yesterday, first.get(1)));
        bills.add(bill(yesterday, first.get(2)));
        // Writes the counted bills straight to the store, without the sales double.
        lines.add(bills);

        // The period from the day before yesterday to yesterday covers the seeded bills, and a
        // limit of 1 asks for the strongest pair only.
        List<StatisticsDtos.RankedPair> top = byQuantity.ranking(
                new BoughtTogetherByQuantity.Period(yesterday.minusDays(1), yesterday), 1);

        assertThat(top).flatExtracting(StatisticsDtos.RankedPair::firstArticleId, StatisticsDtos.RankedPair::secondArticleId)
                .containsExactlyInAnyOrder(first.get(0), last);
        assertThat(top.get(0).basketsTogether()).isEqualTo(4);
    }

    /** The sales service answers one full page of bills, then fails. */
    private List<SalesClient.Basket> fullPageThenFailure() {
        // Every bill is bread with milk at a fresh, later time; 500 bills make the full page.
        List<SalesClient.Basket> page = IntStream.range(0, 500).mapToObj(i -> basket(BREAD, "1", MILK, "1")).toList();
        // Unlike feed, this answer ignores the cursor: the first call returns the page and every
        // later call throws.
        doReturn(page).doThrow(new IllegalStateException("прекъсната връзка")).when(sales).baskets(any(), anyInt());
        return page;
    }

    private static BasketLines.CountedBasket bill(LocalDate soldOn, UUID... articles) {
        Map<UUID, BigDecimal> quantities = new HashMap<>();
        for (UUID article : articles) {
            // Every article gets quantity 1; an article repeated in the arguments keeps a single
            // entry.
            quantities.put(article, BigDecimal.ONE);
        }
        return new BasketLines.CountedBasket(UUID.randomUUID(), soldOn, quantities);
    }
}
