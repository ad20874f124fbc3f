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
 * The counter's one row of memory — how far through the sales it has counted. A single row,
 * keyed by a fixed constant.
 */
@Entity
@Table(name = "counting_state")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CountingState {

    /**
     * The fixed key of the only state row. fresh() always builds with this id.
     */
    public static final UUID ID = UUID.fromString("00000000-0000-0000-0000-0000000000c1");

    @Id
    private UUID id;

    /**
     * The completion time of the last sale counted. Epoch on a fresh state.
     */
    @Column(name = "counted_through", nullable = false)
    private Instant countedThrough;

    /** Baskets counted so far. */
    @Column(name = "baskets_counted", nullable = false)
    private long basketsCounted;

    @Column(name = "last_run_at")
    private Instant lastRunAt;

    /**
     * The mapped column holds at most 500 characters.
     */
    @Column(name = "last_error", length = 500)
    private String lastError;

    /**
     * Epoch and zero mean nothing counted yet. lastRunAt and lastError stay null until a run
     * records them.
     */
    public static CountingState fresh() {
        return CountingState.builder()
                .id(ID)
                .countedThrough(Instant.EPOCH)
                .basketsCounted(0)
                .build();
    }
}
