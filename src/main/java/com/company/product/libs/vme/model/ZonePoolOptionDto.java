/*
 * Mutable holder for one option entry: id, value, name, type fields and three Boolean flags, with
 * Lombok getters and setters.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ZonePoolOptionDto {

    private Long id;
    private String value;
    private String name;
    private String type;
    private String providerType;
    private Boolean enabled;
    private Boolean isDefault;
    private Boolean isGroup;
}
