/*
 * JPA entity for table article_pairs: one row per pair of articles, with a times-together counter
 * and a required last-seen time. Lombok generates the accessors, constructors and builder.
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
 * How often two articles ended up in the same basket.
 */
@Entity
@Table(name = "article_pairs")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ArticlePair {

    /**
     * A standalone key, separate from the two article columns, which the mapping stores only as
     * required values.
     */
    @Id
    private UUID id;

    @Column(name = "first_article_id", nullable = false)
    private UUID firstArticleId;

    @Column(name = "second_article_id", nullable = false)
    private UUID secondArticleId;

    /**
     * A primitive long, so it defaults to 0 when not set.
     */
    @Column(name = "times_together", nullable = false)
    private long timesTogether;

    @Column(name = "last_seen_at", nullable = false)
    private Instant lastSeenAt;
}
