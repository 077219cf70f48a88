package se.melnenex.sicstus.utils;

/**
 * A mutable holder of one value, for results set from inside a closure.
 */
public class Singleton<T> {
	public T a;

	public Singleton() {
	}
}
