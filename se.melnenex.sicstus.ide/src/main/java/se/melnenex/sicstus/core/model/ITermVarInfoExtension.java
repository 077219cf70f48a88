package se.melnenex.sicstus.core.model;

/**
 * Combines ITermVarInfo and IContextTermVarInfo.
 *
 */
public interface ITermVarInfoExtension extends ITermVarInfo, IContextTermVarInfo {
  
}
