/*
 * Datastore description with two helpers, one testing cluster membership and one collecting host
 * ids from its locations.
 */
package com.company.product.libs.vme.model;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DataStoreDto {

    private Long id;

    private String uniqueId;

    private String name;

    private String type;

    private Long storageSize;

    private Long freeSpace;

    private Boolean online;

    private Boolean active;

    private Long zoneId;

    /**
     * Excluded from the generated toString, so the nested zone is not printed.
     */
    @ToString.Exclude
    private ZoneDto zone;

    private String refType;

    private Long refId;

    private List<LocationDto> locations;

    private RefDto datastoreType;

    private String externalPath;

    /**
     * Returns true only when refType is ComputeServerGroup and refId equals the given non-null id;
     * refId 7 with argument 7 gives true, while argument null gives false.
     */
    public boolean belongsToCluster(Long clusterMorpheusId) {
        return "ComputeServerGroup".equals(refType)
            && clusterMorpheusId != null
            && clusterMorpheusId.equals(refId);
    }

    public Set<Long> hostLocationIds() {
        return LocationDto.hostIds(locations);
    }
}
