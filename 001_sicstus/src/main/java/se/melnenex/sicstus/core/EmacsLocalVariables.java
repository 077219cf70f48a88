package se.melnenex.sicstus.core;

public class EmacsLocalVariables {
}
