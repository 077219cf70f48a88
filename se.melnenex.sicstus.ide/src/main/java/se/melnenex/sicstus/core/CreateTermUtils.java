/*
 * Static shortcuts for building Prolog terms. t makes compound terms and numbers, v makes
 * variables, s and l make lists, and conjunct and disjunct chain goals with the comma and
 * semicolon functors. Lists and chains are built from the last element backwards, so the nesting
 * runs to the right: (a, b, c) becomes ','(a, ','(b, c)).
 */
package se.melnenex.sicstus.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;

public class CreateTermUtils {

    private CreateTermUtils() {
    }

    static public ITerm t(IName name, ITerm ...arguments) {
        return CallableTerm.create(name, arguments);
    }
    static public ITerm t(String name, ITerm ...arguments) {
        return CallableTerm.create(name, arguments);
    }

    public static ITerm t(int number) {
        return NumberTerm.create(number);
    }

    public static ITerm t(long number) {
        return NumberTerm.create(number);
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes exactly 0.1.
     */
    public static ITerm t(double number) {
        return NumberTerm.create(BigDecimal.valueOf(number));
    }

    /**
     * The float is widened to double before conversion, so 0.1f becomes 0.10000000149011612 rather
     * than 0.1.
     */
    public static ITerm t(float number) {
        return t(BigDecimal.valueOf(number));
    }

    public static ITerm t(BigDecimal number) {
        return NumberTerm.create(number);
    }

    static public IVariableTerm v(IName name) {
        return VariableTerm.create(name);
    }

    static public IVariableTerm v(String name) {
        return VariableTerm.create(name);
    }

    static public IVariableTerm v() {
        return VariableTerm.create();
    }


    public static ITerm conjunct(ITerm a, ITerm b) {
        return t(Name.COMMA, a, b);
    }

    public static ITerm disjunct(ITerm a, ITerm b) {
        return t(Name.SEMICOLON, a, b);
    }


    public static ITerm conjunct(ITerm arg1, ITerm ...args) {
        return wrap(Name.COMMA, arg1, args);
    }

    public static ITerm conjunct(List<ITerm> conj) {
        return wrap(Name.COMMA, conj);
    }

    public static ITerm disjunct(ITerm arg1, ITerm ...args) {
        return wrap(Name.SEMICOLON, arg1, args);
    }

    public static ITerm disjunct(List<ITerm> args) {
        return wrap(Name.SEMICOLON, args);
    }


    /**
     * Create a list of char codes from a Java String,
     * copying the string contents.
     */
    public static ITerm s(String s) {
        ArrayList<ITerm> chars = new ArrayList<ITerm>();
        // Steps by code point, not by char, so a character stored as a surrogate pair becomes one
        // number element. An empty string yields the empty list.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            chars.add(NumberTerm.create(cp));
            i += Character.charCount(cp);
        }
        return l(chars);
    }

    /**
     * Create a list from a Java {@code List<ITerm>}.
     */
    public static ITerm l(List<ITerm> elements) {
        // The iterator starts past the end and walks backwards, pushing each element in front of
        // the tail built so far. For [a, b] this gives FULL_STOP(a, FULL_STOP(b, EMPTY_LIST)).
        ListIterator<ITerm> iterator = elements.listIterator(elements.size());
        ITerm tail = CallableTerm.create(Name.EMPTY_LIST);
        while (iterator.hasPrevious()) {
            ITerm e = iterator.previous();
            tail = t(Name.FULL_STOP, e, tail);
        }
        return tail;
    }

    public static ITerm l(ITerm ...elements) {
        return l(Arrays.asList(elements));
    }

    /**
     * The last item stays bare and each earlier item wraps around it, so [a, b, c] becomes F(a,
     * F(b, c)). A single item is returned unchanged. An empty list fails the assertion; with
     * assertions off, previous() throws NoSuchElementException.
     */
    private static ITerm wrap(IName functorName, List<ITerm> conj) {
        assert conj != null &&
        !conj.isEmpty();
        ListIterator<ITerm> iterator = conj.listIterator(conj.size());
        ITerm tail = iterator.previous();
        while (iterator.hasPrevious()) {
            ITerm e = iterator.previous();
            tail = t(functorName, e, tail);
        }
        return tail;
    }

    /**
     * Because arg1 is required, the list always holds at least one element before it is handed to
     * the list form.
     */
    private static ITerm wrap(IName functorName, ITerm arg1, ITerm ...args) {
        ArrayList<ITerm> argList = new ArrayList<ITerm>(1 + args.length);
        argList.add(arg1);
        Collections.addAll(argList, args);
        return wrap(functorName, argList);
    }
}
