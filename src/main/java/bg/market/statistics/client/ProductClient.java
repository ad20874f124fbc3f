package bg.market.statistics.client;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Pulls the active product catalogue from product-service.
 */
@FeignClient(name = "product-service")
public interface ProductClient {

    /** Active articles only. */
    @GetMapping("/api/products/active")
    List<ProductView> active();

    /**
     * The slice of an article this service reads.
     *
     * @param id internal id of the article
     * @param groupNames names of the groups the article belongs to
     */
    record ProductView(
            UUID id,
            String name,
            BigDecimal salePrice,
            String unitOfMeasure,
            List<String> groupNames) {
    }
}
