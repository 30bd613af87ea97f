/*
 * Adds a String code, with Lombok accessors, to the id and name inherited from RefDto.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Type of a compute server, identified by its code.
 */
@Getter
@Setter
public class ComputeServerTypeDto extends RefDto {

    private String code;
}
