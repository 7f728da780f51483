/*
 * Declares a final public class with no members.
 */
package com.brinetec.ttslib;

public final class TtsLibConstants {
}
