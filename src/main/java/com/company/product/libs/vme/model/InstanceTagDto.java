/*
 * Plain holder of two strings whose getters and setters Lombok generates.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Name and value of one instance tag.
 */
@Getter
@Setter
public class InstanceTagDto {

    private String name;

    private String value;
}
