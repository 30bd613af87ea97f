/*
 * Wrapper holding one license object, with Lombok-generated getters and setters.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LicenseResponse {
    private LicenseDto license;
}
