/*
 * Mutable holder nesting one ServerCountsDto, with Lombok getters, setters and toString.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ZoneStatsDto {

    private ServerCountsDto serverCounts;
}
