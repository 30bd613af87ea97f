package com.company.product.libs.vme.model;

/**
 * Classifies VME volumes so every consumer agrees on which volumes are data disks.
 *
 * <p>A volume carries a structured {@code volumeCategory} ({@code disk} for data disks, {@code cd}
 * for CD-ROM media). CD-ROM rows are not data disks; volumes with an unknown category are
 * classified {@link Kind#UNSUPPORTED} rather than guessed from the volume name.
 */
public final class VmeVolumes {

  public static final String DISK_VOLUME_CATEGORY = "disk"; // data disk
  public static final String CD_VOLUME_CATEGORY = "cd";     // CD-ROM media
  private static final String CD_TYPE_CODE_MARKER = "cdrom";

  private VmeVolumes() {}

  /** Operational volume class. */
  public enum Kind {
    DATA, CDROM, UNSUPPORTED
  }

  /**
   * Classify a volume by its structured fields (not its name). The category drives the
   * decision when present; otherwise fall back to the volume type code.
   */
  public static Kind kindOf(VolumeDto volume) {
    // A null volume is counted as neither data nor CD-ROM.
    if (null == volume) {
      return Kind.UNSUPPORTED;
    }
    String category = volume.getVolumeCategory();
    if (null != category) {
      // Case-insensitive, so "DISK" or "Disk" also classify as DATA.
      if (DISK_VOLUME_CATEGORY.equalsIgnoreCase(category)) {
        return Kind.DATA;
      }
      if (CD_VOLUME_CATEGORY.equalsIgnoreCase(category)) {
        return Kind.CDROM;
      }
      // Unknown category - do not guess from the name.
      return Kind.UNSUPPORTED;
    }
    // Reached only when the category is null; a type code containing "cdrom" in any case marks
    // CD-ROM media.
    String code = null != volume.getType() ? volume.getType().getCode() : null;
    if (null != code && code.toLowerCase().contains(CD_TYPE_CODE_MARKER)) {
      return Kind.CDROM;
    }
    // No category and no cdrom marker - treat as a data disk.
    return Kind.DATA;
  }

  public static boolean isDataDisk(VolumeDto volume) {
    return Kind.DATA == kindOf(volume);
  }

  public static boolean isCdRom(VolumeDto volume) {
    return Kind.CDROM == kindOf(volume);
  }

  /**
   * Display name for a data disk. Prefer the volume {@code name}; fall back
   * to {@code deviceName}, then to an id label; null when all are blank.
   */
  public static String diskLabel(String name, String deviceName, String id) {
    // Whitespace-only values count as blank; a non-blank name is returned untrimmed.
    if (null != name && !name.trim().isEmpty()) {
      return name;
    }
    if (null != deviceName && !deviceName.trim().isEmpty()) {
      return deviceName;
    }
    // Example: blank name and device name with id "7" give "Volume 7".
    return null != id && !id.trim().isEmpty() ? "Volume " + id : null;
  }
}
