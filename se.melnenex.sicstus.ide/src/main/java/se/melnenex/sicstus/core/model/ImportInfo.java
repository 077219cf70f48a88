/*
 * Records one import: the load unit handle, the module info and model, the set of imported
 * references, and optional parallel arrays of indicator references and terms. It also holds an
 * import context and a map from reference to predicate info. All fields are final and set only by
 * the constructor. The getters return the stored objects themselves, so shared sets, maps and
 * arrays are not copied.
 */
package se.melnenex.sicstus.core.model;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

class ImportInfo {
  private final IPrologLoadUnitHandle iUnit;
  private final IModuleInfo moduleInfo;
  private final PrologLoadUnitModel iModel;
  private final Set<IQualifiedFunctorReference> imports; 
  private final PredicateReference[] indicatorRefs;
  private final Term[] indicatorTerms;
  private final IName iImportContext;
  private final Map<IQualifiedFunctorReference, PredicateInfo> iImportInfos;
  
  public ImportInfo(IPrologLoadUnitHandle unit, IModuleInfo moduleInfo, PrologLoadUnitModel model, 
      Set<IQualifiedFunctorReference> imports, 
      PredicateReference[] indicatorRefs, Term[] indicatorTerms, 
      IName importContext, Map<IQualifiedFunctorReference, PredicateInfo> importInfos) {
    // indicatorRefs and indicatorTerms are parallel arrays: either both are null, or both are
    // present with equal length, so index k of one matches index k of the other.
    assert Utils.invariant
      (indicatorRefs==null && indicatorTerms==null ||
       indicatorRefs!=null && indicatorTerms!=null && indicatorRefs.length==indicatorTerms.length);
    iUnit = unit;
    this.moduleInfo = moduleInfo;
    assert Utils.invariant(imports!=null);
    this.imports = imports;
    this.indicatorRefs = indicatorRefs;
    this.indicatorTerms = indicatorTerms;
    this.iModel = model;
    // The import context and the info map must not be null; requireNonNull throws
    // NullPointerException here at construction rather than at a later use.
    iImportContext = Objects.requireNonNull(importContext);
    iImportInfos = Objects.requireNonNull(importInfos);
  }
  public IPrologLoadUnitHandle getUnit() {
    return iUnit;
  }
  public IModuleInfo getModuleInfo() {
    return moduleInfo;
  }
  public Set<IQualifiedFunctorReference> getImports() {
    return imports;
  }
  public PredicateReference[] getIndicatorRefs() {
    return indicatorRefs;
  }
  public Term[] getIndicatorTerms() {
    return indicatorTerms;
  }
  public PrologLoadUnitModel getModel() {
    return iModel;
  }
  public IName getImportContext() {
    return iImportContext;
  }
  public Map<IQualifiedFunctorReference, PredicateInfo> getImportInfos() {
    return iImportInfos;
  }
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes every field by content, which stays consistent with equals. The fields that equals
    // compares by reference are the same object in equal instances, so they hash alike.
    result = prime * result + ((iImportContext == null) ? 0 : iImportContext.hashCode());
    result = prime * result + ((iImportInfos == null) ? 0 : iImportInfos.hashCode());
    result = prime * result + ((iModel == null) ? 0 : iModel.hashCode());
    result = prime * result + ((iUnit == null) ? 0 : iUnit.hashCode());
    result = prime * result + ((imports == null) ? 0 : imports.hashCode());
    result = prime * result + Arrays.hashCode(indicatorRefs);
    result = prime * result + Arrays.hashCode(indicatorTerms);
    result = prime * result + ((moduleInfo == null) ? 0 : moduleInfo.hashCode());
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
    ImportInfo other = (ImportInfo) obj;
    // The import context, info map and model are compared by reference, so two instances holding
    // equal but distinct maps are unequal. The unit, import set and module info use equals, and
    // the arrays compare element by element.
    if (iImportContext != other.iImportContext)
      return false;
    if (iImportInfos != other.iImportInfos)
      return false;
    if (iModel != other.iModel)
      return false;
    if (iUnit == null) {
      if (other.iUnit != null)
        return false;
    } else if (!iUnit.equals(other.iUnit))
      return false;
    if (imports == null) {
      if (other.imports != null)
        return false;
    } else if (!imports.equals(other.imports))
      return false;
    if (!Arrays.equals(indicatorRefs, other.indicatorRefs))
      return false;
    if (!Arrays.equals(indicatorTerms, other.indicatorTerms))
      return false;
    if (moduleInfo == null) {
      if (other.moduleInfo != null)
        return false;
    } else if (!moduleInfo.equals(other.moduleInfo))
      return false;
    return true;
  }
  @Override
  public String toString() {
    // A null indicatorRefs prints as "all", for example "ImportInfo [m: indicatorRefs=all]" when
    // the module name prints as m.
    return "ImportInfo ["+(moduleInfo!=null?moduleInfo.getName():null)+": indicatorRefs="
        + (indicatorRefs == null ? "all" : Arrays.toString(indicatorRefs)) + "]";
  }
}
