/*
 * Checks that the boolean flags of ProvisionConfigDto and ContainerPortDto read from JSON as true
 * or false whether they are written on/off, 1/0, true/false in any letter case or as plain
 * booleans. An explicit null stays null, and writing the object back gives plain JSON booleans.
 */
package com.company.product.libs.vme.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.product.libs.vme.model.ContainerPortDto;
import com.company.product.libs.vme.model.ProvisionConfigDto;

import org.junit.jupiter.api.Test;

class FlagAdapterTest {

    @Test
    void readsEachSpellingOfAFlagAndWritesBooleans() {
        ProvisionConfigDto config = JsonUtils.fromJson("{\"uefi\":\"on\",\"tpm\":\"off\",\"secureBoot\":\"1\","
                + "\"nestedVirtualization\":\"0\",\"disableGraphics\":true,\"attachVirtIODrivers\":null}", ProvisionConfigDto.class);
        assertEquals(Boolean.TRUE, config.getUefi());
        assertEquals(Boolean.FALSE, config.getTpm());
        assertEquals(Boolean.TRUE, config.getSecureBoot());
        assertEquals(Boolean.FALSE, config.getNestedVirtualization());
        assertEquals(Boolean.TRUE, config.getDisableGraphics());
        assertNull(config.getAttachVirtIODrivers());
        assertEquals(Boolean.TRUE, JsonUtils.fromJson("{\"loadBalance\":\"TRUE\"}", ContainerPortDto.class).getLoadBalance());
        assertEquals(Boolean.FALSE, JsonUtils.fromJson("{\"loadBalance\":\"false\"}", ContainerPortDto.class).getLoadBalance());

        // attachVirtIODrivers, read as null, is left out of the written JSON instead of appearing
        // as null.
        assertEquals("{\"uefi\":true,\"tpm\":false,\"secureBoot\":true,\"nestedVirtualization\":false,\"disableGraphics\":true}",
                JsonUtils.toJson(config));
    }
}
