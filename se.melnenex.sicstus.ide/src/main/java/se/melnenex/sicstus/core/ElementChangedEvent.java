/*
 * Carries the kind of an element change. ElementChangeType has a private constructor, and this
 * class creates only POST_CHANGE and PRE_DELETE_PROJECT. Kinds are therefore shared instances that
 * can be compared by identity, and toString gives their names.
 */
package se.melnenex.sicstus.core;

public class ElementChangedEvent {
    private final ElementChangeType type;

    public ElementChangedEvent(ElementChangeType type) {
        this.type = type;
    }

    public ElementChangeType getType() {
        return type;
    }

    public static class ElementChangeType {

        private final String name;

        private ElementChangeType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final ElementChangeType POST_CHANGE = new ElementChangeType("POST_CHANGE");
    public static final ElementChangeType PRE_DELETE_PROJECT = new ElementChangeType("PRE_DELETE_PROJECT");

}
