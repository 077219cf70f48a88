/*
 * Reads per-file settings from a memento and answers string or boolean property lookups by object
 * name. Each fileProperties element may give an exact name, a namepattern glob, or both. Its
 * key/value pairs are stored under the name in nameProperties, and under the regular expression
 * made from the glob in patternProperties. preload and prepreload values are first turned into
 * workspace paths, relative to the folder holding the spider data file. Lookups try the exact name
 * first and then, if allowed, the patterns; both maps stay null until a first property is stored.
 */
package se.melnenex.sicstus.core;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IMemento;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class SpiderData {
    final IFile spiderDataFile_;
    /**
     * Repeated fileProperties elements with the same name merge into one inner map, and a later
     * value wins for the same key.
     */
    Map<String, Map<String, String>> nameProperties; // Name -> property -> value
    /**
     * Keyed by the regular expression built by globToRegExp, not by the glob text itself.
     */
    Map<String, Map<String, String>> patternProperties; // Regexp -> property -> value
    static final String TAG_VALUE = "value";
    static final String TAG_KEY = "key";
    static final String TAG_PROPERTY = "property";
    static final String TAG_NAME_PATTERN = "namepattern";
    static final String TAG_NAME = "name";
    static final String TAG_FILEPROPERTIES = "fileProperties";
    private static final String VERBATIM_STAR;
    private static final String VERBATIM_PERCENT;
    private static final boolean MUST_EXISTS = true;
    private static final boolean FORCE = true;

    static {
        // Quoted forms of "*" and "%", so that String.split treats them as literal characters
        // rather than as regex operators.
        VERBATIM_STAR =  Pattern.quote("*");
        VERBATIM_PERCENT = Pattern.quote("%");
    }

    public SpiderData(IMemento memento, IFile spiderDataFile){
        assert memento != null;
        assert spiderDataFile != null;
        spiderDataFile_ = spiderDataFile;
        initFrom(memento, spiderDataFile);
    }

    private void initFrom(IMemento memento, IFile spiderDataFile) {
        for (IMemento child : memento.getChildren(TAG_FILEPROPERTIES)) {
            {
                String nameValue = child.getString(TAG_NAME);
                if (nameValue != null) {
                    Map<String, String> map = null;
                    for (IMemento property : child.getChildren(TAG_PROPERTY)) {
                        String prop = property.getString(TAG_KEY);
                        String value = property.getString(TAG_VALUE);
                        if (prop != null && value != null) {
                            // Only these two keys hold paths; a value that cannot be resolved
                            // becomes null and that property is skipped.
                            if ("preload".equals(prop) || "prepreload".equals(prop)) {
                                // Resolve value.
                                value = resolvePath(value, spiderDataFile);
                            }
                            if (value != null) {
                                // The inner map is fetched or created only on the first usable
                                // property, so an element without one adds no entry.
                                if (map == null) {
                                    if (nameProperties == null) {
                                        nameProperties = new HashMap<String, Map<String, String>>();
                                    }
                                    map = nameProperties.get(nameValue);
                                    if (map == null) {
                                        map = new HashMap<String, String>();
                                        nameProperties.put(nameValue, map);
                                    }
                                }
                                assert map != null && nameProperties != null && nameProperties.get(nameValue) == map;
                                map.put(prop, value);
                            } else {
                                Utils.unexpected();
                            }
                        } else {
                            Utils.unexpected();
                        }
                    }
                }
            }
            {
                String namePatternValue_ = child.getString(TAG_NAME_PATTERN);
                if (namePatternValue_ != null) {
                    // The glob is converted before storing so lookups can match it directly; for
                    // example "foo*.pl" is stored as \Qfoo\E.*\Q.pl\E.
                    String regexp = globToRegExp(namePatternValue_);
                    Map<String, String> map = null;
                    for (IMemento property : child.getChildren(TAG_PROPERTY)) {
                        String prop = property.getString(TAG_KEY);
                        String value = property.getString(TAG_VALUE);
                        if (prop != null && value != null) {
                            if ("preload".equals(prop) || "prepreload".equals(prop)) {
                                // Resolve value.
                                value = resolvePath(value, spiderDataFile);
                            }
                            if (value != null) {
                                if (map == null) {
                                    if (patternProperties == null) {
                                        patternProperties = new HashMap<String, Map<String, String>>();
                                    }
                                    map = patternProperties.get(regexp);
                                    if (map == null) {
                                        map = new HashMap<String, String>();
                                        patternProperties.put(regexp, map);
                                    }
                                }
                                assert map != null && patternProperties != null && patternProperties.get(regexp) == map;
                                map.put(prop, value);
                            } else {
                                Utils.unexpected();
                            }
                        } else {
                            Utils.unexpected();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the workspace full path of the file that the value names. It returns null when the
     * value is not a valid path, when it does not resolve to a load unit with a workspace file, or
     * when creation throws. Relative values are resolved against the folder that contains the
     * spider data file; if that file has no local location, the parent URI passed on is null.
     */
    private String resolvePath(String value, IResource spiderDataFile) {
        if (! Path.ROOT.isValidPath(value)) {
            Utils.unexpected();
            return null;
        }
        IPath path = null;
        try {
            URI parentURI = null;
            IPath localFileSystemPath = spiderDataFile.getLocation();
            if (localFileSystemPath != null) {
                // removeLastSegments(1) drops the file name, leaving its containing folder as the
                // base.
                parentURI = URIUtil.toURI(localFileSystemPath.removeLastSegments(1));
            } else {
                Utils.unexpected();
            }
            IPrologElement element = PrologCore.create(new Path(value), null, parentURI, false, true);
            if (element instanceof IPrologLoadUnitHandle) {
                IPrologLoadUnitHandle unit = (IPrologLoadUnitHandle) element;
                IFile file = unit.getFile();
                if (file != null) {
                    path = file.getFullPath();
                } else {
                    Utils.unexpected();
                }
            } else {
                Utils.unexpected();
            }
        } catch (CoreException e) {
            Utils.unexpected();
            PluginLog.logError(e);
            return null;
        }
        if (path != null) {
            return path.toString();
        } else {
            Utils.unexpected();
            return null;
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, and any other stored value
     * gives false. An unset property gives null, so callers can tell unset from false.
     */
    public Boolean getBooleanProperty(String dataKey, String objectName, boolean allowPatterns) {
        String s;
        Boolean b;

        s = getStringProperty(dataKey, objectName, allowPatterns);
        if (s != null) {
            b = Boolean.valueOf(s);
        } else {
            b = null;
        }

        return b;
    }

    /**
     * A value set for the exact name always wins, even when allowPatterns is true. With patterns,
     * the first matching entry found is returned; because patternProperties is a HashMap, the
     * order is not fixed, and so neither is the winner among several matching patterns.
     */
    public String getStringProperty(String dataKey, String objectName, boolean allowPatterns) {
        assert dataKey != null;
        assert objectName != null;

        synchronized (this) {
            if (nameProperties != null) {
                Map<String, String> map = nameProperties.get(objectName);
                if (map != null) {
                    String value = map.get(dataKey);
                    if (value != null) {
                        // If objectName set property, use it.
                        return value;
                    }
                }
            }
            if (! allowPatterns) {
                return null;
            }
            if (patternProperties != null) {
                // We need to iterate.
                for (Map.Entry<String, Map<String, String>> e : patternProperties.entrySet()) {
                    Map<String, String> map = e.getValue();
                    String value = map.get(dataKey);
                    if (value != null) {
                        // The key lookup comes first, so the regular expression only runs for
                        // patterns that define this key.
                        if (matches(e.getKey(), objectName)) {
                            return value;
                        }
                    }
                }
            }

            return null;
        }
    }

    private boolean matches(String regexp, String objectName) {
        if (regexp == null) {
            return false;
        }
        // String.matches needs the whole name to match, so glob "a*" (regex \Qa\E.*) matches "abc"
        // but not "ba".
        return objectName.matches(regexp);
    }

    /**
     * Convert a string pattern where "%" and "*" have special meaning to a corresponding Java regular expression.
     */
    private String globToRegExp(String glob) {
        StringBuilder sb = new StringBuilder();
        String starPrefix = "";
        // "*" becomes ".*" (any run of characters), "%" becomes "." (exactly one character), and
        // everything else is quoted literally. The -1 split limit keeps trailing empty pieces, so
        // a trailing "*" still emits ".*". Example: "a%b*" becomes \Qa\E.\Qb\E.*.
        for (String starSegment : glob.split(VERBATIM_STAR, -1)) {
            sb.append(starPrefix);
            String percentPrefix = "";
            for (String percentSegment: starSegment.split(VERBATIM_PERCENT, -1)) {
                sb.append(percentPrefix);
                // Empty pieces, such as those at the ends or between adjacent wildcards, add
                // nothing.
                if (percentSegment.length() > 0) {
                    sb.append(Pattern.quote(percentSegment));
                }
                percentPrefix = ".";
            }
            starPrefix = ".*";
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Each map is shown with at most its first 10 entries.
        int maxLen = 10;
        StringBuilder builder = new StringBuilder();
        builder.append("SpiderData [");
        if (spiderDataFile_ != null) {
            builder.append("spiderDataFile_=");
            builder.append(spiderDataFile_);
            builder.append(", ");
        }
        if (nameProperties != null) {
            builder.append("nameProperties=");
            builder.append(toString(nameProperties.entrySet(), maxLen));
            builder.append(", ");
        }
        if (patternProperties != null) {
            builder.append("patternProperties=");
            builder.append(toString(patternProperties.entrySet(), maxLen));
        }
        builder.append("]");
        return builder.toString();
    }

    private String toString(Collection<?> collection, int maxLen) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int i = 0;
        for (Iterator<?> iterator = collection.iterator(); iterator.hasNext() && i < maxLen; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(iterator.next());
        }
        builder.append("]");
        return builder.toString();
    }
}
