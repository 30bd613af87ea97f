/*
 * Adds a String code, with Lombok accessors, to the id and name inherited from RefDto.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Instance type of the catalog, identified by its code.
 */
@Getter
@Setter
public class InstanceTypeDto extends RefDto {

    private String code;
}
