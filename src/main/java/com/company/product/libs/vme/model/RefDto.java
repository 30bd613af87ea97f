/*
 * Base of the reference types: a Long id and a String name with Lombok accessors, both null until
 * set.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Reference to another manager record by id and name.
 */
@Getter
@Setter
public class RefDto {

    private Long id;

    private String name;
}
