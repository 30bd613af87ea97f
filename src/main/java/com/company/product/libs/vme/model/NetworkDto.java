/*
 * Mutable network bean; host ids are derived on demand from its location references.
 */
package com.company.product.libs.vme.model;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NetworkDto {
    private Long id;
    private String name;
    private String code;
    private NetworkTypeDto type;
    private String cidr;
    private String status;
    private Long zoneId;
    private List<LocationDto> locations;
    private Boolean dhcpServer;
    private Boolean allowStaticOverride;
    private Object pool;

    /**
     * Recomputed on each call from locations, so it is empty when locations is null.
     */
    public Set<Long> hostLocationIds() {
        return LocationDto.hostIds(locations);
    }
}
