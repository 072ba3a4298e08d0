/*
 * Declares a final class with no fields, constructors or methods of its own.
 */
package com.mivorio.dev638744.app785905;

public final class EmptyMarker {
		
}
