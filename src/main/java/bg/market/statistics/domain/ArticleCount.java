/*
 * JPA entity for table article_counts: one row per article, keyed by the article id, holding the
 * basket count and a required last-seen time. Lombok generates the accessors, constructors and
 * builder.
 */
package bg.market.statistics.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How many baskets an article has appeared in.
 */
@Entity
@Table(name = "article_counts")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArticleCount {

    @Id
    @Column(name = "article_id")
    private UUID articleId;

    /**
     * A primitive long, so a builder call without it stores 0.
     */
    @Column(name = "baskets", nullable = false)
    private long baskets;

    @Column(name = "last_seen_at", nullable = false)
    private Instant lastSeenAt;
}
