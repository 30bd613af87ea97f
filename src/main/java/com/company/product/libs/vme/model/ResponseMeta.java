/*
 * Paging counts carried by the list responses: offset, max, size and total.
 */
package com.company.product.libs.vme.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResponseMeta {
    private Long offset;
    private Long max;
    private Long size;
    private Long total;
}
