/*
 * Holds a list of resource pools alongside the response's paging metadata.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ListResourcePoolsResponse {
    private List<ResourcePoolDto> resourcePools;
    private ResponseMeta meta;
}
