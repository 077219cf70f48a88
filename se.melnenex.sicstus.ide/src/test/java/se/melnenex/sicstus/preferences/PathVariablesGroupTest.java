package se.melnenex.sicstus.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PathVariablesGroupTest {

    /** A single-valued variable named "A#5" gets raw name "A#5#0", which must split back to its name. */
    @Test
    void singleValuedNameEndingInNumberKeepsItsName() {
        String raw = PathVariablesGroup.buildRawVariableName("A#5", 0);
        assertEquals("A#5", PathVariablesGroup.splitRawVariableName(raw).getA());
    }
}
