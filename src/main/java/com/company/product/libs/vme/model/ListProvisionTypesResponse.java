/*
 * Holds a list of provision types only, with no paging metadata.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ListProvisionTypesResponse {
    private List<ProvisionTypeDto> provisionTypes;
}
