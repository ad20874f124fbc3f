package bg.market.statistics.repository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The {@link BasketLines} over the service database, written with JDBC batch statements.
 * <p>
 * The aggregations run in the database: {@code GROUP BY} gives totals per article, and
 * {@code HAVING count(*) >= min ... LIMIT} bounds the reply of {@link #companions} and
 * {@link #pairs}.
 */
@Repository
public class JdbcBasketLines implements BasketLines {

    /**
     * The column labels must match the aliases used by articles and companions: article_id,
     * quantity and baskets.
     */
    private static final RowMapper<ArticleTotal> ARTICLE = (rs, row) -> new ArticleTotal(
            rs.getObject("article_id", UUID.class),
            rs.getBigDecimal("quantity"),
            rs.getLong("baskets"));

    /**
     * The labels match the aliases in pairs. Because the join requires b.article_id >
     * a.article_id, first_id is always the smaller of the two ids.
     */
    private static final RowMapper<PairTotal> PAIR = (rs, row) -> new PairTotal(
            rs.getObject("first_id", UUID.class),
            rs.getBigDecimal("first_quantity"),
            rs.getObject("second_id", UUID.class),
            rs.getBigDecimal("second_quantity"),
            rs.getLong("baskets"));

    private final NamedParameterJdbcTemplate jdbc;

    public JdbcBasketLines(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public void add(List<CountedBasket> baskets) {
        // An empty chunk sends no statements at all.
        if (baskets.isEmpty()) {
            return;
        }
        // One row per bill and one per line, so each table takes a single batch statement.
        List<Object[]> bills = new ArrayList<>();
        List<Object[]> lines = new ArrayList<>();
        for (CountedBasket basket : baskets) {
            bills.add(new Object[] {basket.saleId(), basket.soldOn()});
            for (var line : basket.quantities().entrySet()) {
                // sold_on is copied onto every line so that the period filters on basket_lines
                // need no join with counted_baskets.
                lines.add(new Object[] {basket.saleId(), basket.soldOn(), line.getKey(), line.getValue()});
            }
        }
        // A bill already counted is left as it is: DO NOTHING keeps the chunks re-runnable.
        jdbc.getJdbcOperations().batchUpdate("""
                INSERT INTO counted_baskets (sale_id, sold_on) VALUES (?, ?)
                    ON CONFLICT (sale_id) DO NOTHING
                """, bills);
        // A line whose (sale_id, article_id) already exists keeps its stored quantity, even when
        // this chunk carries a different one.
        jdbc.getJdbcOperations().batchUpdate("""
                INSERT INTO basket_lines (sale_id, sold_on, article_id, quantity) VALUES (?, ?, ?, ?)
                    ON CONFLICT (sale_id, article_id) DO NOTHING
                """, lines);
    }

    @Override
    public void clear() {
        // Lines go before bills, the same order forgetBefore keeps.
        jdbc.getJdbcOperations().update("DELETE FROM basket_lines");
        jdbc.getJdbcOperations().update("DELETE FROM counted_baskets");
    }

    @Override
    public int forgetBefore(LocalDate cut, int batch) {
        // The lines of a batch of bills go first, then the bills themselves.
        List<UUID> bills = jdbc.queryForList(
                "SELECT sale_id FROM counted_baskets WHERE sold_on < :cut LIMIT :batch",
                new MapSqlParameterSource().addValue("cut", cut).addValue("batch", batch), UUID.class);
        // Returning 0 when no old bills are left is what ends the batch loop in BasketRetention.
        if (bills.isEmpty()) {
            return 0;
        }
        // Both deletes use the same id list, so a bill and its lines go together. The list holds
        // at most batch ids.
        MapSqlParameterSource these = new MapSqlParameterSource("bills", bills);
        jdbc.update("DELETE FROM basket_lines WHERE sale_id IN (:bills)", these);
        // The count returned is of bills, not lines.
        return jdbc.update("DELETE FROM counted_baskets WHERE sale_id IN (:bills)", these);
    }

    @Override
    public long baskets(LocalDate from, LocalDate to) {
        // BETWEEN includes both ends, so from equal to to selects exactly one day.
        Long count = jdbc.queryForObject(
                "SELECT count(*) FROM counted_baskets WHERE sold_on BETWEEN :from AND :to",
                period(from, to), Long.class);
        return count == null ? 0 : count;
    }

    @Override
    public List<ArticleTotal> articles(LocalDate from, LocalDate to) {
        // count(*) counts lines per article. Since (sale_id, article_id) is unique, that equals
        // the number of bills.
        return jdbc.query("""
                        SELECT article_id, sum(quantity) AS quantity, count(*) AS baskets
                          FROM basket_lines WHERE sold_on BETWEEN :from AND :to
                          GROUP BY article_id
                        """,
                period(from, to), ARTICLE);
    }

    /**
     * The analysed article itself is excluded by the <> join. Ties on quantity fall back to bills,
     * then id, so a repeated call returns the same order.
     */
    @Override
    public List<ArticleTotal> companions(UUID articleId, LocalDate from, LocalDate to, int minBaskets, int limit) {
        // The join walks only the bills that carry the article; rare companions are cut off by HAVING.
        return jdbc.query("""
                        SELECT o.article_id, sum(o.quantity) AS quantity, count(*) AS baskets
                          FROM basket_lines x
                          JOIN basket_lines o ON o.sale_id = x.sale_id AND o.article_id <> x.article_id
                          WHERE x.article_id = :id AND x.sold_on BETWEEN :from AND :to
                          GROUP BY o.article_id
                          HAVING count(*) >= :min
                          ORDER BY quantity DESC, baskets DESC, o.article_id
                          LIMIT :limit
                        """,
                period(from, to).addValue("id", articleId).addValue("min", minBaskets).addValue("limit", limit),
                ARTICLE);
    }

    @Override
    public List<PairTotal> pairs(LocalDate from, LocalDate to, Collection<UUID> among, int minBaskets, int limit) {
        MapSqlParameterSource parameters = period(from, to)
                .addValue("min", minBaskets).addValue("limit", limit);
        // b.article_id > a.article_id counts each pair once. An empty set of articles can match
        // nothing, so the database is not asked; no filter at all is `among = null`.
        String only = "";
        if (among != null) {
            if (among.isEmpty()) {
                return List.of();
            }
            // Both sides are filtered, so a pair is kept only when both of its articles are in
            // among.
            only = " AND a.article_id IN (:among) AND b.article_id IN (:among)";
            parameters.addValue("among", among);
        }
        // The first text block ends with no line break, so only is appended directly to the WHERE
        // clause; its leading space keeps the SQL valid.
        return jdbc.query("""
                        SELECT a.article_id AS first_id, sum(a.quantity) AS first_quantity,
                               b.article_id AS second_id, sum(b.quantity) AS second_quantity,
                               count(*) AS baskets
                          FROM basket_lines a
                          JOIN basket_lines b ON b.sale_id = a.sale_id AND b.article_id > a.article_id
                          WHERE a.sold_on BETWEEN :from AND :to"""
                        + only + """
                          GROUP BY a.article_id, b.article_id
                          HAVING count(*) >= :min
                          ORDER BY baskets DESC, first_id, second_id
                          LIMIT :limit
                        """,
                parameters, PAIR);
    }

    /**
     * The from and to parameters shared by every period query; both ends are inclusive.
     */
    private static MapSqlParameterSource period(LocalDate from, LocalDate to) {
        return new MapSqlParameterSource().addValue("from", from).addValue("to", to);
    }
}
