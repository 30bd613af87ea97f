/*
 * Server totals broken down by kind, each a nullable Long, with Lombok accessors and a toString.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ServerCountsDto {
    private Long all;
    private Long host;
    private Long hypervisor;
    private Long containerHost;
    private Long vm;
    private Long baremetal;
    private Long unmanaged;
}
