/*
 * Drives the statistics REST endpoints through MockMvc, each request carrying a token signed with
 * the same secret the test context gives the running service. Most tests first count the shop()
 * bills straight through the service and then check the JSON figures, which follow by hand from
 * those bills: bread and milk are each in 4 of the 5 bills, cheese in 3, and the beer bill stands
 * alone, which leaves three pairs. The remaining tests check which roles reach which endpoint,
 * that the token written by the Feign interceptor passes this service's own filter, that a missing
 * jwt.secret stops startup, and that a wrong period becomes a 400.
 */
package bg.market.statistics.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.statistics.IntegrationTest;
import bg.market.statistics.client.SalesClient;
import bg.market.statistics.config.ServiceCallConfig;
import bg.market.statistics.security.JwtAuthenticationFilter;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The REST jobs, with figures worked out by hand from {@link IntegrationTest#shop()}. */
class StatisticsControllerTest extends IntegrationTest {

    /**
     * Base path of every statistics endpoint under test; the health check is reached outside it.
     */
    private static final String API = "/api/statistics";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private RequestInterceptor serviceToken;

    /**
     * Adds a Bearer token for the given role, signed with SECRET, the value the test context sets
     * as jwt.secret, so the filter verifies it and grants ROLE_ followed by the role.
     */
    private ResultActions call(MockHttpServletRequestBuilder request, String role) throws Exception {
        return mvc.perform(request.header("Authorization", token(role, SECRET)));
    }

    /** Without jwt.secret there is no key to sign or check with, and the part does not start. */
    private static void refusesToStartWithoutASecret(Class<?> part) {
        // Builds a bare context around only the given class: the placeholder support makes an
        // unresolved ${jwt.secret} fail instead of staying literal, and dropping the system
        // environment source stops a JWT_SECRET variable on the machine from supplying the key
        // through relaxed binding, so the failure's root cause names the property.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(PropertyPlaceholderAutoConfiguration.class))
                .withInitializer(context -> context.getEnvironment().getPropertySources().remove("systemEnvironment"))
                .withUserConfiguration(part)
                .run(context -> assertThat(context).getFailure().rootCause().hasMessageContaining("jwt.secret"));
    }

    /**
     * Loads shop() into the sales double and counts it through the service directly, so the REST
     * call under test finds the five bills already stored.
     */
    private void counted() {
        feed(shop());
        service.countNew();
    }

    @Test
    void countReadsOnlyTheSalesSinceTheLastRun() throws Exception {
        feed(shop());
        // The cursor starts empty after the rebuild in emptyStore, so all five bills are read; the
        // pairs are bread-milk, bread-cheese and milk-cheese, the lone beer bill adds none, and
        // error stays empty on success.
        call(post(API + "/count"), "WAREHOUSE").andExpect(status().isOk())
                .andExpect(jsonPath("$.baskets").value(5))
                .andExpect(jsonPath("$.pairs").value(3))
                .andExpect(jsonPath("$.error").isEmpty());
        // feed answers only bills after the cursor, which now sits at the newest bill, so a second
        // run, here by another role allowed to count, reads nothing.
        call(post(API + "/count"), "ADMIN").andExpect(jsonPath("$.baskets").value(0));
    }

    @Test
    void rebuildForgetsTheCountsAndCountsEverySaleAgain() throws Exception {
        counted();
        // Rebuild counts every bill again from the start: the result is 5, not 10, and status
        // confirms the old counts were dropped rather than added to.
        call(post(API + "/rebuild"), "ADMIN").andExpect(status().isOk())
                .andExpect(jsonPath("$.baskets").value(5));
        call(get(API + "/status"), "ADMIN").andExpect(jsonPath("$.totalBaskets").value(5));
    }

    @Test
    void statusTellsWhatTheCounterHasDone() throws Exception {
        // Each basket() call takes a later second, so bills.get(4), the beer bill, is the newest
        // and the cursor should end at its time.
        List<SalesClient.Basket> bills = shop();
        feed(bills);
        service.countNew();
        // Status is open to CASHIER as well; lastError stays empty after a clean run.
        call(get(API + "/status"), "CASHIER").andExpect(status().isOk())
                .andExpect(jsonPath("$.totalBaskets").value(5))
                .andExpect(jsonPath("$.pairs").value(3))
                .andExpect(jsonPath("$.countedThrough").value(bills.get(4).completedAt().toString()))
                .andExpect(jsonPath("$.lastError").isEmpty());
    }

    @Test
    void boughtTogetherRanksPartnersByLiftWithConfidenceAndPrice() throws Exception {
        counted();
        // Bread is in 4 bills of 5. Milk joins it in all 4: confidence 4/4 = 100 %, lift 4·5/(4·4)
        // = 1.25. Cheese joins it in 3: confidence 3/4 = 75 %, lift 3·5/(4·3) = 1.25. With lift
        // tied, the expected order puts milk first, and its salePrice 2.49 comes from the
        // catalogue double.
        call(get(API + "/bought-together/" + BREAD), "WAREHOUSE").andExpect(status().isOk())
                .andExpect(jsonPath("$.baskets").value(4))
                .andExpect(jsonPath("$.totalBaskets").value(5))
                .andExpect(jsonPath("$.partners[*].articleName", contains("Мляко", "Сирене")))
                .andExpect(jsonPath("$.partners[0].together").value(4))
                .andExpect(jsonPath("$.partners[0].confidencePercent").value(100.0))
                .andExpect(jsonPath("$.partners[0].lift").value(1.25))
                .andExpect(jsonPath("$.partners[0].salePrice").value(2.49))
                .andExpect(jsonPath("$.partners[1].confidencePercent").value(75.0));
    }

    @Test
    void topPairsAreTheStrongestOverall() throws Exception {
        counted();
        // All three pairs are listed: bread-milk first with 4 bills and lift 1.25 as above, then a
        // pair in 3 bills whose 75 % is 3 of the 4 bills of its first article.
        call(get(API + "/top-pairs"), "ADMIN").andExpect(status().isOk())
                .andExpect(jsonPath("$", hasSize(3)))
                .andExpect(jsonPath("$[0].firstArticleName").value("Хляб"))
                .andExpect(jsonPath("$[0].secondArticleName").value("Мляко"))
                .andExpect(jsonPath("$[0].together").value(4))
                .andExpect(jsonPath("$[0].lift").value(1.25))
                .andExpect(jsonPath("$[1].together").value(3))
                .andExpect(jsonPath("$[1].confidencePercent").value(75.0));
    }

    @Test
    void articlesOfThePeriodAreFilteredByNameAndLeaveOutUnknownOnes() throws Exception {
        counted();
        // Beer was sold but is missing from the catalogue double, so only the three known articles
        // are expected.
        call(get(API + "/articles"), "WAREHOUSE")
                .andExpect(jsonPath("$[*].articleName", contains("Хляб", "Мляко", "Сирене")));
        // The upper-case query still finds Мляко; milk's quantities 1+1+2+1 make 5, spread over 4
        // bills.
        call(get(API + "/articles").param("q", "МЛЯ"), "WAREHOUSE")
                .andExpect(jsonPath("$", hasSize(1)))
                .andExpect(jsonPath("$[0].quantity").value(5))
                .andExpect(jsonPath("$[0].baskets").value(4));
    }

    @Test
    void companionsCarryTheirQuantities() throws Exception {
        counted();
        // Bread's own quantity is 1+2+1+1 = 5; milk sold in bills with bread sums to 5, cheese to
        // 0.5+0.25+0.25 = 1.0, over its 3 shared bills.
        call(get(API + "/bought-together/" + BREAD + "/companions"), "WAREHOUSE").andExpect(status().isOk())
                .andExpect(jsonPath("$.article.quantity").value(5))
                .andExpect(jsonPath("$.totalBaskets").value(5))
                .andExpect(jsonPath("$.companions[*].articleName", contains("Мляко", "Сирене")))
                .andExpect(jsonPath("$.companions[0].quantity").value(5))
                .andExpect(jsonPath("$.companions[1].quantity").value(1.0))
                .andExpect(jsonPath("$.companions[1].basketsTogether").value(3));
    }

    @Test
    void rankingNamesFirstTheArticleInMoreBills() throws Exception {
        counted();
        // The second entry is bread with cheese, in 3 shared bills: bread's quantity there is
        // 2+1+1 = 4 and cheese's 0.5+0.25+0.25 = 1.0.
        call(get(API + "/pairs/ranking"), "ADMIN").andExpect(status().isOk())
                .andExpect(jsonPath("$", hasSize(3)))
                // Bread and milk are in 4 bills each: the name decides.
                .andExpect(jsonPath("$[0].firstArticleName").value("Мляко"))
                .andExpect(jsonPath("$[0].secondArticleName").value("Хляб"))
                .andExpect(jsonPath("$[0].basketsTogether").value(4))
                .andExpect(jsonPath("$[1].firstArticleName").value("Хляб"))
                .andExpect(jsonPath("$[1].firstQuantity").value(4))
                .andExpect(jsonPath("$[1].secondArticleName").value("Сирене"))
                .andExpect(jsonPath("$[1].secondQuantity").value(1.0));
    }

    @Test
    void onlyASignedTokenWithTheRightRoleIsLetIn() throws Exception {
        // With no Authorization header no authentication is set, and the request is refused with
        // 403.
        mvc.perform(get(API + "/status")).andExpect(status().isForbidden());
        // A well-formed token signed with another key fails verification, so the filter leaves the
        // request anonymous and it is refused the same way.
        mvc.perform(get(API + "/status").header("Authorization",
                        token("ADMIN", "another-secret-of-another-shop-that-is-long-enough-for-hmac-sha-512-keys")))
                .andExpect(status().isForbidden());
        // Top pairs are refused to CASHIER but open to WAREHOUSE, rebuild is refused to WAREHOUSE,
        // and status is open to SHELF_STOCKER.
        call(get(API + "/top-pairs"), "CASHIER").andExpect(status().isForbidden());
        call(get(API + "/top-pairs"), "WAREHOUSE").andExpect(status().isOk());
        call(post(API + "/rebuild"), "WAREHOUSE").andExpect(status().isForbidden());
        call(get(API + "/status"), "SHELF_STOCKER").andExpect(status().isOk());
        // The filter needs jwt.secret in its constructor to build its HMAC key.
        refusesToStartWithoutASecret(JwtAuthenticationFilter.class);
    }

    @Test
    void serviceCallsCarryTheServiceOwnWarehouseToken() throws Exception {
        // Applies the interceptor bean to an empty template and takes the Authorization header it
        // writes, the one an outgoing Feign call would carry.
        RequestTemplate call = new RequestTemplate();
        serviceToken.apply(call);
        String header = call.headers().get("Authorization").iterator().next();
        // That header passes this service's filter with WAREHOUSE rights: top pairs are open,
        // rebuild is refused.
        mvc.perform(get(API + "/top-pairs").header("Authorization", header)).andExpect(status().isOk());
        mvc.perform(post(API + "/rebuild").header("Authorization", header)).andExpect(status().isForbidden());
        // ServiceCallConfig needs the same secret to sign its token.
        refusesToStartWithoutASecret(ServiceCallConfig.class);
    }

    @Test
    void healthIsOpenToAnyone() throws Exception {
        // Sent with no token at all; health is expected to answer and to report UP.
        mvc.perform(get("/actuator/health")).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("UP"));
    }

    @Test
    void aWrongPeriodAnswers400WithItsMessage() throws Exception {
        LocalDate today = LocalDate.now();
        // A 'to' one day before 'from' is rejected with an IllegalArgumentException, which
        // BadRequestAdvice turns into a 400 whose body holds the text under 'message'.
        call(get(API + "/pairs/ranking").param("from", today.toString()).param("to", today.minusDays(1).toString()),
                "ADMIN")
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Периодът започва след края си - „от“ не може да е след „до“."));
    }
}
