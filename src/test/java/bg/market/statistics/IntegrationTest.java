package bg.market.statistics;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.when;

import bg.market.statistics.client.ProductClient;
import bg.market.statistics.client.SalesClient;
import bg.market.statistics.service.BasketStatisticsService;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * The service as the application wires it, on the PostgreSQL database that .ci/run provides;
 * only the product and sales services are doubles. Every test starts from a rebuilt, empty store and
 * leaves it empty.
 */
@SpringBootTest(properties = {"statistics.initial-delay-ms=86400000", "statistics.retention.cron=-",
        "jwt.secret=" + IntegrationTest.SECRET})
@AutoConfigureMockMvc
public abstract class IntegrationTest {

    // At 73 ASCII bytes the key is over 64, so jjwt signs these tokens with HS512. Under 32 bytes
    // hmacShaKeyFor would refuse it.
    protected static final String SECRET =
            "the-secret-these-tests-share-with-themselves-long-enough-for-hmac-sha-512";
    protected static final UUID BREAD = UUID.fromString("00000000-0000-0000-0000-000000000001");
    protected static final UUID MILK = UUID.fromString("00000000-0000-0000-0000-000000000002");
    protected static final UUID CHEESE = UUID.fromString("00000000-0000-0000-0000-000000000003");
    /** Sold, but no longer in the catalogue. */
    protected static final UUID BEER = UUID.fromString("00000000-0000-0000-0000-000000000004");

    /** Completion times never repeat across tests, so no two tests leave the same counting state. */
    private static final AtomicLong SECONDS = new AtomicLong();
    // Whole seconds. With the counter added below, the first bill made is YESTERDAY + 1 s, the
    // next + 2 s, and so on.
    private static final Instant YESTERDAY = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(Duration.ofDays(1));

    @MockitoBean
    protected SalesClient sales;
    @MockitoBean
    protected ProductClient products;
    @Autowired
    protected BasketStatisticsService service;

    // Runs on both sides of a test, so a test neither sees nor leaves counts, whatever ran before
    // it in the shared context.
    @BeforeEach
    @AfterEach
    void emptyStore() {
        // Stubbed again on every call, since @MockitoBean doubles are reset after each test.
        when(products.active()).thenReturn(List.of(
                new ProductClient.ProductView(BREAD, "Хляб", new BigDecimal("1.80"), "бр", List.of()),
                new ProductClient.ProductView(MILK, "Мляко", new BigDecimal("2.49"), "л", List.of()),
                new ProductClient.ProductView(CHEESE, "Сирене", new BigDecimal("14.90"), "кг", List.of())));
        // An empty feed, so the rebuild reads no sales and leaves the store empty.
        feed(List.of());
        service.rebuild();
        // Tests that verify how often baskets was called see only their own calls, not the
        // rebuild's.
        clearInvocations(sales);
    }

    /** The sales service answers these baskets: those after the cursor, oldest first, at most the limit. */
    protected void feed(List<SalesClient.Basket> baskets) {
        // The cursor is exclusive: a bill completed exactly at the cursor is not sent again.
        doAnswer(call -> baskets.stream()
                .filter(basket -> basket.completedAt().isAfter(call.getArgument(0)))
                .sorted(Comparator.comparing(SalesClient.Basket::completedAt))
                .limit(call.<Integer>getArgument(1))
                .toList()).when(sales).baskets(any(), anyInt());
    }

    /** Five bills: bread, milk and cheese together, and one bill of beer alone. */
    protected static List<SalesClient.Basket> shop() {
        // Bread is in 4 bills, milk in 4, cheese in 3, beer in 1, out of 5. The pairs are
        // bread–milk 4, bread–cheese 3, milk–cheese 3. The beer bill forms no pair.
        return List.of(
                basket(BREAD, "1", MILK, "1"),
                basket(BREAD, "2", MILK, "1", CHEESE, "0.5"),
                basket(BREAD, "1", MILK, "2", CHEESE, "0.25"),
                basket(BREAD, "1", MILK, "1", CHEESE, "0.25"),
                basket(BEER, "6"));
    }

    /** A bill completed yesterday, from pairs of article id and quantity. */
    protected static SalesClient.Basket basket(Object... articleAndQuantity) {
        // Each bill is one second after the last one made, so the creation order is also the
        // completedAt order.
        return basket(YESTERDAY.plusSeconds(SECONDS.incrementAndGet()), articleAndQuantity);
    }

    protected static SalesClient.Basket basket(Instant completedAt, Object... articleAndQuantity) {
        List<UUID> ids = new ArrayList<>();
        List<SalesClient.Line> lines = new ArrayList<>();
        // Expects an even number of arguments. An odd count throws ArrayIndexOutOfBoundsException
        // on the missing quantity.
        for (int i = 0; i < articleAndQuantity.length; i += 2) {
            ids.add((UUID) articleAndQuantity[i]);
            lines.add(new SalesClient.Line((UUID) articleAndQuantity[i], new BigDecimal((String) articleAndQuantity[i + 1])));
        }
        return new SalesClient.Basket(UUID.randomUUID(), completedAt, ids, lines);
    }

    /** A user's token, as the sign-in service signs it. */
    protected static String token(String role, String secret) {
        // Carries the claims JwtAuthenticationFilter reads. It stays valid for ten minutes.
        return "Bearer " + Jwts.builder()
                .subject(UUID.randomUUID().toString())
                .claim("username", role.toLowerCase())
                .claim("fullName", "Тест")
                .claim("role", role)
                .expiration(Date.from(Instant.now().plusSeconds(600)))
                .signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                .compact();
    }
}
