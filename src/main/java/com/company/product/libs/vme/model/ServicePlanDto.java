/*
 * Mutable holder for a service plan's resource limits, provisioning type and custom-sizing flags,
 * with Lombok accessors.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ServicePlanDto {
  private Long id;
  private String code;
  private String name;
  private Long maxCores;
  private Long maxMemory;
  private Long maxStorage;
  private RefDto provisionType;
  private Boolean customCores;
  private Boolean customMaxMemory;
}
