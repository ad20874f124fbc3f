/*
 * Spring Data JPA access to CountingState rows keyed by UUID, using only the inherited methods.
 */
package bg.market.statistics.repository;

import bg.market.statistics.domain.CountingState;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CountingStateRepository extends JpaRepository<CountingState, UUID> {
}
