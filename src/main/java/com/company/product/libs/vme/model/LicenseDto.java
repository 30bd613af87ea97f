/*
 * Mutable license record with Lombok getters, setters and a toString of every field; start and end
 * dates stay unparsed strings.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LicenseDto {
    private String productTier;
    private String keyId;
    private Integer licenseVersion;
    private String startDate;
    private String endDate;
    private Integer maxMvmSockets;
    private Boolean hardLimit;
    private Boolean multiTenant;
    private String accountName;
}
