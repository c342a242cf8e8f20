/*
 * Computes byte sizes of two buffers for SecOC PDU handling by walking the SecOC configuration
 * tree with XPath queries: one buffer holds whole PDUs and one holds the data each PDU needs for
 * authentication. The two public size functions lay out each buffer in four parts: Rx PDUs that
 * share a buffer, other Rx PDUs, Tx PDUs that share a buffer, then other Tx PDUs. While summing,
 * they store in static fields the offset of each shared-buffer group and where the unshared Rx and
 * Tx PDUs start. The index getters only read that state, so they reflect the most recent size call
 * and are meaningful only after it.
 */
package eb.tresos.secoc.xpath;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.AbstractXPathFunctions;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class XPathFunctions extends AbstractXPathFunctions {
	
	/**
	 * Choice value meaning the secured layer is one secured PDU rather than a separate authentic
	 * and cryptographic PDU pair; the Tx constant below plays the same role.
	 */
	private static final String SECOCRXSECUREDPDU = "SecOCRxSecuredPdu";
	
	private static final String SECOCRXSECUREDPDULAYER = "./SecOCRxSecuredPduLayer";
	
	private static final String SECOCRXAUTHENTICPDUREF = "./SecOCRxSecuredPduLayer/SecOCRxAuthenticPdu/SecOCRxAuthenticPduRef";
	
	private static final String SECOCRXCRYPTOGRAPHICPDUREF = "./SecOCRxSecuredPduLayer/SecOCRxCryptographicPdu/SecOCRxCryptographicPduRef";
	
	private static final String SECOCRXSECUREDLAYERPDUREF = "./SecOCRxSecuredPduLayer/SecOCRxSecuredLayerPduRef";
	
	private static final String SECOCTXSECUREDPDU = "SecOCTxSecuredPdu";
	
	private static final String SECOCTXSECUREDPDULAYER = "./SecOCTxSecuredPduLayer";
	
	private static final String SECOCTXAUTHENTICPDUREF = "./SecOCTxSecuredPduLayer/SecOCTxAuthenticPdu/SecOCTxAuthenticPduRef";
	
	private static final String SECOCTXCRYPTOGRAPHICPDUREF = "./SecOCTxSecuredPduLayer/SecOCTxCryptographicPdu/SecOCTxCryptographicPduRef";
	
	private static final String SECOCTXSECUREDLAYERPDUREF = "./SecOCTxSecuredPduLayer/SecOCTxSecuredLayerPduRef";
	
	private static final String SECOCTXAUTHENTICLAYERPDUREF = "./SecOCTxAuthenticPduLayer/SecOCTxAuthenticLayerPduRef";
	
	/**
	 * Offset of each shared-buffer group in the authentication-data buffer, keyed by the name of
	 * the node its SecOCSameBufferPduRef points to; cleared and refilled by every getIntBufferSize
	 * call.
	 */
	private static Map<String, Integer> intSameBufferIndexMap = new HashMap<String, Integer>();
	
	/**
	 * Same as above for the PDU buffer, filled by getPduBufferSize.
	 */
	private static Map<String, Integer> pduSameBufferIndexMap = new HashMap<String, Integer>();
	
	/**
	 * Each start index is the offset after that direction's shared groups, where its PDUs without
	 * a same-buffer reference begin; 0 until a size function has run.
	 */
	private static int rxIntStartBufferIndex = 0;
	
	private static int rxPduStartBufferIndex = 0;
	
	private static int txIntStartBufferIndex = 0;
	
	private static int txPduStartBufferIndex = 0;
	
	public static int getRxIntStartBufferIndex() throws APIInvalidOperationException {
		return rxIntStartBufferIndex;
	}
	
	public static int getRxPduStartBufferIndex() throws APIInvalidOperationException {
		return rxPduStartBufferIndex;
	}
	
	public static int getTxIntStartBufferIndex() throws APIInvalidOperationException {
		return txIntStartBufferIndex;
	}
	
	public static int getTxPduStartBufferIndex() throws APIInvalidOperationException {
		return txPduStartBufferIndex;
	}
	
	private static void clearIntSameBufferIndexMap() throws APIInvalidOperationException {
		if(intSameBufferIndexMap != null) {
			intSameBufferIndexMap.clear();
		}
	}
	
	private static void setIntSameBufferIndex(String sameBufferName, int sameBufferIndex) throws APIInvalidOperationException {
		intSameBufferIndexMap.put(sameBufferName, sameBufferIndex);
	}
	
	/**
	 * The name must have been stored by the last getIntBufferSize call; for any other name get
	 * yields null and unboxing it throws NullPointerException.
	 */
	public static int getIntSameBufferIndex(String sameBufferName) throws APIInvalidOperationException {
		return intSameBufferIndexMap.get(sameBufferName);
	}
	
	private static void clearPduSameBufferIndexMap() throws APIInvalidOperationException {
		if(pduSameBufferIndexMap != null) {
			pduSameBufferIndexMap.clear();
		}
	}
	
	private static void setPduSameBufferIndex(String sameBufferName, int sameBufferIndex) throws APIInvalidOperationException {
		pduSameBufferIndexMap.put(sameBufferName, sameBufferIndex);
	}
	
	/**
	 * Same precondition, but for names stored by getPduBufferSize.
	 */
	public static int getPduSameBufferIndex(String sameBufferName) throws APIInvalidOperationException {
		return pduSameBufferIndexMap.get(sameBufferName);
	}
	
	/**
	 * Size of one Rx PDU's slot in the PDU buffer: the received data length, multiplied by how
	 * many copies the overflow strategy needs.
	 */
	private static int getBufferSizeForCurRxPdu(DCtxt rxPdu) throws APIInvalidOperationException {
		int sum = 0;
		int curPduSize = 0;
		int curMetaDataSize = 0;
		
		if (Objects.equals(rxPdu.get(SECOCRXSECUREDPDULAYER).chc.getSelection(), SECOCRXSECUREDPDU)) {
			// Metadata bytes are added only when all three hold: metadata enabled globally, for
			// this PDU, and the secured-layer PDU has a metadata type.
			if(rxPdu.get("/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/SecOCEbGeneral/SecOCEnableMetaDataUse").var.getValue().equals("true")
				&& rxPdu.get("./SecOCEnableMetaData").var.getValue().equals("true")
				&& rxPdu.get(SECOCRXSECUREDLAYERPDUREF).ref.getRef().isExisting("./MetaDataTypeRef")) {
				List<DCtxt> metaDataItems = rxPdu.xpath.getAll("node:refs(node:refs(" + SECOCRXSECUREDLAYERPDUREF + ")/MetaDataTypeRef" + ")/MetaDataItem/*");
				
				for(DCtxt metaDataItem : metaDataItems) {
					curMetaDataSize += metaDataItem.get("MetaDataItemLength").var.getInt();
				}
				
				curPduSize = (int)rxPdu.get(SECOCRXSECUREDLAYERPDUREF).ref.getRef().get("./PduLength").var.getInt() + curMetaDataSize;
			}
			else {
				curPduSize = (int)rxPdu.get(SECOCRXSECUREDLAYERPDUREF).ref.getRef().get("./PduLength").var.getInt();
			}
		}
		else {
			// Authentic and cryptographic PDUs are received separately, so both lengths are
			// reserved.
			curPduSize = (int)rxPdu.get(SECOCRXAUTHENTICPDUREF).ref.getRef().get("./PduLength").var.getInt();
			curPduSize += (int)rxPdu.get(SECOCRXCRYPTOGRAPHICPDUREF).ref.getRef().get("./PduLength").var.getInt();
		}		

		if(rxPdu.get("./SecOCReceptionOverflowStrategy").var.getString().equals("REPLACE")) {
			// REPLACE keeps a second copy, so a 20-byte PDU takes 40.
			sum += curPduSize * 2;				
		}
		else if(rxPdu.get("./SecOCReceptionOverflowStrategy").var.getString().equals("QUEUE")) {
			// QUEUE keeps the current PDU plus one per queue entry: 20 bytes with queue size 3
			// gives 20 + 3 * 20 = 80.
			sum += curPduSize + rxPdu.get("./SecOCReceptionQueueSize").var.getInt() * curPduSize;
		}
		else {
			sum += curPduSize;
		}
		
		return sum;
	}
	
	/**
	 * Tx slot is the authentic-layer PDU length plus room for what is sent: the secured PDU, or
	 * the authentic and cryptographic PDUs together.
	 */
	private static int getBufferSizeForCurTxPdu(DCtxt txPdu) throws APIInvalidOperationException {
		int sum = 0;
	
		sum += (int)txPdu.get(SECOCTXAUTHENTICLAYERPDUREF).ref.getRef().get("./PduLength").var.getInt();
		
		if (Objects.equals(txPdu.get(SECOCTXSECUREDPDULAYER).chc.getSelection(), SECOCTXSECUREDPDU)){
			 sum += (int)txPdu.get(SECOCTXSECUREDLAYERPDUREF).ref.getRef().get("./PduLength").var.getInt();					
		}
		else {
			 sum += (int)txPdu.get(SECOCTXAUTHENTICPDUREF).ref.getRef().get("./PduLength").var.getInt();
			 sum += (int)txPdu.get(SECOCTXCRYPTOGRAPHICPDUREF).ref.getRef().get("./PduLength").var.getInt();
		}
		
		return sum;
	}
	
	/**
	 * Authentication-data size for one Rx PDU: data id bytes, secured data bytes, freshness bytes
	 * and authenticator bytes.
	 */
	private static int getIntBufferSizeForCurRxPdu(final int dataIdLen, final String queryFreshnessMode, DCtxt rxPdu) throws APIInvalidOperationException {
		int sum = 0;
		int freshnessValLen = 0;
		int authInfoLen = 0;
		
		sum += dataIdLen;
		// The secured area length, when configured, replaces the full authentic PDU length.
		if(rxPdu.get("./SecOCRxPduSecuredArea") != null) {
			sum += (int)rxPdu.get("./SecOCRxPduSecuredArea/SecOCSecuredRxPduLength").var.getInt();
		}
		else {
			sum += (int)rxPdu.get("./SecOCRxAuthenticPduLayer/SecOCRxAuthenticLayerPduRef").ref.getRef().get("./PduLength").var.getInt();
		}
		
		// Bits rounded up to whole bytes: 24 bits give 3, 25 bits give 4.
		freshnessValLen = (int)(rxPdu.get("./SecOCFreshnessValueLength").var.getInt()/8 
								+ (rxPdu.get("./SecOCFreshnessValueLength").var.getInt()%8  == 0? 0 : 1));
		
		// In RTE mode any freshness, whether its own or from authentic data, reserves 8 bytes
		// instead of the computed length.
		if(Objects.equals(queryFreshnessMode, "RTE")) {
			if(freshnessValLen > 0
				|| (rxPdu.get("./SecOCUseAuthDataFreshness").var.getBool()
					&& rxPdu.get("./SecOCAuthDataFreshnessLen").var.getInt() > 0)) {
				freshnessValLen = 8;
			}
		}
		
		sum += freshnessValLen;
		
		authInfoLen = (int)(rxPdu.get("./SecOCAuthInfoTxLength").var.getInt()/8 
								+ (rxPdu.get("./SecOCAuthInfoTxLength").var.getInt()%8  == 0? 0 : 1));
		// One more byte when the transmitted freshness bits do not end on a byte boundary:
		// authenticator 28 bits (4 bytes) with 12 freshness bits gives 5.
		if(rxPdu.get("./SecOCFreshnessValueTxLength").var.getInt()%8  != 0)
		{
			authInfoLen++;
			
		}
		sum += authInfoLen;
		
		return sum;
	}

	/**
	 * Tx counterpart of getIntBufferSizeForCurRxPdu.
	 */
	private static int getIntBufferSizeForCurTxPdu(final int dataIdLen, final String queryFreshnessMode, DCtxt txPdu) throws APIInvalidOperationException {
		int sum = 0;
		int freshnessValLen = 0;
		int authInfoLen = 0;
		
		sum += dataIdLen;
		if(txPdu.get("./SecOCTxPduSecuredArea") != null) {
			sum += (int)txPdu.get("./SecOCTxPduSecuredArea/SecOCSecuredTxPduLength").var.getInt();
		}
		else {
			sum += (int)txPdu.get(SECOCTXAUTHENTICLAYERPDUREF).ref.getRef().get("./PduLength").var.getInt();
		}
		
		freshnessValLen = (int)(txPdu.get("./SecOCFreshnessValueLength").var.getInt()/8 
								+ (txPdu.get("./SecOCFreshnessValueLength").var.getInt()%8  == 0? 0 : 1));
		// Unlike Rx, only a nonzero freshness length is raised to 8 in RTE mode, and no extra
		// authenticator byte is added.
		if(freshnessValLen > 0 && Objects.equals(queryFreshnessMode, "RTE")) {
			freshnessValLen = 8;
		}
		sum += freshnessValLen;
		
		authInfoLen = (int)(txPdu.get("./SecOCAuthInfoTxLength").var.getInt()/8 
								+ (txPdu.get("./SecOCAuthInfoTxLength").var.getInt()%8  == 0? 0 : 1));
		sum += authInfoLen;
		
		return sum;
	}
	
	/**
	 * Sums buffer space for PDUs that share a buffer, starting at curSum: each group, keyed by the
	 * name its SecOCSameBufferPduRef points to, takes the size of its largest member, and its
	 * start offset is stored in pduSameBufferIndexMap. Returns curSum unchanged when no PDU has
	 * the reference.
	 */
	private static int getPduBufferSizeForSameBufferLinkPdus(int curSum, String configSide, DCtxt ctxt) throws APIInvalidOperationException {
		int sameBuffersCounter = 0;
		int reqBufferSizeForCurPdu = 0;
		int reqMaxBufferSizeForCurSameBufferId = 0;
		int sum = curSum;
		String curSameBufferId = "";
		List<DCtxt> pdusCtxt;
		final String condition = "[node:exists(./SecOCSameBufferPduRef) = true()]";
		
		if (Objects.equals(configSide, "Rx")) {
			// Ordering by the reference value puts PDUs of the same group next to each other,
			// which the group switch below depends on.
			pdusCtxt = ctxt.xpath.getAll("node:order(./SecOCRxPduProcessing/*" 
											+ condition 
											+ "," + "'node:value(./SecOCSameBufferPduRef)')");			
		}
		else {
			pdusCtxt = ctxt.xpath.getAll("node:order(./SecOCTxPduProcessing/*" 
											+ condition 
											+ "," + "'node:value(./SecOCSameBufferPduRef)')");
		}
		
		if(pdusCtxt != null && !pdusCtxt.isEmpty()) {
			for(DCtxt pduCtxt : pdusCtxt) {
				// On a new group, the previous group's maximum is added first, so the stored
				// offset is where this group starts. With curSum 0 and sizes A=10, A=6, B=4: A
				// starts at 0, B at 10, result 14.
				if(!Objects.equals(curSameBufferId, pduCtxt.get("./SecOCSameBufferPduRef").ref.getRef().getName())) {
					curSameBufferId = pduCtxt.get("./SecOCSameBufferPduRef").ref.getRef().getName();
					sum += reqMaxBufferSizeForCurSameBufferId;
					setPduSameBufferIndex(curSameBufferId, sum);
					reqMaxBufferSizeForCurSameBufferId = 0;
				}
				
				if (Objects.equals(configSide, "Rx")) {
					reqBufferSizeForCurPdu = getBufferSizeForCurRxPdu(pduCtxt);
				}
				else {
					reqBufferSizeForCurPdu = getBufferSizeForCurTxPdu(pduCtxt);
				}
				
				if(reqBufferSizeForCurPdu > reqMaxBufferSizeForCurSameBufferId) {
					reqMaxBufferSizeForCurSameBufferId = reqBufferSizeForCurPdu;
				}
				
				// The last group is closed here because no later group switch adds its maximum.
				if(sameBuffersCounter == (pdusCtxt.size()-1)) {
					sum += reqMaxBufferSizeForCurSameBufferId;
				}
				
				sameBuffersCounter++;
			}
		}
		return sum;
	}
	
	/**
	 * Same grouping as the PDU variant, but sizes members with the authentication-data rules and
	 * stores offsets in intSameBufferIndexMap.
	 */
	private static int getIntBufferSizeForSameBufferLinkPdus(final int dataIdLen, final String queryFreshnessMode, int curSum, String configSide, DCtxt ctxt) throws APIInvalidOperationException {
		int sameBuffersCounter = 0;
		int reqBufferSizeForCurPdu = 0;
		int reqMaxBufferSizeForCurSameBufferId = 0;
		int sum = curSum;		
		String curSameBufferId = "";
		List<DCtxt> pdusCtxt;
		final String condition = "[node:exists(./SecOCSameBufferPduRef) = true()]";
		
		if (Objects.equals(configSide, "Rx")) {
			pdusCtxt = ctxt.xpath.getAll("node:order(./SecOCRxPduProcessing/*" 
											+ condition 
											+ "," + "'node:value(./SecOCSameBufferPduRef)')");			
		}
		else {
			pdusCtxt = ctxt.xpath.getAll("node:order(./SecOCTxPduProcessing/*" 
											+ condition 
											+ "," + "'node:value(./SecOCSameBufferPduRef)')");
		}
		
		if(pdusCtxt != null && !pdusCtxt.isEmpty()) {
			for(DCtxt pduCtxt : pdusCtxt) {
				if(!Objects.equals(curSameBufferId, pduCtxt.get("./SecOCSameBufferPduRef").ref.getRef().getName())) {
					curSameBufferId = pduCtxt.get("./SecOCSameBufferPduRef").ref.getRef().getName();
					sum += reqMaxBufferSizeForCurSameBufferId;
					setIntSameBufferIndex(curSameBufferId, sum);
					reqMaxBufferSizeForCurSameBufferId = 0;
				}
				
				if (Objects.equals(configSide, "Rx")) {
					reqBufferSizeForCurPdu = getIntBufferSizeForCurRxPdu(dataIdLen, queryFreshnessMode, pduCtxt);
				}
				else {
					reqBufferSizeForCurPdu = getIntBufferSizeForCurTxPdu(dataIdLen, queryFreshnessMode, pduCtxt);
				}
				
				if(reqBufferSizeForCurPdu > reqMaxBufferSizeForCurSameBufferId) {
					reqMaxBufferSizeForCurSameBufferId = reqBufferSizeForCurPdu;
				}
				
				if(sameBuffersCounter == (pdusCtxt.size()-1)) {
					sum += reqMaxBufferSizeForCurSameBufferId;
				}
				
				sameBuffersCounter++;
			}
		}
		
		return sum;
	}
	
	/**
	 * Total PDU buffer size in bytes; ctx is not read, obj gives the context the SecOC paths are
	 * resolved from.
	 */
	public static int getPduBufferSize(CurrentContext ctx, Object obj) throws APIInvalidOperationException {
		int sum = 0;
		
		DCtxt ctxt = toDCtxt(obj);
		
		String nodePath = "/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/";
		String condition = "[node:exists(./SecOCSameBufferPduRef) = false()]";
		
		// Stale group offsets from a previous call are dropped before the map is refilled.
		clearPduSameBufferIndexMap();
		
		sum = getPduBufferSizeForSameBufferLinkPdus(sum, "Rx", ctxt.get(nodePath));
		// Shared Rx groups occupy the front, so unshared Rx PDUs start here.
		rxPduStartBufferIndex = sum;
		List<DCtxt> rxPdus = ctxt.xpath.getAll("node:order(" + nodePath
						 				+ "/SecOCRxPduProcessing/*" + condition
						 				+ ")");
		if(rxPdus != null && !rxPdus.isEmpty()) {
			for(DCtxt rxPdu : rxPdus) {
				sum += getBufferSizeForCurRxPdu(rxPdu);
			}
		}
		
		// Tx shared groups follow all Rx space, continuing from the running sum.
		sum = getPduBufferSizeForSameBufferLinkPdus(sum, "Tx", ctxt.get(nodePath));
		txPduStartBufferIndex = sum;
		List<DCtxt> txPdus = ctxt.xpath.getAll("node:order(" + nodePath
                    			+ "SecOCTxPduProcessing/*" + condition
                    			+ ")");
		if(txPdus != null && !txPdus.isEmpty()) {
			for(DCtxt txPdu : txPdus) {
				sum += getBufferSizeForCurTxPdu(txPdu);
			}
		}
		
		return sum;
	}
	
	/**
	 * Total authentication-data buffer size, laid out like getPduBufferSize but sized per PDU with
	 * the data id length and freshness query mode read once here.
	 */
	public static int getIntBufferSize(CurrentContext ctx, Object obj) throws APIInvalidOperationException {
		int sum = 0;
		int dataIdLen = 0;
		String dataIdVal ="";
		String queryFreshnessMode = "";
		
		DCtxt ctxt = toDCtxt(obj);
		
		String nodePath = "/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC/";
		String condition = "[node:exists(./SecOCSameBufferPduRef) = false()]";
		
		dataIdVal = ctxt.get(nodePath + "SecOCEbGeneral/SecOCDataIdLength").var.getString();
		
		// UINT8 gives 1 byte, UINT16 2, and any other value 4.
		if(Objects.equals(dataIdVal,"UINT8")) {
			dataIdLen = 1;
		}
		else if(Objects.equals(dataIdVal, "UINT16")) {
			dataIdLen = 2;
		}
		else {
			dataIdLen = 4;
		}
		queryFreshnessMode = ctxt.get(nodePath + "SecOCGeneral" + "/SecOCQueryFreshnessValue").var.getString();
		
		clearIntSameBufferIndexMap();
		
		// Group offsets start at 0 and unshared Rx PDUs begin after them; Tx follows the same
		// pattern after all Rx space.
		sum = getIntBufferSizeForSameBufferLinkPdus(dataIdLen, queryFreshnessMode, sum, "Rx", ctxt.get("/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC"));
		rxIntStartBufferIndex = sum;
		List<DCtxt> rxPdus = ctxt.xpath.getAll("node:order(" + nodePath
						 				+ "SecOCRxPduProcessing/*" + condition
						 				+ ")");
		if(rxPdus != null && !rxPdus.isEmpty()) {
			for(DCtxt rxPdu : rxPdus) {
				sum += getIntBufferSizeForCurRxPdu(dataIdLen, queryFreshnessMode, rxPdu);
			}
		}
		
		sum = getIntBufferSizeForSameBufferLinkPdus(dataIdLen, queryFreshnessMode, sum, "Tx", ctxt.get("/AUTOSAR/TOP-LEVEL-PACKAGES/SecOC/ELEMENTS/SecOC"));
		txIntStartBufferIndex = sum;
		List<DCtxt> txPdus = ctxt.xpath.getAll("node:order(" + nodePath
                    			+ "SecOCTxPduProcessing/*" + condition
                    			+ ")");
		if(txPdus != null && !txPdus.isEmpty()) {
			for(DCtxt txPdu : txPdus) {
				sum += getIntBufferSizeForCurTxPdu(dataIdLen, queryFreshnessMode, txPdu);
			}
		}
		
        return sum;
	}
}
