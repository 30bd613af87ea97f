/*
 * Wrapper whose single server field carries one ServerDto, with Lombok accessors.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GetServerResponse {

    private ServerDto server;
}
