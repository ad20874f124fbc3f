/*
 * Checks the pure rules without a Spring context: pair counting per bill, the percent and lift
 * formulas, how a period is defaulted and checked, and how the article catalogue behaves when the
 * product service fails or answers empty. Every object is built by hand, and the product client is
 * a Mockito mock.
 */
package bg.market.statistics.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import bg.market.statistics.client.ProductClient;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The rules the counting and reading jobs rest on. */
class RulesTest {

    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @Test
    void pairCounterCountsEachArticleOncePerBillAndSkipsOversizedBills() {
        PairCounter counter = new PairCounter();
        // B appears twice in one bill but counts once: each article gets 1, and one pair of A with
        // B is expected under the key built from B and A.
        assertThat(counter.add(List.of(B, A, B))).isTrue();
        assertThat(counter.articleCounts()).isEqualTo(Map.of(A, 1L, B, 1L));
        assertThat(counter.pairCounts()).isEqualTo(Map.of(PairCounter.PairKey.of(B, A), 1L));

        // rangeClosed gives MAX_BASKET_SIZE + 1 ids, one over the limit, so the bill is refused:
        // skipped rises to 1 and the bill count stays at 1.
        List<UUID> huge = IntStream.rangeClosed(0, PairCounter.MAX_BASKET_SIZE).mapToObj(i -> UUID.randomUUID()).toList();
        assertThat(counter.add(huge)).isFalse();
        assertThat(counter.skipped()).isEqualTo(1);
        assertThat(counter.baskets()).isEqualTo(1);
    }

    @Test
    void percentAndLift() {
        // 2/3 is 66.666…, expected as 66.7 to one decimal; a zero denominator gives 0 rather than
        // an error.
        assertThat(BasketStatisticsService.percent(2, 3)).isEqualByComparingTo("66.7");
        assertThat(BasketStatisticsService.percent(2, 0)).isEqualByComparingTo("0");
        // 3 bills of 10 hold both; a is in 4 bills, b in 5: 3·10 / (4·5).
        assertThat(BasketStatisticsService.lift(3, 4, 5, 10)).isEqualByComparingTo("1.50");
        // A zero article count gives 0 instead of a division by zero.
        assertThat(BasketStatisticsService.lift(3, 4, 0, 10)).isEqualByComparingTo("0");
    }

    @Test
    void periodDefaultsToThreeMonthsUpToTodayAndRejectsWrongOnes() {
        LocalDate today = LocalDate.of(2026, 12, 11);
        // With no bounds the period runs from three months before today up to today.
        assertThat(BoughtTogetherByQuantity.Period.of(null, null, today))
                .isEqualTo(new BoughtTogetherByQuantity.Period(LocalDate.of(2026, 9, 11), today));
        assertThatThrownBy(() -> BoughtTogetherByQuantity.Period.of(today, today.minusDays(1), today))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("след края си");
        // A start one day before the date two years back from today is rejected, and the message
        // names that limit in day.month.year form.
        assertThatThrownBy(() -> BoughtTogetherByQuantity.Period.of(LocalDate.of(2024, 12, 10), null, today))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("11.12.2024");
    }

    @Test
    void catalogueNamesUnreadableArticlesDeletedAndDoesNotKeepAnEmptyReply() {
        ProductClient products = mock(ProductClient.class);
        ArticleCatalogue catalogue = new ArticleCatalogue(products, Duration.ofHours(1));
        // When the product service throws, reading still gives a result in which an unknown
        // article is named DELETED.
        when(products.active()).thenThrow(new IllegalStateException("недостъпно"));
        assertThat(ArticleCatalogue.name(catalogue.read(), A)).isEqualTo(ArticleCatalogue.DELETED);

        ProductClient.ProductView bread = new ProductClient.ProductView(A, "Хляб", BigDecimal.ONE, "бр", List.of());
        // The mock answers empty on the next call and bread on the one after.
        doReturn(List.of(), List.of(bread)).when(products).active();
        assertThat(catalogue.read()).isEmpty();
        // Neither the failure nor the empty reply was kept for the one-hour duration: each read
        // asked the service again, which is how the empty reply and then bread were seen.
        assertThat(ArticleCatalogue.name(catalogue.read(), A)).isEqualTo("Хляб");
    }
}
