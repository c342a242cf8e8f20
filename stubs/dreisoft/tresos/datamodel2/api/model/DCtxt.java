/*
 * Stand-in for the configuration tool's model API, which the tool hands in at run time and which
 * can't be had here. A DCtxt is one node of the model: an element of an XML file parsed with the
 * JDK's DOM parser, named by its element name (see README.md).
 */
package dreisoft.tresos.datamodel2.api.model;

import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunctionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCtxt {
	
	private static final String NODE_NAMESPACE = "urn:model:node";
	
	private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();
	
	private final Node node;
	
	public final Var var = new Var();
	
	public final Ref ref = new Ref();
	
	public final Chc chc = new Chc();
	
	public final Query xpath = new Query();
	
	public DCtxt(Node node) {
		this.node = node;
	}
	
	public String getName() {
		return node.getNodeName();
	}
	
	/**
	 * The node at a path of element names, absolute or relative to this one; null where there is none.
	 */
	public DCtxt get(String path) {
		Node found = find(node, path);
		return found == null ? null : new DCtxt(found);
	}
	
	public boolean isExisting(String path) {
		return find(node, path) != null;
	}
	
	/** A parameter: its value is its text. */
	public class Var {
		
		public String getValue() {
			return node.getTextContent().trim();
		}
		
		public String getString() {
			return getValue();
		}
		
		public long getInt() {
			return Long.parseLong(getValue());
		}
		
		public boolean getBool() {
			return Boolean.parseBoolean(getValue());
		}
	}
	
	/** A reference: its value is the absolute path of its target. */
	public class Ref {
		
		public DCtxt getRef() {
			return get(var.getValue());
		}
	}
	
	/** A choice container: it names its chosen sub-container in the attribute selection. */
	public class Chc {
		
		public String getSelection() {
			return ((Element)node).getAttribute("selection");
		}
	}
	
	public class Query {
		
		/**
		 * The nodes that the XPath expression selects from this node, in the order it gives them.
		 */
		public List<DCtxt> getAll(String expr) throws APIInvalidOperationException {
			List<DCtxt> all = new ArrayList<DCtxt>();
			try {
				NodeList nodes = (NodeList)evaluate(expr, node, XPathConstants.NODESET);
				for(int i = 0; i < nodes.getLength(); i++) {
					all.add(new DCtxt(nodes.item(i)));
				}
			}
			catch(XPathExpressionException e) {
				throw new APIInvalidOperationException("Can't evaluate " + expr, e);
			}
			return all;
		}
	}
	
	private static Node find(Node from, String path) {
		Node cur = path.startsWith("/") && !(from instanceof Document) ? from.getOwnerDocument() : from;
		for(String step : path.split("/")) {
			if(step.isEmpty() || step.equals(".")) {
				continue;
			}
			cur = cur.getFirstChild();
			while(cur != null && !(cur.getNodeType() == Node.ELEMENT_NODE && cur.getNodeName().equals(step))) {
				cur = cur.getNextSibling();
			}
			if(cur == null) {
				return null;
			}
		}
		return cur;
	}
	
	private static Object evaluate(String expr, Node context, QName type) throws XPathExpressionException {
		XPath xpath = XPATH_FACTORY.newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return prefix.equals("node") ? NODE_NAMESPACE : null;
			}
			
			public String getPrefix(String namespaceURI) {
				return null;
			}
			
			public java.util.Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
		xpath.setXPathFunctionResolver((name, arity) -> NODE_NAMESPACE.equals(name.getNamespaceURI())
			? args -> call(name.getLocalPart(), args) : null);
		return xpath.evaluate(expr, context, type);
	}
	
	/**
	 * The node: functions of the expressions: exists(nodes), value(nodes), refs(nodes) and
	 * order(nodes[, 'key expression']).
	 */
	private static Object call(String function, List<?> args) throws XPathFunctionException {
		NodeList arg = (NodeList)args.get(0);
		List<Node> nodes = new ArrayList<Node>();
		for(int i = 0; i < arg.getLength(); i++) {
			nodes.add(arg.item(i));
		}
		switch(function) {
			case "exists":
				return !nodes.isEmpty();
			case "value":
				return nodes.isEmpty() ? "" : nodes.get(0).getTextContent().trim();
			case "refs":
				List<Node> targets = new ArrayList<Node>();
				for(Node ref : nodes) {
					Node target = find(ref, ref.getTextContent().trim());
					if(target != null) {
						targets.add(target);
					}
				}
				return nodeList(targets);
			case "order":
				if(args.size() > 1) {
					Map<Node, String> keys = new HashMap<Node, String>();
					try {
						for(Node n : nodes) {
							keys.put(n, (String)evaluate((String)args.get(1), n, XPathConstants.STRING));
						}
					}
					catch(XPathExpressionException e) {
						throw new XPathFunctionException(e);
					}
					nodes.sort(Comparator.comparing(keys::get));
				}
				return nodeList(nodes);
			default:
				throw new XPathFunctionException("Unknown function node:" + function);
		}
	}
	
	private static NodeList nodeList(List<Node> nodes) {
		return new NodeList() {
			public Node item(int index) {
				return index < nodes.size() ? nodes.get(index) : null;
			}
			
			public int getLength() {
				return nodes.size();
			}
		};
	}
}
