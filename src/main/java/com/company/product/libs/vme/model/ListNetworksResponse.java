/*
 * Holds a list of networks alongside the response's paging metadata.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ListNetworksResponse {
    private List<NetworkDto> networks;
    private ResponseMeta meta;
}
