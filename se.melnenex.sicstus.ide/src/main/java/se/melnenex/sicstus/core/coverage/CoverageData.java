/*
 * Holds one parsed coverage result: all items, the same items grouped by file name and then by a
 * long key, and the source they came from.
 */
package se.melnenex.sicstus.core.coverage;

import java.util.Collections;
import java.util.Map;

import se.melnenex.sicstus.scanner.IName;

public class CoverageData implements IData {

    private final Object dataSource;
    private final Map<IName, Map<Long, CoverageItem[]>> byFileMap;
    private final CoverageItem[] items;

    public CoverageData(Map<IName, Map<Long, CoverageItem[]>> byFileMap, CoverageItem[] items, Object dataSource)
    {
        assert (byFileMap != null && items != null);
        // The grouping is exposed only through an unmodifiable view, so callers cannot change it
        // through this object. The items array is kept and returned as given.
        this.byFileMap = Collections.unmodifiableMap(byFileMap);
        this.items = items;
        this.dataSource = dataSource;
    }

    @Override
    public Object getDataSource() {
        return this.dataSource;
    }

    public Map<IName, Map<Long, CoverageItem[]>> getByFileMap() {
        return byFileMap;
    }

    public CoverageItem[] getItems() {
        return items;
    }

}
