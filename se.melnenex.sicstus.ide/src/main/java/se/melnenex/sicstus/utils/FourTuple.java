/*
 * Adds a fourth public, mutable value to a triple, included in equals and hashCode so four-tuples
 * compare by all four values.
 */
package se.melnenex.sicstus.utils;

import java.util.Objects;

/**
 * A triple with a fourth value.
 */
public class FourTuple<A, B, C, D> extends Triple<A, B, C> {
	public D d;

	public FourTuple(A a, B b, C c, D d) {
		super(a, b, c);
		this.d = d;
	}

	public static <A, B, C, D> FourTuple<A, B, C, D> create(A a, B b, C c, D d) {
		return new FourTuple<A, B, C, D>(a, b, c, d);
	}

	public D getD() {
		return d;
	}

	@Override
	public boolean equals(Object obj) {
		// Reached only after the inherited check matched the exact class, so the cast holds.
		return super.equals(obj) && Objects.equals(d, ((FourTuple<?, ?, ?, ?>) obj).d);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(d);
	}
}
