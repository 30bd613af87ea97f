/*
 * Mutable holder for one server record, with Lombok-generated getters, setters and toString; its
 * volumes are VolumeDto entries that VmeVolumes classifies as data disks or CD-ROM media.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ServerDto {
  private Long id;
  private String uuid;
  private String name;
  private String externalId;
  private Long zoneId;
  private ComputeServerTypeDto computeServerType;
  /**
   * The group and parent references, like the volume, interface and controller lists, are left out
   * of toString, so the generated text shows only flat fields and simple references.
   */
  @ToString.Exclude
  private ServerGroupRefDto serverGroup;
  @ToString.Exclude
  private ServerRefDto parentServer;
  private String status;
  private String powerState;
  private Boolean enabled;
  private Boolean maintenanceMode;
  private RefDto serverOs;
  private String platform;
  private String platformVersion;
  private Long maxMemory;
  private Long maxStorage;
  private Long maxCores;
  private Long maxSockets;
  private Long coresPerSocket;
  private String iScsiInitiatorName;
  private Boolean uefi;
  private Boolean tpm;
  private Boolean secureBoot;
  private String placementStrategy;
  private String sshHost;
  /**
   * The SSH username and password are also left out of toString, so printing the object does not
   * include them.
   */
  @ToString.Exclude
  private String sshUsername;
  @ToString.Exclude
  private String sshPassword;
  private RefDto instance;
  @ToString.Exclude
  private List<VolumeDto> volumes;
  @ToString.Exclude
  private List<NetworkInterfaceDto> interfaces;
  @ToString.Exclude
  private List<StorageControllerDto> controllers;
}
