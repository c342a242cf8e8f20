/*
 * Stand-in for the configuration tool's model API, which the tool hands in at run time and which
 * can't be had here: thrown where the model can't answer a query.
 */
package dreisoft.tresos.lib2.api.log;

public class APIInvalidOperationException extends Exception {
	
	public APIInvalidOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
