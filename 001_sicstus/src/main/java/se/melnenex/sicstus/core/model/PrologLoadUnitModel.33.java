/*
 * Resolves a text offset in a Prolog load unit to the element the cursor is on, for hover and
 * navigation. getPrologElementReferenceAt asks a text element for everything it mentions, then
 * looks for a term in this unit whose region covers the offset. Module names are checked first,
 * then foreign symbols, then the smallest covering term among callees, references and others. A
 * conditional directive found this way is paired with the directive it leads to.
 * getVariableReferenceAt links a variable to a located occurrence of the same name, and
 * getModelTermAt returns the term at an offset unless that offset is in a comment.
 */
package se.melnenex.sicstus.core.model;
import com.github.krukow.clj_lang.IPersistentList;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.DirectiveReference;
import se.melnenex.sicstus.scanner.IDirectiveReference;
import se.melnenex.sicstus.scanner.IExternalSymbolReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.INamedTextLocated;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IVariableReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Model of a Prolog load unit file.
 *
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {
	/**
	 * Reference to a named variable.
	 */
	private static final class IVariableReferenceImplementation
		implements IVariableReference {
		/**
		 * The only state: the reference carries the variable's name and no text location.
		 */
		private final IName iTargetVariableName;

		public IVariableReferenceImplementation(IName variableName) {
			this.iTargetVariableName = variableName;
		}

		@Override
		public IName getName() {
			// Always the name given to the constructor.
			return iTargetVariableName;
		}
	}

	/**
	 * @return the element at offset, or null
	 */
	private IPrologElement getPrologElementReferenceAt(int offset, PrologModelTextElement pr_, SubMonitor pm_) {
		// The monitor gets 10 ticks, and 8 go to callee collection. Each later phase calls
		// setWorkRemaining(3) again, so only one of them spends its share.
		SubMonitor pm = SubMonitor.convert(pm_, 10);
		// foundTerm, foundRegion and foundElement are the result. At the end foundRegion must
		// contain the offset, or null is returned.
		Term foundTerm = null;
		IRegion foundRegion = null;
		IPrologElement foundElement = null;
		// getCallees fills these five maps. Each key maps to a persistent list of (term, unit)
		// pairs, one per place where the key is mentioned.
		Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> callees =
			new HashMap<>();
		Map<IPrologElement, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> others =
			new HashMap<>();
		Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> references =
			new HashMap<>();
		Map<IName, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> modules =
			new HashMap<>();
		Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> foreignSymbols =
			new HashMap<>();
		// Everything is collected in this one pass, and the phases below only read the maps.
		pr_.getCallees(pm.newChild(8), callees, others, references, modules, foreignSymbols, EnumSet.of(PrologModelTextElement.CalleesOption.VISIT_CONTROL));
		// Give modules highest priority
		Term definingTerm = null;
		// Module phase: a module name under the cursor wins over any other reference.
		if (!modules.isEmpty()) {
			pm.setWorkRemaining(3);
			// One tick per module entry.
			SubMonitor pm2 = pm.newChild(1).setWorkRemaining(modules.size());
			Term foundModuleTerm = null;
			for (Map.Entry<IName, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> e : modules.entrySet()) {
				for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(e.getValue())) {
					IPrologLoadUnitHandle u = pair.getB();
					ITerm moduleTerm = pair.getA();
					assert Term.isAtom(moduleTerm);
					// Only occurrences in this unit's own text are compared, because the offset
					// belongs to this file.
					if (this.getUnit().equals(u)) {
						if (moduleTerm instanceof Term) {
							Term t = (Term)moduleTerm;
							// Half-open range: a term at offset 10 with length 3 covers offsets
							// 10, 11 and 12 but not 13.
							if (t.getOffset() <= offset &&
								offset < t.getOffset() + t.getLength()) {
								foundModuleTerm = t;
								break;
							}
						}
					}
				}
				// The inner break leaves only the pair loop, so the outer loop is stopped here as
				// well.
				if (foundModuleTerm != null)
					break;
				pm2.worked(1);
			}
			IName moduleName = Term.getAtomName(foundModuleTerm);
			if (moduleName != null) {
				// A non-null module name only arises here from a found module term, and the assert
				// records that.
				assert foundModuleTerm != null;
				foundTerm = foundModuleTerm; foundRegion = foundTerm.getNameRegion(); foundElement = findModuleByName(moduleName, true);
			}
			// A module term was hit but no module of that name exists. Null is returned at once
			// instead of trying the other maps.
			if (foundModuleTerm != null &&
				foundElement == null) {
				assert Utils.happens();
				return null; // short-circuit
			}
		}
		/*
		 * Foreign symbols: a symbol mentioned in a foreign/2,3 fact resolves to
		 * the foreign_resource/2 clause listing it, and a symbol mentioned in a
		 * foreign_resource/2 fact resolves to the predicate declared by the
		 * matching foreign/2,3 fact.
		 */
		if (!foreignSymbols.isEmpty()) {
			// Foreign-symbol phase. One of the three remaining ticks covers this scan.
			pm.setWorkRemaining(3);
			SubMonitor pm2 = pm.newChild(1).setWorkRemaining(foreignSymbols.size());
			Term foundSymbolTerm = null;
			IQualifiedFunctorReference foundSymbolRef = null;
		// The label lets a match in the inner loop end both loops.
		top_sym:
			for (Map.Entry<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> e : foreignSymbols.entrySet()) {
				for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(e.getValue())) {
					IPrologLoadUnitHandle u = pair.getB();
					ITerm symbolTerm = pair.getA();
					assert Term.isAtom(symbolTerm);
					if (this.getUnit().equals(u)) {
						if (symbolTerm instanceof Term) {
							Term t = (Term)symbolTerm;
							if (RegionUtils.covers(t.getRegion(), offset)) {
								foundSymbolTerm = t;
								foundSymbolRef = e.getKey();
								break top_sym;
							}
						}
					}
				}
				pm2.worked(1);
			}
			// foundSymbolRef is set only together with foundSymbolTerm, so a non-null ref means
			// the cursor is on a symbol atom.
			if (foundSymbolRef != null) {
				IName symbolModule = foundSymbolRef.getModule();
				assert foundSymbolTerm != null;
				foundTerm = foundSymbolTerm; foundRegion = foundTerm.getNameRegion(); // Handle like module terms
				// The kind of fact the text element is picks the direction. A foreign/2,3 fact
				// looks up the resource, and a foreign_resource/2 fact looks up the predicate.
				IQualifiedFunctorReference elementPredRef = (pr_ instanceof PrologModelClause) ? ((PrologModelClause)pr_).getPredRef() : null;
				if (elementPredRef != null &&
					Name.FOREIGN.equals(elementPredRef.getName()) &&
					(elementPredRef.getArity() == 2 || elementPredRef.getArity() == 3)) {
					IName symbol = foundSymbolRef.getName();
					assert Utils.invariant(symbol != null);
					// Where is symbol declared?
					PrologModelPredicate foreignResourcePred = getLocalPredicateResolve(Name.FOREIGN_RESOURCE, 2, foundSymbolRef.getModule());
					if (foreignResourcePred != null) {
						assert Utils.expect(foreignResourcePred.getClauses().length == 1);
						for (PrologModelClause c : foreignResourcePred.getClauses()) {
							IName headModule = c.getHeadModule();
							assert Utils.expect(this.getUnit().equals(c.getModel().getUnit()));
							// Modules are compared with == (identity), not equals. Clauses from
							// other units are skipped.
							if (headModule == symbolModule &&
								this.getUnit().equals(c.getModel().getUnit())) {
								Term head = c.getHead();
								// The second argument of the foreign_resource/2 head is read as a
								// list of symbol atoms. If asList returns null, the search is
								// skipped.
								if (Term.isCompound(head, 2)) {
									List<Term> symbols = Term.asList(head.getArg(1));
									if (symbols != null) {
										for (Term s : symbols) {
											if (Term.isAtom(s, symbol)) {
												// The matching atom becomes definingTerm, which is
												// later attached as the defining region.
												definingTerm = s;
												break;
											}
										}
									}
									// The clause is the result even when the symbol is missing
									// from its list; only definingTerm then stays null.
									foundElement = c;
									break;
								}
							}
						}
					}
				} else if (elementPredRef != null &&
						   Name.FOREIGN_RESOURCE.equals(elementPredRef.getName()) &&
						   elementPredRef.getArity() == 2) {
					IName symbol = foundSymbolRef.getName();
					assert Utils.invariant(symbol != null);
					// Where is symbol used?
					PrologModelPredicate foreignPredArity2 = getLocalPredicateResolve(Name.FOREIGN, 2, foundSymbolRef.getModule());
					PrologModelPredicate foreignPredArity3 = getLocalPredicateResolve(Name.FOREIGN, 3, foundSymbolRef.getModule());
					assert Utils.noop();
					List<PrologModelPredicate> foreignFactPreds = new ArrayList<>(2);
					if (foreignPredArity2 != null)
						foreignFactPreds.add(foreignPredArity2);
					if (foreignPredArity3 != null)
						foreignFactPreds.add(foreignPredArity3);
				top_foreign:
					for (PrologModelPredicate foreignFactPred : foreignFactPreds) {
						for (PrologModelClause c : foreignFactPred.getClauses()) {
							IName headModule = c.getHeadModule();
							// Only clauses in the symbol's module count, compared by identity as
							// above.
							if (headModule == symbolModule) {
								Term head = c.getHead();
								if (Term.isCompound(head) && head.getArity() >= 1) {
									// The first head argument names the foreign symbol, compared
									// by identity with the one under the cursor.
									IName headSymbol = Term.getAtomName(head.getArg(0));
									if (headSymbol == symbol) {
										Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> innerCallees =
											new HashMap<>();
										Map<IPrologElement, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> innerOthers = null;
										Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> innerReferences =  null;
										Map<IName, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> innerModules = null;
										Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> innerForeignSymbols =
											new HashMap<>();
										// Only callees and foreign symbols are collected for this
										// clause, with the other maps null and no options.
										c.getCallees(pm.newChild(1), innerCallees, innerOthers, innerReferences, innerModules, innerForeignSymbols, EnumSet.noneOf(PrologModelTextElement.CalleesOption.class));
										assert Utils.expect(innerCallees.size() == 2);
										for (Map.Entry<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> e : innerCallees.entrySet()) {
											IQualifiedFunctorReference ref = e.getKey();
											// The clause's own predicate, foreign/2 or foreign/3,
											// is skipped, so the remaining callee is the predicate
											// the fact declares.
											if (!c.getPredRef().equals(ref)) {
												for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(e.getValue())) {
													IPrologLoadUnitHandle u = pair.getB();
													assert Utils.expect(this.getUnit().equals(u));
													if (this.getUnit().equals(u)) {
														// The first such callee that resolves to a predicate
														// of this unit ends the whole search.
														PrologModelPredicate foreignPredicate = getLocalPredicateResolve(ref);
														if (foreignPredicate != null) {
															foundElement = foreignPredicate;
															assert Utils.noop();
															break top_foreign;
														}
													}
												}
											}
											assert Utils.noop();
										}
									}
								}
							}
						} // for clauses
					}
					if (!others.isEmpty()) {
						// Jumping to an external symbol depends on a boolean preference.
						boolean preferExternalSymbol = getPreferenceStore().getBoolean("P_PREFER_EXTERNAL_SYMBOL");
						if (preferExternalSymbol) {
					top_other:
							for (Map.Entry<IPrologElement, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> e : others.entrySet()) {
								IPrologElement key = e.getKey();
								if (key instanceof IExternalSymbolReference) {
									for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(e.getValue())) {
										IPrologLoadUnitHandle u = pair.getB();
										ITerm symbolTerm = pair.getA();
										assert Term.isAtom(symbolTerm);
										if (this.getUnit().equals(u)) {
											if (symbolTerm instanceof Term) {
												Term t = (Term)symbolTerm;
												if (RegionUtils.covers(t.getRegion(), offset)) {
													boolean doit = false;
													if (preferExternalSymbol) {
														String externalSymbolExeString = getPreferenceStore().getString("P_OPEN_EXTERNAL_SYMBOL_EXECUTABLE");
														// The configured executable must be a non-empty path
														// to a file that can be executed, or doit stays
														// false.
														if (externalSymbolExeString != null &&
															externalSymbolExeString.length() > 0 &&
															new File(externalSymbolExeString).canExecute()) {
															doit = true;
														}
													}
													if (doit) {
														foundTerm = t;
														foundElement = key;
													}
													// The search stops at the first covering external
													// symbol whether or not it was taken. If it was not
													// taken, foundElement keeps any earlier value.
													break top_other;
												}
											}
										}
									}
								}
							}
							assert Utils.noop();
						}
					}
				}
				// The cursor is on a foreign symbol that resolves to nothing, so null is returned
				// without trying the generic maps.
				if (foundSymbolTerm != null &&
					foundElement == null) {
					assert Utils.happens();
					return null; // short-circuit
				}
			}
		}
		// Generic phase, used only when no module or foreign symbol matched.
		if (foundTerm == null) {
			pm.setWorkRemaining(3);
			// The maps are scanned in the order callees, references, others, with one tick each.
			for (Map<? extends IPrologElement, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> map : Utils.iterable(callees, references, others)) {
				SubMonitor pm2 = pm.newChild(1).setWorkRemaining(map.size());
				for (Map.Entry<? extends IPrologElement, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> e : map.entrySet()) {
					IPrologElement ref = e.getKey();
					for (Pair<ITerm, IPrologLoadUnitHandle> pair : PersistentUtils.iterable(e.getValue())) {
						IPrologLoadUnitHandle u = pair.getB();
						ITerm term = pair.getA();
						if (this.getUnit().equals(u)) {
							if (term instanceof Term) {
								Term t = (Term)term;
								if (t.getOffset() <= offset &&
									offset < t.getOffset() + t.getLength()) {
									// Need a better criteria:
									//     System:0 => user:0
									//     foo:A => user:0
									//     A => user:0
									// but
									//     A => user:0
									//     foo:A => user:A
									if (foundTerm == null ||
										t.getLength() < foundTerm.getLength()) {
										foundTerm = t; foundElement = ref; foundRegion = null;
										// Callees and others use the name region, and references
										// use the whole region. The whole region is also used when
										// there is no name region.
										if (map == callees || map == others) // callees/others use module:name regions
											foundRegion = foundTerm.getNameRegion();
										if (foundRegion == null) {
											foundRegion = foundTerm.getRegion();
										}
									} else {
										assert Utils.noop();
									} // foundTerm == null
								} // offset
							}
						} // equals(u)
					}
					pm2.worked(1);
				}
			}
		}
		// A conditional directive is paired with its partner, so the cursor can move between if,
		// elif, else and endif.
		if (foundElement instanceof DirectiveReference &&
			((DirectiveReference)foundElement).isConditional()) {
			// Find the conditional directive at offset and the directive it
			// leads to: the next directive at the same level, or, for an
			// endif directive, its matching if directive.
			PrologModelDirective[] directives = getDirectives();
			// cdBodyLevel is the current if-nesting depth, and ifs is the stack of open IF
			// directives. foundBodyLevel is the depth of the directive under the cursor, or -1.
			int cdBodyLevel = 0;
			int foundBodyLevel = -1;
			PrologModelConditionalDirective foundCD = null;
			PrologModelConditionalDirective nextCD = null;
			List<PrologModelConditionalDirective> ifs = new ArrayList<PrologModelConditionalDirective>();
		OUTER:
			for (PrologModelDirective d : directives) {
				if (d instanceof PrologModelConditionalDirective) {
					PrologModelConditionalDirective cd = (PrologModelConditionalDirective)d;
					boolean cdIsCovered = RegionUtils.coveredBy(offset, cd.getRegion());
					switch (cd.getType()) {
					case IF:
						// The depth is raised before it is recorded, so an outermost IF has level
						// 1.
						cdBodyLevel++;
						if (cdIsCovered) {
							foundCD = cd; foundBodyLevel = cdBodyLevel;
						}
						ifs.add(cd);
						break;
					case ELIF:
						if (cdIsCovered) {
							foundCD = cd; foundBodyLevel = cdBodyLevel;
						}
						// A later ELIF at the found directive's depth is the partner. With the
						// cursor on "if", the next ELIF at level 1 becomes nextCD.
						if ((foundCD != cd) && (foundBodyLevel == cdBodyLevel)) {
							nextCD = cd;
							break OUTER;
						}
						break;
					case ELSE:
						if (cdIsCovered) {
							foundCD = cd; foundBodyLevel = cdBodyLevel;
						}
						// With the cursor on the IF of if/else/endif, IF records level 1, and ELSE
						// at level 1 is not foundCD, so it becomes nextCD.
						if ((foundBodyLevel == cdBodyLevel) && (foundCD != cd)) {
							nextCD = cd;
							break OUTER;
						}
						break;
					case ENDIF:
						if (cdIsCovered) {
							foundCD = cd; foundBodyLevel = cdBodyLevel;
						}
						if ((foundBodyLevel == cdBodyLevel) && (foundCD != cd)) {
							nextCD = cd;
							break OUTER;
						}
						// The open-IF stack must match the depth. An ENDIF pops its IF, and when
						// that ENDIF is under the cursor, the popped IF is its partner.
						if (cdBodyLevel > 0 && ifs.size() == cdBodyLevel) {
							PrologModelConditionalDirective matchingIf = ifs.remove(cdBodyLevel - 1);
							if (foundCD == cd) {
								// This is the case that we are on an ENDIF directive. Move focus to its matching IF.
								nextCD = matchingIf;
								break OUTER;
							} else {
								// An ENDIF that is not under the cursor closes a nesting level,
								// and the scan goes on.
								cdBodyLevel--;
							}
						} else {
							// An ENDIF with no matching open IF stops the scan with nextCD null,
							// so the normal result below is used.
							assert Utils.tellme();
							break OUTER;
						}
						break;
					}
				}
				assert Utils.noop();
			}
			if (foundCD != null && nextCD != null) {
				// Report the directive at offset together with its matching directive.
				IPrologElement realElement = foundCD;
				assert Utils.noop();
				PrologModelConditionalDirective matchingCD = nextCD;
				// The first argument of each directive term supplies the name region that is
				// reported.
				Term foundCDTerm = Term.getArg(foundCD.getTerm().getTerm(), 0);
				Term nextCDTerm = Term.getArg(nextCD.getTerm().getTerm(), 0);
				assert Utils.invariant(foundCDTerm != null && nextCDTerm != null);
				IDirectiveReference foundCDRef = null;
				switch (foundCD.getType()) {
				case IF:
					foundCDRef = DirectiveReference.IF_1_DIRECTIVE_REFERENCE;
					break;
				case ELSE:
					foundCDRef = DirectiveReference.ELSE_0_DIRECTIVE_REFERENCE;
					break;
				case ENDIF:
					foundCDRef = DirectiveReference.ENDIF_0_DIRECTIVE_REFERENCE;
					break;
				case ELIF:
					foundCDRef = DirectiveReference.ELIF_1_DIRECTIVE_REFERENCE;
					break;
				}
				assert Utils.invariant(foundCDRef != null);
				// The found directive's region is returned with its partner as the defining
				// region, bypassing the hover check below.
				return new PrologElementWithRegionAndDefiningRegion(foundCDTerm.getNameRegion(),
																	nextCDTerm.getNameRegion(),
																	foundCDRef);
			} // foundCD != null && nextCD != null
		}
		if (foundTerm != null) {
			IRegion hoverRegion = foundRegion;
			// A term can cover the offset while its name region does not (for example the module
			// part of module:name), and then null is returned.
			if (Utils.contains(hoverRegion, offset)) {
				IPrologElement element = new PrologElementWithRegion(foundElement, foundRegion);
				IRegion definingRegion;
				// definingTerm is set only by the foreign_resource/2 lookup.
				if (definingTerm != null &&
					(definingRegion = definingTerm.getRegion()) != null) {
					element = new PrologElementWithDefiningRegion(element, definingRegion);
				}
				return element;
			}
		}
		return null;
	}
	/**
	 * @param pm not used.
	 * @return the element at offset, or null
	 */
	private IPrologElement getVariableReferenceAt(int offset, final Term textTerm, Term targetTerm, final PrologLoadUnitModel elementModel, IProgressMonitor pm) {
		// Only a variable can be resolved here.
		if (!Term.isVariable(targetTerm))
			return null;
		IName targetVariableName = targetTerm.getName();
		// Anonymous variables have no occurrence to link to.
		if (Name.isAnonymousName(targetVariableName))
			return null;
		// The named variables of textTerm are tried in order, and the first located one with the
		// same name becomes the defining region, even if it is the target itself.
		for (IVariableTerm v : Term.namedVariables(textTerm)) {
			if (Term.isVariable(v, targetVariableName) &&
				v instanceof INamedTextLocated) {
				INamedTextLocated namedTextLocated = (INamedTextLocated)v;
				IRegion nameRegion = targetTerm.getNameRegion();
				// Without a name region there is no hover region, so the loop goes on.
				if (nameRegion != null) {
					return new PrologElementWithRegionAndDefiningRegion(nameRegion, namedTextLocated.getNameRegion(), new IVariableReferenceImplementation(targetVariableName));
				}
			}
		}
		return null;
	}

	/**
	 * @param offset the file text offset to search for an element
	 * @return null or the model term at given offset
	 */
	public PrologModelTerm getModelTermAt(int offset) throws CoreException {
		// An offset inside a comment never yields a term.
		if (this.getCommentInternal(offset) != null)
			return null;
		PrologModelElement element = this.getElement(offset, PrologModelTerm.KIND);
		// Any element that is not a PrologModelTerm gives null.
		if (element instanceof PrologModelTerm)
			return (PrologModelTerm)element;
		else
			return null;
	}

	private IPrologLoadUnitHandle resolvePath(ITerm symbolicPath, boolean mustExist) {
		// The path is tried with the candidates in the listed order, null first, then "pro" and
		// "pl".
		return resolvePath(symbolicPath, new String[] {null, "pro", "pl"}, mustExist);
	}

}
