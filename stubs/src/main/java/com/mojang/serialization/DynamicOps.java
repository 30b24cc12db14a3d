// Stand-in for the host (DataFixerUpper): a serialized format (only its identity is used here).
package com.mojang.serialization;

/** The stand-in codecs check which ops they were given (JsonOps, possibly inside RegistryOps). */
public interface DynamicOps<T> {
}
