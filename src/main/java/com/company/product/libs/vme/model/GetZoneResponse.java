/*
 * Wrapper whose single zone field carries one ZoneDto, with Lombok accessors.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetZoneResponse {

    private ZoneDto zone;
}
