/*
 * Holds a list of service plans only, with no paging metadata.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ListServicePlansResponse {
    private List<ServicePlanDto> servicePlans;
}
