package se.melnenex.sicstus.core.model;

/**
 * TODO not in use yet - consider implementing for a faster VarInfo
 * 
 * Information about a variable.
 */
public interface VarInfoData {

}
