/*
 * Immutable pair of the newest lastUpdated text and a total count, fixed in the constructor and
 * exposed through getters and toString.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class InstanceSyncProbe {

    private final String newestLastUpdated;

    private final long total;

    public InstanceSyncProbe(String newestLastUpdated, long total) {
        this.newestLastUpdated = newestLastUpdated;
        this.total = total;
    }
}
