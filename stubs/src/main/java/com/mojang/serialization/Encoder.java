// Stand-in for the host (DataFixerUpper): turns a value into a serialized form.
package com.mojang.serialization;

public interface Encoder<A> {
	<T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
