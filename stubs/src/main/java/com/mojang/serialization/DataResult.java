// Stand-in for the host (DataFixerUpper): a result or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
	static <R> DataResult<R> success(R result) {
		return new Success<>(result);
	}

	static <R> DataResult<R> error(Supplier<String> message) {
		return new Error<>(message);
	}

	Optional<R> result();

	Optional<Error<R>> error();

	record Success<R>(R value) implements DataResult<R> {
		@Override
		public Optional<R> result() {
			return Optional.of(value);
		}

		@Override
		public Optional<Error<R>> error() {
			return Optional.empty();
		}
	}

	/**
	 * Unlike DataFixerUpper's Error, this one keeps no partial result or lifecycle.
	 */
	record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
		public String message() {
			return messageSupplier.get();
		}

		@Override
		public Optional<R> result() {
			return Optional.empty();
		}

		@Override
		public Optional<Error<R>> error() {
			return Optional.of(this);
		}

		@Override
		public String toString() {
			return "DataResult.Error[" + message() + "]";
		}
	}
}
