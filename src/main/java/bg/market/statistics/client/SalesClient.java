package bg.market.statistics.client;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Pulls completed sales (baskets) from the sales service.
 */
@FeignClient(name = "sales-service")
public interface SalesClient {

    /** Baskets completed after the given timestamp, at most the limit. */
    @GetMapping("/api/sales/baskets")
    List<Basket> baskets(@RequestParam("after") Instant after, @RequestParam("limit") int limit);

    /**
     * The slice of a sale this service reads.
     *
     * @param completedAt when the sale completed
     * @param articleIds the articles in the basket
     * @param lines the sale lines with their quantities (see {@link #quantities})
     */
    record Basket(
            UUID saleId,
            Instant completedAt,
            List<UUID> articleIds,
            List<Line> lines) {

        /**
         * Total quantity of each article in this sale; several lines of the same article are
         * summed into one entry. Lines with a missing article or quantity are skipped.
         */
        public Map<UUID, BigDecimal> quantities() {
            // Always returns a new map, never null; absent or empty lines give an empty map.
            Map<UUID, BigDecimal> byArticle = new HashMap<>();
            if (lines == null) {
                return byArticle;
            }
            for (Line line : lines) {
                // A bad line is skipped so that one incomplete line does not fail the whole sale.
                if (line == null || line.articleId() == null || line.quantity() == null) {
                    continue;
                }
                // Repeated lines of one article are summed. For example 2 and 1.50 give 3.50,
                // since BigDecimal addition keeps the larger scale.
                byArticle.merge(line.articleId(), line.quantity(), BigDecimal::add);
            }
            return byArticle;
        }
    }

    /** The per-article quantity of a sale line. */
    record Line(UUID articleId, BigDecimal quantity) {
    }
}
