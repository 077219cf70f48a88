package se.melnenex.sicstus.core;

public class PrologModelManager {
	public static PrologModelManager getPrologModelManager() { return null; }
}
