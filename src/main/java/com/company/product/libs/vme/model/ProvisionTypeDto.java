/*
 * Adds a String code, with Lombok accessors, to RefDto's id and name.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Provision type of the catalog, identified by its code.
 */
@Getter
@Setter
public class ProvisionTypeDto extends RefDto {

    private String code;
}
