/*
 * Adds a third public, mutable value to a pair, folded into equals and hashCode.
 */
package se.melnenex.sicstus.utils;

import java.util.Objects;

/**
 * A pair with a third value.
 */
public class Triple<A, B, C> extends Pair<A, B> {
	public C c;

	public Triple(A a, B b, C c) {
		super(a, b);
		this.c = c;
	}

	public static <A, B, C> Triple<A, B, C> create(A a, B b, C c) {
		return new Triple<A, B, C>(a, b, c);
	}

	public C getC() {
		return c;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(c, ((Triple<?, ?, ?>) obj).c);
	}

	@Override
	public int hashCode() {
		// Example: Objects.hash(1, 2) is 994, so a Triple of 1, 2, 3 hashes to 31 * 994 + 3 =
		// 30817.
		return 31 * super.hashCode() + Objects.hashCode(c);
	}
}
