/*
 * Wrapper whose single cluster field carries one ClusterDto, with Lombok accessors.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetClusterResponse {

    private ClusterDto cluster;
}
