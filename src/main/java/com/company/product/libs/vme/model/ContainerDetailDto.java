/*
 * Describes one container by its ip and status, the ServerDto hosting it and its ContainerPortDto
 * list, with Lombok accessors only and no toString.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContainerDetailDto {

    private Long id;

    private String uuid;

    private String name;

    private String ip;

    private String status;

    private ServerDto server;

    private List<ContainerPortDto> ports;
}
