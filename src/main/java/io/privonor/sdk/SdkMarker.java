/*
 * An empty public final class that declares no fields or methods.
 */
package io.privonor.sdk;

public final class SdkMarker {}
