// Stand-in for the host (DataFixerUpper): reads a value from a serialized form.
package com.mojang.serialization;

public interface Decoder<A> {
	<T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
