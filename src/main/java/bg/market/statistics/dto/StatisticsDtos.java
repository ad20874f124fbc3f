package bg.market.statistics.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** API types of the statistics service. */
public final class StatisticsDtos {

    /**
     * Only a holder for the nested API records, so it is never instantiated. The records keep
     * whatever they are given: none of them checks its values, so null ids, lists or messages pass
     * through unchanged.
     */
    private StatisticsDtos() {
    }

    /**
     * An article sold in the same bills as the one asked about, with its sale price.
     * {@code confidencePercent} is how often this article ends up in a bill that contains the
     * other one; {@code lift} is how much that exceeds plain chance.
     */
    public record Partner(
            UUID articleId,
            String articleName,
            BigDecimal salePrice,
            long together,
            long basketsWithThisArticle,
            BigDecimal confidencePercent,
            BigDecimal lift) {
    }

    /** The articles bought together with one article. */
    public record BoughtTogether(
            UUID articleId,
            String articleName,
            long baskets,
            long totalBaskets,
            List<Partner> partners,
            String message) {
    }

    /** One ranked pair of articles. */
    public record TopPair(
            UUID firstArticleId,
            String firstArticleName,
            UUID secondArticleId,
            String secondArticleName,
            long together,
            BigDecimal confidencePercent,
            BigDecimal lift) {
    }

    /** What the background counter has done so far. */
    public record Status(
            long totalBaskets,
            long pairs,
            Instant countedThrough,
            Instant lastRunAt,
            String lastError,
            boolean running) {
    }

    /** One pass of the counter — {@code error} is set when it could not finish. */
    public record CountResult(
            int baskets,
            int pairs,
            int skippedLargeBaskets,
            Instant countedThrough,
            String error) {
    }

    // ----- deep analysis -----

    /**
     * Total sales of one article in the period. {@code quantity} is in the article's own unit of
     * measure.
     */
    public record ArticleSales(UUID articleId, String articleName, String unitOfMeasure, BigDecimal quantity,
            long baskets) {
    }

    /** An article sold in the same receipts as the analysed one. */
    public record Companion(UUID articleId, String articleName, String unitOfMeasure, BigDecimal quantity,
            long basketsTogether) {
    }

    /**
     * What sells together with one article in the period. {@code totalBaskets} is the volume the
     * numbers are measured against.
     */
    public record Companions(ArticleSales article, List<Companion> companions, long totalBaskets, String message,
            LocalDate from, LocalDate to, int minBaskets) {
    }

    /**
     * A pair that ranks as "bought together", with the quantities of each side.
     * {@code firstUnitOfMeasure}/{@code secondUnitOfMeasure} say how to read each side.
     */
    public record RankedPair(UUID firstArticleId, String firstArticleName, String firstUnitOfMeasure,
            BigDecimal firstQuantity, UUID secondArticleId, String secondArticleName,
            String secondUnitOfMeasure, BigDecimal secondQuantity, long basketsTogether) {
    }
}
