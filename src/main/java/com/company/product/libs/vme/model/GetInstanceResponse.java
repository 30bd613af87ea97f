/*
 * Wrapper whose single instance field carries one InstanceDto, with Lombok accessors.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetInstanceResponse {

    private InstanceDto instance;
}
