/*
 * Mutable wrapper pairing a success flag with a list of ZonePoolOptionDto entries.
 */
package com.company.product.libs.vme.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ZonePoolOptionsResponse {

    private Boolean success;
    private List<ZonePoolOptionDto> data;
}
