/*
 * Holds two public, mutable values compared and hashed by value; every tuple subclass builds on
 * this equals and hashCode.
 */
package se.melnenex.sicstus.utils;

import java.util.Objects;

/**
 * A mutable pair of values, compared by value.
 */
public class Pair<A, B> {
	public A a;
	public B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public static <A, B> Pair<A, B> create(A a, B b) {
		return new Pair<A, B>(a, b);
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing exact classes keeps equals symmetric across the subclasses, so a Triple never
		// equals a Pair with the same a and b.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(a, other.a) && Objects.equals(b, other.b);
	}

	@Override
	public int hashCode() {
		// Changing a or b while the pair is a hash key changes this value.
		return Objects.hash(a, b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
