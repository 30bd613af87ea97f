/*
 * Adds a String code, with Lombok accessors, to RefDto's id and name.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Type of a network, identified by its code.
 */
@Getter
@Setter
public class NetworkTypeDto extends RefDto {

    private String code;
}
