/*
 * Describes one exposed container port, with Lombok accessors.
 */
package com.company.product.libs.vme.model;

import com.company.product.libs.vme.util.FlagAdapter;
import com.google.gson.annotations.JsonAdapter;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContainerPortDto {

    private Long id;

    private String displayName;

    private String internal;

    /**
     * Gson reads and writes this field through FlagAdapter instead of its default Boolean
     * handling.
     */
    @JsonAdapter(FlagAdapter.class)
    private Boolean loadBalance;

    private String loadBalanceProtocol;
}
