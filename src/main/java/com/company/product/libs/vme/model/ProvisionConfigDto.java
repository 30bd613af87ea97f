/*
 * Provisioning options bean; the boolean switches are read through FlagAdapter, and the remaining
 * fields use Gson's default mapping.
 */
package com.company.product.libs.vme.model;

import com.company.product.libs.vme.util.FlagAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProvisionConfigDto {
    /**
     * Each Boolean flag carries this adapter; a new flag needs it too to be read alike.
     */
    @JsonAdapter(FlagAdapter.class)
    private Boolean uefi;
    @JsonAdapter(FlagAdapter.class)
    private Boolean tpm;
    @JsonAdapter(FlagAdapter.class)
    private Boolean secureBoot;
    private String userData;
    private String timezone;
    @JsonAdapter(FlagAdapter.class)
    private Boolean nestedVirtualization;
    @JsonAdapter(FlagAdapter.class)
    private Boolean disableGraphics;
    @JsonAdapter(FlagAdapter.class)
    private Boolean attachVirtIODrivers;
    private List<String> expose;
    private Object qemuArgs;
}
