/*
 * Checks VmeConnection.shouldRetry on status and reason pairs: 599 and 503 retry whatever the
 * reason, 596 only with a broken-pipe or timed-out reason, and 500 never, even with such a reason.
 */
package com.company.product.libs.vme.service.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VmeConnectionTest {

    @Test
    void retriesOnOverloadRedirectionsAndTimedOutOrBrokenReasons() {
        assertTrue(VmeConnection.shouldRetry(599, null));
        assertTrue(VmeConnection.shouldRetry(503, "Service Unavailable"));
        assertTrue(VmeConnection.shouldRetry(596, "Broken pipe"));
        assertTrue(VmeConnection.shouldRetry(596, "Connection timed out"));
        assertFalse(VmeConnection.shouldRetry(596, null));
        assertFalse(VmeConnection.shouldRetry(596, "Unknown"));
        assertFalse(VmeConnection.shouldRetry(500, "Broken pipe"));
    }
}
