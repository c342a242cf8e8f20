/*
 * Stand-in for the configuration tool's model API, which the tool hands in at run time and which
 * can't be had here: the context of the template that calls a function. Nothing is read from it.
 */
package dreisoft.tresos.datamodel2.api.model.xpath;

public class CurrentContext {
}
