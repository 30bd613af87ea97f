/*
 * Lombok generates getCode and setCode, which VmeVolumesTest uses to build volumes of a chosen
 * type.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Type of a volume; its code marks CD-ROM media in VmeVolumes.kindOf.
 */
@Getter
@Setter
public class VolumeTypeDto extends RefDto {

    private String code;
}
