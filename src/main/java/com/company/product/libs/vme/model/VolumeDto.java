package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VolumeDto {
  private Long id;
  /**
   * Preferred display label in VmeVolumes.diskLabel, ahead of deviceName.
   */
  private String name;
  private String uuid;
  private Long size;
  private Long maxStorage;
  private Long usedStorage;
  private Boolean rootVolume;
  private Integer displayOrder;
  private String deviceName;
  private String deviceDisplayName;
  private String file;
  private String volumePath;
  private String externalId;
  private String status;
  private String poolName;
  private String volumeName;
  private String diskType;
  private DataStoreDto datastore;
  /**
   * Its code is the CD-ROM fallback in VmeVolumes.kindOf, used only when volumeCategory is null.
   */
  private VolumeTypeDto type;
  private Long typeId;
  // Structured VME volume category ('disk' data disk / 'cd' CD-ROM media / other) - the primary
  // signal for distinguishing data disks from CD-ROM media.
  private String volumeCategory;
  private Long storageType;
  private String storageProfile;
  private String diskMode;
  private Long controllerId;
  private String controllerMountPoint;
}
