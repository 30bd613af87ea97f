/*
 * Mutable bean for one network interface; network and type are references, while pool and group
 * stay untyped objects.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NetworkInterfaceDto {
    private String id;
    private String name;
    private String macAddress;
    private String ipAddress;
    private RefDto network;
    private RefDto type;
    private String ipMode;
    private Boolean dhcp;
    private Boolean primaryInterface;
    private Boolean active;
    private Object networkPool;
    private Object networkGroup;
}
