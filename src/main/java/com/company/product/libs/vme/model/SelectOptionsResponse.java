/*
 * Success flag together with a list of name-value options.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SelectOptionsResponse {
    private Boolean success;
    private List<SelectOptionDto> data;
}
