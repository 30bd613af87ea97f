/*
 * Holds a list of instance types only, with no paging metadata.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ListInstanceTypesResponse {
    private List<InstanceTypeDto> instanceTypes;
}
