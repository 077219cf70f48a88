/*
 * Models a file-loading directive, built from one PathInfo per loaded path. The constructor
 * derives two views from those paths: an import info array aligned with them and a list of
 * distinct imported modules. Callees are found through the generic element callee search.
 */
package se.melnenex.sicstus.core.model;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public abstract class AbstractPrologModelLoadFilesDirective extends PrologModelDirective implements IPrologModelPredicateIndicatorDirective {

	private static final IModuleInfo[] EMPTY_MODULE_INFOS = new IModuleInfo[0];
	private final IModuleInfo[] iImportedModules;
	private final Term importsTerm;
	private final ImportInfo[] iImportInfos;
	private final PathInfo[] iPathInfos;

	/**
	 * @param importsTerm is null iff there is no active :- LOAD_DIRECTIVE(Imports) directive.
	 * @param pathInfos must be non-null, but may be empty.
	 */
	public AbstractPrologModelLoadFilesDirective(IName moduleContext,
			Term rawTerm, Term importsTerm, PathInfo[] pathInfos, PrologLoadUnitModel model) {
		super(rawTerm, moduleContext, model);
		this.importsTerm = importsTerm;
		// A null path array fails here with NullPointerException before any derived field is set.
		this.iPathInfos = Objects.requireNonNull(pathInfos);
		// The LinkedHashSet drops repeated module infos while keeping the first-seen order, so
		// paths importing modules A, B, A give [A, B].
		Collection<IModuleInfo> importedModuleInfos = new LinkedHashSet<>();
		ImportInfo[] importInfos = new ImportInfo[pathInfos.length];
		for(int i=0; i<pathInfos.length; ++i) {
			PathInfo info = pathInfos[i];
			// Each path must carry a symbolic path; a null one makes construction fail.
			Objects.requireNonNull(info.iSymbolicPath);
			ImportInfo importInfo = info.iImportInfo;
			// Entries stay aligned with pathInfos by index, including null ones for paths without
			// import info.
			importInfos[i] = importInfo;
			if (importInfo != null && importInfo.getModuleInfo() != null) {
				importedModuleInfos.add(importInfo.getModuleInfo());
			}
		}
		// The empty array serves only as the type hint; toArray allocates one of the right size.
		iImportedModules = importedModuleInfos.toArray(EMPTY_MODULE_INFOS);
		iImportInfos = importInfos;
	}

    public Term getImportsTerm() {
        return importsTerm;
    }

	public IModuleInfo[] getImportedModules() {
		return iImportedModules;
	}

	@Override
	public void getCallees(IProgressMonitor pm, Recorder recorder,
			EnumSet<PrologModelTextElement.CalleesOption> options) {
		getGenericElementCallees(this, recorder, pm, options);
	}
	
	public ImportInfo[] getImportInfos() {
		return iImportInfos;
	}

	public static class PathInfo {

		public final IPrologLoadUnitHandle iUnit;
		public final IName iModule;
		public final ImportInfo iImportInfo; // may be null
		public final Term iSymbolicPath;  // can be null
		
		/**
		 * Only the module is required; unit, import info and symbolic path may each be null.
		 */
		private PathInfo(IPrologLoadUnitHandle unit, IName module, ImportInfo importInfo, Term symbolicPath) {
			assert Utils.expect(module != null);
			this.iUnit = unit;
			this.iModule = Objects.requireNonNull(module);
			this.iImportInfo = importInfo;
			this.iSymbolicPath = symbolicPath;
		}

		public static PathInfo create(IPrologLoadUnitHandle unit,
				IName module, ImportInfo importInfo, Term symbolicPath) {
			return new PathInfo(unit, module, importInfo, symbolicPath);
		}
		
	}

	public PathInfo[] getPathInfos() {
		return iPathInfos;
	}
}
