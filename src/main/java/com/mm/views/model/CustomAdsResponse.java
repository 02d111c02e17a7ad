/*
 * Response that carries one payload string alongside the shared status and error fields.
 */
package com.mm.views.model;

public class CustomAdsResponse extends CommonResponse {
    public String payload;
}
