/*
 * Checks Name.isGeneratedVariableName: an underscore followed only by digits, as in _12,
 * qualifies, while _a and _a1, which contain a letter, do not.
 */
package se.melnenex.sicstus.scanner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NameTest
{
    @Test
    void generatedVariableNamesAreAnUnderscoreAndDigits()
    {
        assertTrue(Name.isGeneratedVariableName(Name.makeName("_12")));
        assertFalse(Name.isGeneratedVariableName(Name.makeName("_a")));
        assertFalse(Name.isGeneratedVariableName(Name.makeName("_a1")));
    }
}
