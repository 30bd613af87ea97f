/*
 * Mutable holder for an appliance's uuid, id, url and vmeAppliance flag, with Lombok-generated
 * accessors and toString.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class ApplianceSettingsDto {

    private String uuid;

    private String applianceId;

    private String applianceUrl;

    private Boolean vmeAppliance;
}
