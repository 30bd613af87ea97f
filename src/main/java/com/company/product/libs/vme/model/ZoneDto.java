/*
 * Mutable data holder for one zone: identity, status and settings fields, a RefDto zone type and
 * nested stats, with Lombok-generated getters, setters and toString.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ZoneDto {

    private Long id;
    private String uuid;
    private String name;
    private String code;
    private String status;
    private Boolean enabled;
    private RefDto zoneType;
    private String location;
    private String inventoryLevel;
    private String domainName;
    private String timezone;
    private String agentMode;
    private ZoneStatsDto stats;
}
