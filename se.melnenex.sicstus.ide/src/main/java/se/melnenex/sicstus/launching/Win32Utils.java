/*
 * Runs the Windows reg QUERY command and turns its text output into an in-memory tree of registry
 * keys and their string values. registryAt runs a recursive query under a RegPath and groups each
 * key header line by root and split path into ArrayKey buckets. It attaches the indented value
 * lines that follow each header, then buildRegistryKey links the buckets into one RegistryKey tree
 * per root. Registry offers case-insensitive lookup by path and depth-first visiting, where
 * RegParent carries the chain of ancestor keys down to each visited key.
 */
package se.melnenex.sicstus.launching;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.melnenex.sicstus.launching.ProcessUtil.IProcessOutputListener;
import se.melnenex.sicstus.launching.ProcessUtil.ProcessOutputListener;
import se.melnenex.sicstus.utils.Utils;

/**
 * Utilities for use on Windows.
 *
 */
public class Win32Utils {

    /**
     * Each constant pairs the uppercase prefix that key header lines in reg output start with and
     * the names matchesName accepts. Declaration order matters because registryAt tries roots in
     * values() order and stops at the first match. HKLM's prefix also starts every line under
     * WOW6432Node, so such lines are always taken by HKLM before HKLM32 is tried.
     */
    public enum RegRoot {
        HKLU("HKEY_CURRENT_USER\\", "HKEY_CURRENT_USER", "HKCU", "HKLU"),
        HKLM("HKEY_LOCAL_MACHINE\\", "HKEY_LOCAL_MACHINE", "HKLM"),
        @Deprecated
        HKLM32("HKEY_LOCAL_MACHINE\\Software\\WOW6432Node\\"),
        ;

        private final String iRegPrefix;
        private final String[] iNames;
        /**
         * The names are stored uppercased so that matchesName can compare them against an
         * uppercased argument. The first name is the one getName returns. A root declared with
         * only a prefix, such as HKLM32, gets an empty array here rather than null, and its getName
         * then returns the prefix without its final backslash.
         */
        RegRoot(String regPrefix, String ...names) {
            // getName strips the last character of the prefix, and matchesRegOutput uses the
            // prefix length as a success value, so an empty prefix would break both.
            assert regPrefix != null && regPrefix.length() > 0;

            if (names != null) {
                iNames = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    // Locale.ROOT keeps case mapping independent of the default locale, so names
                    // such as "hklm" compare the same everywhere.
                    iNames[i] = names[i].toUpperCase(Locale.ROOT);
                }
            } else {
                iNames = null;
            }
            iRegPrefix = regPrefix.toUpperCase(Locale.ROOT);
        }

        /**
         * Returns the number of characters to skip so the caller can take the rest of the line as
         * the key path; 0 means no match. For example "HKEY_CURRENT_USER\Software\X" gives 18,
         * leaving "Software\X".
         */
        public int matchesRegOutput(String line) {
            if (line.toUpperCase(Locale.ROOT).startsWith(iRegPrefix)) {
                return iRegPrefix.length();
            }
            return 0;
        }

        /**
         * Compares ignoring case against every alias, so "hkcu" matches HKLU. A root built with a
         * null names array matches nothing.
         */
        public boolean matchesName(String name) {
            if (iNames != null) {
                for (String alias : iNames) {
                    if (name.toUpperCase(Locale.ROOT).equals(alias)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The result is uppercased because both fields are stored uppercased, e.g. HKLU gives
         * "HKEY_CURRENT_USER".
         */
        public String getName() {
            if (iNames != null && iNames.length > 0)
                return iNames[0];
            return iRegPrefix.substring(0, iRegPrefix.length() - 1);
        }

        /**
         * The given array is kept as is, not copied, so later changes to it show through the
         * RegPath.
         */
        RegPath path(String ...strings) {
            return new RegPath(this, strings);
        }

    }

    /**
     * REG_SZ is the only known type; regValue returns null for any other type name, and registryAt
     * then drops that value.
     */
    public static enum RegDataType {
        REG_SZ,
        ;
        public String regName() { return this.toString(); }
        /**
         * The match is exact and case-sensitive, against the type column as reg prints it.
         */
        public static RegDataType regValue(String name) {
            for (RegDataType type : values()) {
                if (type.regName().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * toString builds the key name passed to reg QUERY, e.g. HKLU.path("Software", "A") gives
     * "HKEY_CURRENT_USER\Software\A". getPath hands out the internal array itself.
     */
    public static final class RegPath {
        private final RegRoot iRoot;
        private final String[] iPath;
        private RegPath(RegRoot root, String[] path) {
            this.iRoot = root;
            this.iPath = path;
        }

        public RegRoot getRoot() { return iRoot; }
        public String[] getPath() { return iPath; }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(iRoot.getName());
            for (String s : iPath) {
                sb.append("\\").append(s); // empty names should be allowed
            }
            return sb.toString();
        }
    }

    /**
     * Holds the parsed type and the raw text after the type column, which may be empty.
     */
    public static class RegData {
        private final RegDataType iType;
        private final String iValue;
        private RegData(RegDataType type, String value) {
            this.iType = type;
            this.iValue = value;
        }
        public RegDataType getType() { return iType; }
        public String getValue() { return iValue; }
        @Override
        public String toString() {
            return "RegData [iType=" + iType + ", iValue=" + iValue + "]";
        }
    }

    public static class RegistryEntry {
        private final String iName;
        protected RegistryEntry(String iName) {
            this.iName = iName;
        }
        @Override
        public String toString() {
            return "RegistryEntry [" + iName + "]";
        }
        public String getName() { return iName; }
        public boolean isNamed(String name) {
            // Matching ignores case on both sides; a null name throws NullPointerException.
            return name.toUpperCase(Locale.ROOT).equals(this.iName.toUpperCase(Locale.ROOT));
        }
    }

    public static class RegistryValue extends RegistryEntry {
        private final RegData iData;
        protected RegistryValue(String name, RegData data) {
            super(name);
            this.iData = data;
        }

        @Override
        public String toString() {
            return "RegistryValue [" + getName() + ", iData=" + getData() + "]";
        }

        public RegData getData() { return iData; }
    }

    private static final RegistryKey[] NO_PATH = new RegistryKey[0];
    private static final RegistryValue[] NO_VALUES = new RegistryValue[0];

    /**
     * The key's name is the last element of its ArrayKey path. The values and children arrays are
     * copied on the way in and on every getter call, so changing a returned array leaves the key
     * unchanged.
     */
    public static class RegistryKey extends RegistryEntry {
        private final RegistryValue[] iValues;
        private final RegistryKey[] iChildren;
        private final ArrayKey iPath;
        protected RegistryKey(ArrayKey k,
                              RegistryValue[] values,
                              RegistryKey[] children) {
            super(k.getLeaf());
            this.iPath = k;
            this.iValues = (values == null ? NO_VALUES : values.clone());
            this.iChildren =  (children == null ? NO_PATH : children.clone());
        }
        public RegistryEntry[] getValues() {
            return iValues.clone();
        }
        public RegistryKey[] getChildren() {
            return iChildren.clone();
        }
        /**
         * Pre-order walk: the visitor sees this key with its ancestors, and its boolean result
         * decides whether the children are walked. Children receive a parent chain that ends with
         * this key.
         */
        public void visit(IRegistryVisitor visitor, RegParent parent) {
            RegParent childParent = parent.extend(this);
            if (visitor.visit(this, parent)) {
                for (RegistryKey child : iChildren) {
                    child.visit(visitor, childParent);
                }
            }
        }
        public ArrayKey getPath() {
            return iPath;
        }
        /**
         * Returns the first value whose name matches ignoring case, or null when none does.
         */
        public RegistryValue getValue(String name) {
            for (RegistryValue v : iValues) {
                if (v.isNamed(name)) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * An immutable chain of ancestor keys under a root; the array passed to the constructor is
     * stored without copying.
     */
    public static class RegParent {
        private final RegRoot iRoot;
        private final RegistryKey[] iPath;
        public RegParent(RegRoot root, RegistryKey[] path) {
            this.iRoot = root;
            this.iPath = path;
        }
        public RegParent(RegRoot root) {
            this(root, NO_PATH);
        }
        /**
         * Copies into an array one longer, so extending [A] with B gives a new [A, B] and siblings
         * never share or overwrite one path array.
         */
        public RegParent extend(RegistryKey registryKey) {
            RegistryKey[] path = Arrays.copyOf(iPath, iPath.length + 1);
            path[iPath.length] = registryKey;
            return new RegParent(iRoot, path);
        }
        public RegRoot getRoot() {
            return iRoot;
        }
        public RegistryKey[] getPath() {
            return iPath;
        }
        @Override
        public String toString() {
            List<String> parentNames = new ArrayList<>();
            for (RegistryKey p : iPath) {
                parentNames.add(p.getName());
            }
            return "RegParent [" + new RegPath(iRoot, parentNames.toArray(new String[parentNames.size()])).toString() + "]";
        }
    }

    public static interface IRegistryVisitor {
        /**
         * Returning true makes RegistryKey.visit descend into the key's children; false skips that
         * subtree.
         */
        boolean visit(RegistryKey key, RegParent parent);
    }

    /**
     * Maps each root to its top-level keys; registryAt puts a one-element list per root it found.
     */
    public static class Registry {
        private final Map<RegRoot, List<RegistryKey>> iRoots;
        public Registry(Map<RegRoot, List<RegistryKey>> iRoots) {
            this.iRoots = iRoots;
        }
        /**
         * Roots are walked in enum order, and roots absent from the map are skipped.
         */
        public void visit(IRegistryVisitor visitor) {
            for (RegRoot root : RegRoot.values()) {
                List<RegistryKey> keys = iRoots.get(root);
                if (keys != null) {
                    RegParent regParent = new RegParent(root);
                    for (RegistryKey key : keys) {
                        key.visit(visitor, regParent);
                    }
                }
            }
        }
        private void visit(RegRoot root, String[] path, IRegistryVisitor visitor) {
            RegistryKey[] pathKeys = getPathKeys(root, path);
            if (pathKeys != null) {
                // The parent chain holds every found key except the last, which is where the walk
                // starts; nothing happens when the path is not found. pathKeys cannot be empty
                // here because getPathKeys returns null for an empty path.
                RegParent regParent = new RegParent(root, Arrays.copyOf(pathKeys, pathKeys.length - 1));
                pathKeys[pathKeys.length-1].visit(visitor, regParent);
            };
        }

        public void visit(RegPath path, IRegistryVisitor visitor) {
            visit(path.getRoot(), path.getPath(), visitor);
        }
        /**
         * The result is null when the root has no keys, when the path is empty, or when any name
         * fails to match a child. Names are compared without regard to case.
         */
        private RegistryKey[] getPathKeys(RegRoot root, String ...path) {
            List<RegistryKey> keys = iRoots.get(root);
            RegistryKey currentKey = null;
            List<RegistryKey> keyPath = new ArrayList<RegistryKey>();
            for (String name : path) {
                if (keys == null) {
                    return null;
                } else {
                    currentKey = null;
                    for (RegistryKey key : keys) {
                        if (key.isNamed(name)) {
                            keys = Arrays.asList(key.getChildren());
                            keyPath.add(key);
                            currentKey = key;
                            break;
                        }
                    }
                    if (currentKey == null) {
                        return null;
                    }
                }
            }
            return (currentKey != null
                    ? keyPath.toArray(new RegistryKey[keyPath.size()])
                    : null);
        }
        public RegistryKey[] getPathKeys(RegPath path) {
            return getPathKeys(path.getRoot(), path.getPath());
        }
        /**
         * Same case-insensitive walk as getPathKeys but keeps only the last key; an empty path
         * returns null because currentKey never gets set.
         */
        private RegistryKey getKeyAt(RegRoot root, String ...path) {
            List<RegistryKey> keys = iRoots.get(root);
            RegistryKey currentKey = null;
            for (String name : path) {
                if (keys == null) {
                    return null;
                } else {
                    currentKey = null;
                    for (RegistryKey key : keys) {
                        if (key.isNamed(name)) {
                            currentKey = key;
                            keys = Arrays.asList(key.getChildren());
                            break;
                        }
                    }
                    if (currentKey == null) {
                        return null;
                    }
                }
            }
            return currentKey;
        }
        public RegistryKey getKeyAt(RegPath path) {
            return getKeyAt(path.getRoot(), path.getPath());
        }
    }

    /**
     * A view of the first iPrefixLength names of a possibly shared array. equals and hashCode look
     * only at that prefix, so new ArrayKey(["A","B","C"], 2) equals asKey(["A","B"]), which lets
     * parentKey reuse the array without copying.
     */
    private static final class ArrayKey {
        final String[] iKey;
        final int iPrefixLength;

        ArrayKey(String[] key, int prefixLength) {
            // getLeaf reads index prefixLength-1, which needs at least one name.
            assert Utils.invariant(prefixLength > 0); // key != new String[] {}
            assert Utils.invariant(key != null && key.length >= prefixLength);
            this.iKey = key;
            this.iPrefixLength = prefixLength;
        }

        public String get(int i) {
            if (i >= 0 && i < iPrefixLength) {
                return iKey[i];
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        public int size() {
            return iPrefixLength;
        }
        public String getLeaf() { return iKey[iPrefixLength-1]; }

        public static ArrayKey asKey(String[] key) {
            return new ArrayKey(key, key.length);
        }

        public ArrayKey parentKey() {
            // A one-element key has no parent key, so null is returned. buildRegistryKey uses
            // null as the bucket for keys directly under the root.
            if (iPrefixLength > 1) {
                return new ArrayKey(this.iKey, this.iPrefixLength-1);
            } else {
                return null;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixing in the length before the element hashes separates prefixes of different
            // lengths early.
            result += iPrefixLength;
            for (int i = 0; i < iPrefixLength; i++) {
                result = prime * result + iKey[i].hashCode();
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ArrayKey other = (ArrayKey) obj;
            if (iPrefixLength != other.iPrefixLength)
                return false;
            for (int i = 0; i < iPrefixLength; i++) {
                String s1 = this.iKey[i];
                String s2 = other.iKey[i];
                // The identity check covers two nulls; otherwise a null s1 is unequal, and equals
                // returns false for a null s2.
                if (s1 != s2) {
                    if (s1 == null)
                        return false;
                    if (!s1.equals(s2))
                        return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "ArrayKey " + Arrays.toString(Arrays.copyOf(iKey, iPrefixLength));
        }
    }

    /**
     * Expects reg /s output: each key header line is followed by its indented value lines. A
     * header that is only the root name, with no trailing backslash, does not match any prefix and
     * is skipped.
     */
    public static Registry registryAt(RegPath path) {
        String[] regOutput = regQueryAll(path);
        Map<RegRoot, Map<ArrayKey, List<RegistryValue>>> regRootValuesMap = new EnumMap<>(RegRoot.class);
        for (int i = 0; i < regOutput.length; i++) {
            String line = regOutput[i];
            // Only the first matching root is used; the break after the value loop stops the
            // search.
            for (RegRoot r : RegRoot.values()) {
                int matchLength = r.matchesRegOutput(line);
                if (matchLength > 0) {
                    Map<ArrayKey, List<RegistryValue>> valuesMap = regRootValuesMap.get(r);
                    if (valuesMap == null) {
                        valuesMap = new HashMap<>();
                        regRootValuesMap.put(r, valuesMap);
                    }
                    // split takes a regular expression, hence Pattern.quote. Limit -1 keeps
                    // trailing empty names, so "A\" yields ["A", ""] and keys with empty names
                    // survive.
                    String[] replyPath = line.substring(matchLength).split(Pattern.quote("\\"), -1);
                    ArrayKey pathKey = ArrayKey.asKey(replyPath);
                    List<RegistryValue> pathKeyValues = valuesMap.get(pathKey);
                    if (pathKeyValues == null) {
                        pathKeyValues = new ArrayList<>();
                        valuesMap.put(pathKey, pathKeyValues);
                    }
                    // Value lines are consumed by advancing i. The first line that does not match
                    // the value pattern ends the run and goes back to the outer loop, where it is
                    // tried as a header.
                    while (i+1 < regOutput.length) {
                        String nextLine = regOutput[i+1];
                        Matcher m = REG_VALUE_LINE_REGEXP.matcher(nextLine);
                        if (!m.matches()) {
                            break;
                        }
                        i++;

                        String name = m.group(1);
                        String type = m.group(2);
                        String value = m.group(3);

                        assert Utils.invariant(name != null && type != null && value != null);

                        // A known key line with an unknown type, such as REG_DWORD, is consumed
                        // but stores nothing.
                        RegDataType dataType = RegDataType.regValue(type);
                        if (dataType != null) {
                            RegData regData = new RegData(dataType, value);
                            RegistryValue regValue = new RegistryValue(name, regData);
                            pathKeyValues.add(regValue);
                        } else {
                            assert Utils.noop();
                        }
                    }
                    break;
                }
            }
        }

        // Each root's buckets become a single tree, stored as a one-element list.
        Map<RegRoot, List<RegistryKey>> registryMap = new EnumMap<>(RegRoot.class);
        for (Entry<RegRoot, Map<ArrayKey, List<RegistryValue>>> rootEntry : regRootValuesMap.entrySet()) {
            registryMap.put(rootEntry.getKey(),
                            Arrays.asList(buildRegistryKey(rootEntry.getValue())));
        }

        return new Registry(registryMap);
    }

    /**
     * Buckets are sorted longest path first, so every deeper key is built before its parent.
     * childrenMap collects built keys under their parent's ArrayKey; building a key removes its
     * own bucket as its children. For headers Software\A and Software\A\4, "4" goes into bucket
     * [Software,A], then A takes it and lands in bucket [Software]. Sibling order follows HashMap
     * iteration, not the reg output order.
     */
    private static RegistryKey buildRegistryKey(Map<ArrayKey, List<RegistryValue>> valuesMap) {

        // The intention is for parents to be created when the child adds the value/children to the parents.
        List<Entry<ArrayKey, List<RegistryValue>>> entries = new ArrayList<>(valuesMap.entrySet());
        Collections.sort(entries, new Comparator<Entry<ArrayKey, List<RegistryValue>>>() {
            @Override
            public int compare(Entry<ArrayKey, List<RegistryValue>> e1, Entry<ArrayKey, List<RegistryValue>> e2) {
                ArrayKey k1 = e1.getKey();
                ArrayKey k2 = e2.getKey();

                if (k1.iPrefixLength > k2.iPrefixLength) {
                    return -1;
                } else if (k1.iPrefixLength < k2.iPrefixLength) {
                    return 1;
                }
                return 0;
            }
        });

        Map<ArrayKey, List<RegistryKey>> childrenMap = new HashMap<>();

        // process the longest keys first!
        for (Entry<ArrayKey, List<RegistryValue>> e : entries) {
            ArrayKey k = e.getKey();
            ArrayKey parentKey = k.parentKey();

            // A one-name key has a null parentKey, so top-level keys collect under the null bucket
            // of the HashMap.
            List<RegistryKey> parentChildren = childrenMap.get(parentKey);
            if (parentChildren == null) {
                parentChildren = new ArrayList<>();
                childrenMap.put(parentKey, parentChildren);
                assert Utils.invariant(parentChildren == childrenMap.get(parentKey));
            }

            List<RegistryValue> values = e.getValue();
            List<RegistryKey> children = childrenMap.remove(k);
            RegistryKey registryKey = new RegistryKey(k,
                                                      values.toArray(new RegistryValue[values.size()]),
                                                      (children == null
                                                       ? null
                                                       : children.toArray(new RegistryKey[children.size()])));

            parentChildren.add(registryKey);
        }

        // A single leftover bucket is the parent of the shallowest headers, which had no header
        // line of their own. Two or more buckets left, or none, fall through to null.
        if (childrenMap.size() == 1) {
            // only one "key" left, return it wrapped in its ancestor keys
            for (Entry<ArrayKey, List<RegistryKey>> e : childrenMap.entrySet()) {
                ArrayKey k = e.getKey();
                List<RegistryKey> v = e.getValue();
                // The null bucket means top-level keys were built directly; only a single one is
                // accepted as the root.
                if (k == null) {
                    return (v.size() == 1 ? v.get(0) : null);
                }
                List<RegistryValue> values = valuesMap.get(k);

                // visit key back to front!
                RegistryKey key = new RegistryKey(k,
                                      (values == null
                                       ? null
                                       : values.toArray(new RegistryValue[values.size()])),
                                      v.toArray(new RegistryKey[v.size()]));
                RegistryKey rootKey = key;
                for (int i = k.iPrefixLength-1; i > 0; i--) {
                    // Each wrapper reuses the shared name array with a shorter prefix and gets no
                    // values. For leftover bucket [A,B] holding C, this yields A, then B, then C.
                    rootKey = new RegistryKey(new ArrayKey(k.iKey, i), null, new RegistryKey[] { rootKey });
                }

                return rootKey;
            }
            assert Utils.noop();
        }
        // something terrible has happened, there should only ever be one outstanding value
        assert Utils.unexpected();
        return null;
    }

    /**
     * A value line is four spaces, a name of letters, digits, braces, underscores or hyphens, four
     * spaces, an uppercase type, four spaces, then the rest as the value. A name with any other
     * character does not match and ends the value run.
     */
    private static final Pattern REG_VALUE_LINE_REGEXP = Pattern.compile("^    ([{}a-zA-Z0-9_-]+)    ([A-Z_]+)    (.*)$");
    public static String[] regQuery(String keyName, String valueName) {
        ArrayList<String> options = new ArrayList<String>();
        // An empty value name selects /ve, which queries the key's default value; any other name
        // is passed after /v.
        if ("".equals(valueName)) {
            options.add("/ve");
        } else {
            options.add("/v");
            options.add(valueName);
        }
        return regQuery(keyName, options.toArray(new String[options.size()]));
    }

    public static String[] regQueryAll(RegPath path) {
        // /s makes reg list the key and every subkey beneath it, each as a header followed by its
        // values.
        return regQuery(path.toString(), new String[] { "/s" });
    }

    private static String[] regQuery(String keyName, String[] options) {
        // Synchronized because lines are added from inside the output listener rather than
        // directly in this method.
        final List<String> result = Collections.synchronizedList(new ArrayList<String>());
        ArrayList<String> command = new ArrayList<String>();
        command.add("reg");
        command.add("QUERY");
        command.add(keyName);
        Collections.addAll(command, options);

        try {
            // exec with an argument array passes each element as its own argument, so a key name
            // containing spaces needs no quoting.
            Process process = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
            IProcessOutputListener stdoutListener = new ProcessOutputListener() {
                @Override
                public void handleLine(String line) {
                    // Empty lines are dropped here, so registryAt never sees the blank separators
                    // between keys.
                    if (line != null && !"".equals(line)) {
                        result.add(line);
                    }
                }
            };
            IProcessOutputListener stderrListener = null;
            stderrListener = new ProcessOutputListener() {
                @Override
                public void handleLine(String line) {
                    if (line != null) {
                        assert Utils.noop();
                    }
                }
            };
            int exitCode;
            try {
                // The exit code is not checked, so a failing query returns whatever lines it
                // printed, often none.
                exitCode = ProcessUtil.grabOutput(process, stdoutListener, stderrListener, 10000L);
                assert Utils.noop();
            } finally {
                // Destroying in finally also stops a reg process that exceeded the timeout or
                // whose reading failed.
                process.destroy();
            }
            assert Utils.ignore(exitCode);
        } catch (TimeoutException ignore) {
            assert Utils.tellme();
        } catch (IOException ignore) {
            assert Utils.tellme();
        } catch (InterruptedException ignore) {
            assert Utils.tellme();
        }

        return result.toArray(new String[result.size()]);
    }

    private Win32Utils() { /* prohibit instances */ }
}
