/*
 * Checks the buffer sizes and offsets that XPathFunctions computes from the example model, and how
 * single configuration values change them. Each test reparses example/secoc.xml through example(),
 * which stores the document in a field that nodes, set and remove then query and edit in place.
 * Offsets are read only after a size call on the current model, because the index getters take no
 * model and answer from the last computation. Expected values are written as sums, with one term
 * per size contribution.
 */
package eb.tresos.secoc.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the functions on example/secoc.xml, or on the example with only the named PDUs kept and a
 * few values set.
 */
class XPathFunctionsTest {
	
	/**
	 * Replaced by each example() call, so every helper works on the most recently parsed copy.
	 */
	private Document model;
	
	private Document example(String... keptPdus) throws Exception {
		model = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("example/secoc.xml"));
		// With no names, all PDUs stay; a name that matches no element, such as "none", removes
		// them all.
		if(keptPdus.length > 0) {
			List<String> kept = Arrays.asList(keptPdus);
			NodeList pdus = nodes("//SecOCRxPduProcessing/* | //SecOCTxPduProcessing/*");
			for(int i = 0; i < pdus.getLength(); i++) {
				// PDUs are matched by element name, so kept names must be the exact element names.
				if(!kept.contains(pdus.item(i).getNodeName())) {
					pdus.item(i).getParentNode().removeChild(pdus.item(i));
				}
			}
		}
		return model;
	}
	
	private NodeList nodes(String path) throws Exception {
		return (NodeList)XPathFactory.newInstance().newXPath().evaluate(path, model, XPathConstants.NODESET);
	}
	
	private void set(String path, String value) throws Exception {
		// Only the first match is edited, and the path must match at least one node, or item(0) is
		// null and the call throws.
		nodes(path).item(0).setTextContent(value);
	}
	
	private void remove(String path) throws Exception {
		Node node = nodes(path).item(0);
		node.getParentNode().removeChild(node);
	}
	
	private int pduSize() throws Exception {
		// The tests pass null as the context, so the size functions are expected to work without
		// one.
		return XPathFunctions.getPduBufferSize(null, model);
	}
	
	private int intSize() throws Exception {
		return XPathFunctions.getIntBufferSize(null, model);
	}
	
	@Test
	void pduBufferSize() throws Exception {
		assertEquals(156, XPathFunctions.getPduBufferSize(null, example()));
	}
	
	@Test
	void pduBufferOffsets() throws Exception {
		XPathFunctions.getPduBufferSize(null, example());
		// RxBufferA is as large as its largest PDU (QUEUE 3 * 20, not REPLACE 2 * 15) and comes
		// first, though RxPduB stands between its PDUs; the last group, RxBufferB, is counted too.
		assertEquals(0, XPathFunctions.getPduSameBufferIndex("RxBufferA"));
		// Traced from the assertions: RxBufferB takes 60 to 80, the ungrouped Rx PDUs take 80 to
		// 96, TxBufferA takes 96 to 142, and 142 to 156 holds the ungrouped Tx PDUs, matching the
		// 156 total.
		assertEquals(60, XPathFunctions.getPduSameBufferIndex("RxBufferB"));
		assertEquals(80, XPathFunctions.getRxPduStartBufferIndex());
		assertEquals(96, XPathFunctions.getPduSameBufferIndex("TxBufferA"));
		assertEquals(142, XPathFunctions.getTxPduStartBufferIndex());
	}
	
	@Test
	void intBufferSize() throws Exception {
		assertEquals(79, XPathFunctions.getIntBufferSize(null, example()));
	}
	
	@Test
	void intBufferOffsets() throws Exception {
		XPathFunctions.getIntBufferSize(null, example());
		// The same order applies in the intermediate buffer: RxBufferA takes 0 to 22, RxBufferB 22
		// to 38 (RxPduB's 16), the Rx PDUs 38 to 52, TxBufferA 52 to 71 (TxPduA2's 19), and the Tx
		// PDUs 71 to 79.
		assertEquals(0, XPathFunctions.getIntSameBufferIndex("RxBufferA"));
		assertEquals(22, XPathFunctions.getIntSameBufferIndex("RxBufferB"));
		assertEquals(38, XPathFunctions.getRxIntStartBufferIndex());
		assertEquals(52, XPathFunctions.getIntSameBufferIndex("TxBufferA"));
		assertEquals(71, XPathFunctions.getTxIntStartBufferIndex());
	}
	
	@Test
	void rxOverflowStrategies() throws Exception {
		example("RxPduA2");
		// With QUEUE, RxPduA2 takes three of its 20-byte PDUs, with REPLACE two, and with REJECT
		// one.
		assertEquals(20 + 2 * 20, pduSize());
		set("//RxPduA2/SecOCReceptionOverflowStrategy", "REPLACE");
		assertEquals(2 * 20, pduSize());
		set("//RxPduA2/SecOCReceptionOverflowStrategy", "REJECT");
		assertEquals(20, pduSize());
	}
	
	@Test
	void rxSecuredPduWithAndWithoutMetaDataAndCollection() throws Exception {
		example("RxPduA1");
		assertEquals(2 * (12 + 2 + 1), pduSize());
		set("//RxPduA1/SecOCEnableMetaData", "false");
		// Turning off either the PDU's metadata or the global SecOCEnableMetaDataUse drops the 2 +
		// 1 bytes, so both must be true for them to count.
		assertEquals(2 * 12, pduSize());
		set("//RxPduA1/SecOCEnableMetaData", "true");
		set("//SecOCEnableMetaDataUse", "false");
		assertEquals(2 * 12, pduSize());
		// Reparsing resets every value set above.
		example("RxPduSingle");
		assertEquals(10 + 6, pduSize());
	}
	
	@Test
	void txSecuredPduAndCollection() throws Exception {
		example("TxPduSingle");
		assertEquals(4 + 10, pduSize());
		example("TxPduA2");
		assertEquals(20 + 20 + 6, pduSize());
	}
	
	@Test
	void dataIdLength() throws Exception {
		example("TxPduSingle");
		// The first term follows the data id type's width: 2 here, then 1 for UINT8 and 4 for
		// UINT32.
		assertEquals(2 + 4 + 2, intSize());
		set("//SecOCDataIdLength", "UINT8");
		assertEquals(1 + 4 + 2, intSize());
		set("//SecOCDataIdLength", "UINT32");
		assertEquals(4 + 4 + 2, intSize());
	}
	
	@Test
	void freshnessLengths() throws Exception {
		example("RxPduSingle");
		set("//RxPduSingle/SecOCFreshnessValueLength", "9");
		// A length of 9 bits rounds up to 2 bytes, and a Tx length of 4 bits adds 1. With RTE
		// queries the Rx term is 8 bytes even at length 0, and it drops to 0 only when
		// authentication data freshness is off.
		assertEquals(2 + 8 + 2 + 3, intSize());
		set("//RxPduSingle/SecOCFreshnessValueTxLength", "4");
		assertEquals(2 + 8 + 2 + 3 + 1, intSize());
		set("//SecOCQueryFreshnessValue", "RTE");
		assertEquals(2 + 8 + 8 + 3 + 1, intSize());
		set("//RxPduSingle/SecOCFreshnessValueLength", "0");
		assertEquals(2 + 8 + 8 + 3 + 1, intSize());
		set("//RxPduSingle/SecOCUseAuthDataFreshness", "false");
		assertEquals(2 + 8 + 0 + 3 + 1, intSize());
		
		example("TxPduSingle");
		set("//SecOCQueryFreshnessValue", "RTE");
		assertEquals(2 + 4 + 0 + 2, intSize());
		set("//TxPduSingle/SecOCFreshnessValueLength", "1");
		// For Tx under RTE, a length of 0 gives no freshness bytes, and any nonzero length gives
		// 8.
		assertEquals(2 + 4 + 8 + 2, intSize());
	}
	
	@Test
	void securedAreaLength() throws Exception {
		example("RxPduB");
		assertEquals(2 + 10 + 4, intSize());
		remove("//RxPduB/SecOCRxPduSecuredArea");
		// Without a secured area, the whole PDU length counts: 16 instead of 10 here, and 20
		// instead of 12 below.
		assertEquals(2 + 16 + 4, intSize());
		example("TxPduA2");
		assertEquals(2 + 12 + 1 + 4, intSize());
		remove("//TxPduA2/SecOCTxPduSecuredArea");
		assertEquals(2 + 20 + 1 + 4, intSize());
	}
	
	@Test
	void sameBufferGroupsOfAnEarlierConfigurationAreForgotten() throws Exception {
		example();
		pduSize();
		intSize();
		example("RxPduSingle", "TxPduSingle");
		pduSize();
		intSize();
		// Groups from the full model must be gone after recomputing on the reduced one, so an
		// unknown group name throws instead of returning a stale offset.
		assertThrows(NullPointerException.class, () -> XPathFunctions.getPduSameBufferIndex("RxBufferA"));
		assertThrows(NullPointerException.class, () -> XPathFunctions.getIntSameBufferIndex("RxBufferA"));
	}
	
	@Test
	void noPdusGiveZero() throws Exception {
		// No PDU element is named "none", so every PDU is removed and both buffers come out empty.
		example("none");
		assertEquals(0, pduSize());
		assertEquals(0, intSize());
	}
}
