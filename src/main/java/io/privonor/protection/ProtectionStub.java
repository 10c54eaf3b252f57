/*
 * An empty public final class that declares no fields or methods.
 */
package io.privonor.protection;

public final class ProtectionStub {
}
