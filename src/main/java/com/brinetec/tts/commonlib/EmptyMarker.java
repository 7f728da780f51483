/*
 * Declares an empty package-private class, with no fields or methods, usable only within this
 * package.
 */
package com.brinetec.tts.commonlib;

class EmptyMarker {
}
