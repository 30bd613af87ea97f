/*
 * Holds a cluster's notHighAvailability flag and dynamicPlacementMode text, with Lombok accessors
 * and toString.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ClusterConfigDto {

    private Boolean notHighAvailability;

    private String dynamicPlacementMode;
}
