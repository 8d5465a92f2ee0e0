/*
 * Answer of Office365Discovery.getAccessToken; the no-args constructor serves a successful sign-in
 * filled by setters.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The access token of the signed-in administrator and his name, or the error that stopped the
 * sign-in.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class GetAccessTokenResponseDto {
    private String accessToken;
    private String username;
    private String error;

    /**
     * Builds a failed answer in which only the error is set and the token and user name stay null.
     */
    public GetAccessTokenResponseDto(String error) {
        this.error = error;
    }
}
