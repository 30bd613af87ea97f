/*
 * Mutable holder for one storage controller's type, bus number, device capacity and reserved unit,
 * with Lombok accessors.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StorageControllerDto {
  private Long id;
  private String name;
  private RefDto type;
  private Integer busNumber;
  private Integer maxDevices;
  private Integer reservedUnitNumber;
}
