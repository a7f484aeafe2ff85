/*
 * Declares an empty public class in the comms package, with no fields or methods.
 */
package com.zentalia.comms;

public class CommsStubC {
}
