/*
 * Wrapper whose single applianceSettings field carries one ApplianceSettingsDto; Lombok supplies
 * the accessors.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ApplianceSettingsResponse {

    private ApplianceSettingsDto applianceSettings;
}
