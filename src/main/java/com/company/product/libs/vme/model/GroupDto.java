/*
 * Describes a group by id, uuid, name, code and location, with its zones held as RefDto
 * references.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GroupDto {

    private Long id;

    private String uuid;

    private String name;

    private String code;

    private String location;

    private List<RefDto> zones;
}
