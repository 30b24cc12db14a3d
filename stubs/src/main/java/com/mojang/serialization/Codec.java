// Stand-in for the host (DataFixerUpper): encoder and decoder in one.
package com.mojang.serialization;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
}
