/*
 * Holds the appliance build version, nested one level down under appliance.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WhoamiResponse {
  private Appliance appliance;

  @Getter
  @Setter
  public static class Appliance {
    private String buildVersion;
  }
}
