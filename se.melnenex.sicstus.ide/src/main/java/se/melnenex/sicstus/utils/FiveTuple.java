/*
 * Extends the four-tuple with a fifth public, mutable value that takes part in equality and
 * hashing.
 */
package se.melnenex.sicstus.utils;

import java.util.Objects;

/**
 * A four-tuple with a fifth value.
 */
public class FiveTuple<A, B, C, D, E> extends FourTuple<A, B, C, D> {
	public E e;

	public FiveTuple(A a, B b, C c, D d, E e) {
		super(a, b, c, d);
		this.e = e;
	}

	public E getE() {
		return e;
	}

	@Override
	public boolean equals(Object obj) {
		// The cast cannot fail, because Pair.equals has already required the same runtime class.
		return super.equals(obj) && Objects.equals(e, ((FiveTuple<?, ?, ?, ?, ?>) obj).e);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(e);
	}
}
