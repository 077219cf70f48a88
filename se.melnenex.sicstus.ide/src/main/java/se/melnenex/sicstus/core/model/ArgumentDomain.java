/*
 * Enumerates output argument kinds as the four combinations of two independent flags, exported and
 * declared, with one constant per combination; every constant reports itself as an output.
 */
package se.melnenex.sicstus.core.model;

public enum ArgumentDomain {

  OUTPUT {
  
    @Override
    public boolean isExportedOutput() {
      return false;
    }
  
    @Override
    public boolean isDeclaredOutput() {
      return false;
    }
  },
  OUTPUT_EXPORTED {
    
    @Override
    public boolean isExportedOutput() {
      return true;
    }
    
    @Override
    public boolean isDeclaredOutput() {
      return false;
    }
  },
  OUTPUT_DECLARED {
  
    @Override
    public boolean isExportedOutput() {
      return false;
    }
    
    @Override
    public boolean isDeclaredOutput() {
      return true;
    }
  },
  OUTPUT_DECLARED_EXPORTED {
    
    @Override
    public boolean isExportedOutput() {
      return true;
    }
    
    @Override
    public boolean isDeclaredOutput() {
      return true;
    }
  };

  /**
   * Not overridden by any constant, so it is true for all four.
   */
  public boolean isOutput()
  {
    return true;
  }

  public abstract boolean isExportedOutput();

  public abstract boolean isDeclaredOutput();
}
