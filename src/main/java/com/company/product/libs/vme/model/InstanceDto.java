/*
 * Mutable description of an instance with Lombok accessors: identity, status and sizing values,
 * RefDto references to cloud, group, layout and plan, and lists of tags, labels, volumes,
 * controllers, interfaces and container details.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InstanceDto {

    private Long id;

    private String name;

    private Long zoneId;

    private RefDto cloud;

    private ClusterRefDto cluster;

    private RefDto group;

    private String status;

    private String statusMessage;

    private String uuid;

    /**
     * Kept as plain text and never parsed as a date.
     */
    private String lastUpdated;

    private String instanceContext;

    private Long maxMemory;

    private Long maxCores;

    private Long maxCpu;

    private Long coresPerSocket;

    private ProvisionConfigDto config;

    private RefDto layout;

    private RefDto plan;

    private String description;

    private String hostName;

    private String notes;

    private Boolean firewallEnabled;

    private Boolean locked;

    private List<InstanceTagDto> tags;

    private List<String> labels;

    private List<VolumeDto> volumes;

    private List<StorageControllerDto> controllers;

    private List<NetworkInterfaceDto> interfaces;

    private List<ContainerDetailDto> containerDetails;

    /**
     * Holds only server ids, whereas containerDetails carry full ServerDto objects.
     */
    private List<Long> servers;
}
