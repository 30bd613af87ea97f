/*
 * JUnit checks of VmeVolumes, which classifies volumes and chooses disk labels, and of how
 * LocationDto, NetworkDto and DataStoreDto turn reference types and ids into host ids and cluster
 * membership. Two helpers build bare DTOs through their setters, so each case sets only the fields
 * under test.
 */
package com.company.product.libs.vme.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Volume classification and the host and cluster locations of data stores and networks.
 */
class VmeVolumesTest {

    /**
     * A null typeCode leaves the volume with no type object at all, which tests kindOf with only a
     * category to go on.
     */
    private static VolumeDto volume(String category, String typeCode) {
        VolumeDto volume = new VolumeDto();
        volume.setVolumeCategory(category);
        if (typeCode != null) {
            VolumeTypeDto type = new VolumeTypeDto();
            type.setCode(typeCode);
            volume.setType(type);
        }
        return volume;
    }

    private static LocationDto location(String refType, Long refId) {
        LocationDto location = new LocationDto();
        location.setRefType(refType);
        location.setRefId(refId);
        return location;
    }

    @Test
    void volumesAreClassifiedByCategoryThenTypeCode() {
        // The category outranks the type code: "DISK" stays DATA despite a CD-ROM type code, and
        // the category match ignores case.
        assertEquals(VmeVolumes.Kind.DATA, VmeVolumes.kindOf(volume("DISK", "ide-cdrom")));
        assertEquals(VmeVolumes.Kind.CDROM, VmeVolumes.kindOf(volume("cd", null)));
        // An unknown category such as "nvram" gives UNSUPPORTED, whatever the type code says.
        assertEquals(VmeVolumes.Kind.UNSUPPORTED, VmeVolumes.kindOf(volume("nvram", "disk")));
        // The type code decides only when the category is null, and "sata-CDROM" shows that its
        // case is ignored.
        assertEquals(VmeVolumes.Kind.CDROM, VmeVolumes.kindOf(volume(null, "sata-CDROM")));
        // With neither field set the volume counts as DATA, while a null volume is UNSUPPORTED.
        assertEquals(VmeVolumes.Kind.DATA, VmeVolumes.kindOf(volume(null, null)));
        assertEquals(VmeVolumes.Kind.UNSUPPORTED, VmeVolumes.kindOf(null));
        // isDataDisk and isCdRom agree with kindOf and never both hold for one volume.
        assertTrue(VmeVolumes.isDataDisk(volume("disk", null)) && !VmeVolumes.isCdRom(volume("disk", null)));
        assertTrue(VmeVolumes.isCdRom(volume("cd", null)) && !VmeVolumes.isDataDisk(volume("cd", null)));

        // diskLabel returns the first of name, device and "Volume " plus id that is not blank, and
        // a chosen name keeps its spaces.
        assertEquals(" root ", VmeVolumes.diskLabel(" root ", "vda", "7"));
        assertEquals("vda", VmeVolumes.diskLabel("  ", "vda", "7"));
        assertEquals("Volume 7", VmeVolumes.diskLabel(null, "", "7"));
        // When all three are blank or null the label is null.
        assertNull(VmeVolumes.diskLabel(null, null, " "));
    }

    @Test
    void locationsGiveHostIdsAndClusterMembership() {
        // Five locations: ComputeServer 5 twice, a group 7, a lower-case "computeserver" 8, and a
        // ComputeServer with no id.
        List<LocationDto> locations = Arrays.asList(location("ComputeServer", 5L), location("ComputeServer", 5L),
                location("ComputeServerGroup", 7L), location("computeserver", 8L), location("ComputeServer", null));
        // Only exact "ComputeServer" entries with an id count, and the set merges the duplicate,
        // leaving {5}.
        assertEquals(Set.of(5L), LocationDto.hostIds(locations));
        NetworkDto network = new NetworkDto();
        network.setLocations(locations);
        // NetworkDto applies the same rule to its own locations.
        assertEquals(Set.of(5L), network.hostLocationIds());
        DataStoreDto store = new DataStoreDto();
        // A data store whose locations were never set gives an empty set rather than null or an
        // exception.
        assertTrue(store.hostLocationIds().isEmpty());

        store.setRefType("ComputeServerGroup");
        store.setRefId(3000L);
        // belongsToCluster needs the group ref type and an equal id. 3000 lies outside the Long
        // cache of -128 to 127, so the two boxed values are distinct objects and only a comparison
        // by value passes.
        assertTrue(store.belongsToCluster(3000L));
        assertFalse(store.belongsToCluster(4L));
        // A null cluster id gives false.
        assertFalse(store.belongsToCluster(null));
        store.setRefType("ComputeServer");
        // The same id under ref type ComputeServer is not cluster membership.
        assertFalse(store.belongsToCluster(3000L));
    }
}
