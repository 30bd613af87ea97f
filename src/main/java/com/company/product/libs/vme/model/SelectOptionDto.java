/*
 * One name-value option pair, with Lombok accessors and toString.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SelectOptionDto {
    private String name;
    private String value;
}
