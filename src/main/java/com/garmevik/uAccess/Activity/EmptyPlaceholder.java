/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garmevik.uAccess.Activity;

class EmptyPlaceholder {
}
