/*
 * Error whose isError answers true; both constructors forward a name, a message and an optional
 * description to AbstractError.
 */
package se.melnenex.sicstus.core;

public class Error extends AbstractError {

  Error(final String name, final String description, final String message) {
    super(name, description, message);
  }
  
    
  Error (final String name ,final String message) {
    super(name, message);
  }
  
  @Override
  public boolean isError() {
    return true;
  }  

}
