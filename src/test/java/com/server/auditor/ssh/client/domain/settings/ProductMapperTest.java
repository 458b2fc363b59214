/*
 * Checks ProductMapper's callback. Each product id must give exactly one period: monthly or yearly
 * for the two known ids, and old for any other id.
 */
package com.server.auditor.ssh.client.domain.settings;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProductMapperTest {

    private String map(String productId) {
        List<String> periods = new ArrayList<>();
        new ProductMapper(periods::add).mapProductId(productId, null);
        // A second call, or no call at all, fails the check here.
        assertEquals(1, periods.size());
        return periods.get(0);
    }

    @Test
    public void mapsBothProductIdsAndAnyOtherToOld() {
        assertEquals("monthly", map("monthly_v5_9.99"));
        assertEquals("yearly", map("annual_v5_99.00"));
        assertEquals("old", map("monthly_v4_9.99"));
    }
}
