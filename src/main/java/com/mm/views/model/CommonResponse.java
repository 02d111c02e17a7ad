/*
 * Base for the response models: an integer status plus an ErrorResponse holding a code and a
 * message.
 */
package com.mm.views.model;

public class CommonResponse {

	public int status;

	public ErrorResponse error;

}
