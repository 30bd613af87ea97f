/*
 * Mutable description of a cluster with Lombok accessors and toString, where type and layout are
 * RefDto references and workerStats and config nest WorkerStatsDto and ClusterConfigDto.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ClusterDto {

    /**
     * Boxed Long, so an unset id stays null instead of zero.
     */
    private Long id;

    private String uuid;

    private String name;

    private Long zoneId;

    private String status;

    private Boolean enabled;

    private RefDto type;

    private RefDto layout;

    private Long volumesCount;

    private String clusterIdentifier;

    private String inventoryLevel;

    private WorkerStatsDto workerStats;

    private ClusterConfigDto config;
}
