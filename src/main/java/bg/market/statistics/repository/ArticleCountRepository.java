/*
 * Spring Data JPA access to ArticleCount rows keyed by UUID, using only the inherited methods.
 */
package bg.market.statistics.repository;

import bg.market.statistics.domain.ArticleCount;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ArticleCountRepository extends JpaRepository<ArticleCount, UUID> {
}
