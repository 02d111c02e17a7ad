/*
 * Declares an empty abstract class with no fields, methods or behaviour.
 */
package com.mm.views.ui;

public abstract class AbstractPlaceholder {
}
