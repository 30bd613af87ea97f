/*
 * Gson fills the three fields from the snake_case keys named in @SerializedName, so a field can be
 * renamed freely but changing an annotation breaks parsing. A key missing from the answer leaves
 * its field null.
 */
package com.company.product.libs.vme.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of the token endpoint. expiresIn is in seconds and stays null when the answer omits it.
 */
@Getter
@Setter
public class OAuthTokenResponse {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("expires_in")
    private Long expiresIn;
}
