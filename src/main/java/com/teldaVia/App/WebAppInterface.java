/*
 * Declares an empty public class with no fields or methods.
 */
package com.teldaVia.App;

public class WebAppInterface {
}
