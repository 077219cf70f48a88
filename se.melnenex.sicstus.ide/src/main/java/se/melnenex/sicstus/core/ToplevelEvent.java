/*
 * Event from a Prolog toplevel, holding a source object, a kind (TERMINATED or ITEMS) and string
 * properties, which are filled only by the item-array constructor. The kind constructor is
 * package-private, and kinds do not override equals, so they compare by identity.
 */
package se.melnenex.sicstus.core;

import java.util.HashMap;
import java.util.Map;

import se.melnenex.sicstus.utils.Utils;

public class ToplevelEvent {
    /**
     * The toplevel has terminated.
     */
    public static final ToplevelEventKind TERMINATED =
        new ToplevelEventKind("TERMINATED");

    /**
     * Toplevel items have been received.
     */
    public static final ToplevelEventKind ITEMS =
        new ToplevelEventKind("ITEMS");

    private final Map<String, String> properties = new HashMap<String, String>();
    private final Object source;
    private final ToplevelEventKind kind;

    /**
     * Reads keys and values in pairs: {"a","1","b"} yields a=1, and the unpaired trailing key is
     * skipped because the loop needs i+1 in bounds. A repeated key keeps its last value and trips
     * an assertion.
     */
    public ToplevelEvent(Object source, String[] items) {
        this(source, ITEMS);
        // items holds alternating keys and values
        for (int i = 0 ; i+1 < items.length ; i += 2) {
            String key = items[i];
            String value = items[i+1];
            if (properties.put(key, value) != null) {
                assert Utils.unexpected();
            }
        }
    }
    public ToplevelEvent(Object source, ToplevelEventKind kind) {
        this.source = source;
        this.kind = kind;
    }
    /**
     * Returns null for absent keys, including every key of an event built with the kind
     * constructor, whose properties stay empty.
     */
    public String getProperty(String key) {
        return properties.get(key);
    }
    public Object getSource() {
        return source;
    }

    public ToplevelEventKind getKind() {
        return kind;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "ToplevelEvent [kind=" + kind
            + ", properties=" + properties
            + ", source=" + source
            + "]";
    }

    static public final class ToplevelEventKind {
        private final String name;
        ToplevelEventKind(String name) {
            this.name = name;
        }
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "ToplevelEvent." + name;
        }
    }

}
