/*
 * Type-and-id reference, with a helper that collects the ids of compute-server references.
 */
package com.company.product.libs.vme.model;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LocationDto {
    private String refType;
    private Long refId;

    /**
     * A null list yields an empty set; refType must equal ComputeServer exactly, null ids are
     * dropped, and duplicate ids collapse.
     */
    public static Set<Long> hostIds(List<LocationDto> locations) {
        if (locations == null) {
            return java.util.Collections.emptySet();
        }
        return locations.stream()
                .filter(l -> "ComputeServer".equals(l.getRefType()) && l.getRefId() != null)
                .map(LocationDto::getRefId)
                .collect(java.util.stream.Collectors.toSet());
    }
}
