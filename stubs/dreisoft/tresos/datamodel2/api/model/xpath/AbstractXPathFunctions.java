/*
 * Stand-in for the configuration tool's model API, which the tool hands in at run time and which
 * can't be had here: the base of the classes whose static functions the templates call.
 */
package dreisoft.tresos.datamodel2.api.model.xpath;

import dreisoft.tresos.datamodel2.api.model.DCtxt;

import org.w3c.dom.Node;

public abstract class AbstractXPathFunctions {
	
	/**
	 * Turns the node that the tool hands in, a DOM node of the loaded model, into a DCtxt.
	 */
	public static DCtxt toDCtxt(Object obj) {
		return new DCtxt((Node)obj);
	}
}
