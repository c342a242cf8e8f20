/*
 * The configuration tool's part, and no more: loads the model file named on the command line,
 * hands its document to the buffer functions as a code template would, and prints what they give.
 */
package eb.tresos.secoc.example;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.AbstractXPathFunctions;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import eb.tresos.secoc.xpath.XPathFunctions;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class PrintBuffers {
	
	public static void main(String[] args) throws Exception {
		// The model file path is the only argument and must be given as args[0]; it is parsed as
		// plain XML, and the resulting document is what the buffer functions receive as the model.
		Document model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
		CurrentContext ctx = new CurrentContext();
		
		// Each size call comes before the start-index getters of its buffer, because those getters
		// take no model and answer from the most recent size computation.
		System.out.println("PDU buffer size: " + XPathFunctions.getPduBufferSize(ctx, model));
		System.out.println("PDU buffer Rx start index: " + XPathFunctions.getRxPduStartBufferIndex());
		System.out.println("PDU buffer Tx start index: " + XPathFunctions.getTxPduStartBufferIndex());
		System.out.println("Intermediate buffer size: " + XPathFunctions.getIntBufferSize(ctx, model));
		System.out.println("Intermediate buffer Rx start index: " + XPathFunctions.getRxIntStartBufferIndex());
		System.out.println("Intermediate buffer Tx start index: " + XPathFunctions.getTxIntStartBufferIndex());
		
		// Selects every element two levels below the SecOC element that has a
		// SecOCSameBufferPduRef child, in document order; node:exists is true for a non-empty node
		// set.
		for(DCtxt pdu : AbstractXPathFunctions.toDCtxt(model).xpath.getAll(
				"/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/*/*[node:exists(./SecOCSameBufferPduRef)]")) {
			// The reference text is an absolute path, so the group's name is the last element name
			// of that path, and that name is the key the index getters take.
			String sameBuffer = pdu.get("./SecOCSameBufferPduRef").ref.getRef().getName();
			// Every PDU of a group prints the same two indices, so a group with two PDUs appears
			// twice.
			System.out.println("Shared buffer " + sameBuffer + " of " + pdu.getName()
				+ ": PDU buffer index " + XPathFunctions.getPduSameBufferIndex(sameBuffer)
				+ ", intermediate buffer index " + XPathFunctions.getIntSameBufferIndex(sameBuffer));
		}
	}
}
