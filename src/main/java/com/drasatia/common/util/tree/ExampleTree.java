/*
 * Builds a fixed tree of 22 named nodes in its constructor and exposes it through AbstractTree's
 * lookups, which read each node's parent link and child list. Each child registers itself with its
 * parent when it is constructed, so child indices follow the order of the constructor statements;
 * for example, Nyheter's children are Innenriks, Utenriks and then the economics node. toString
 * prints the whole tree from the root.
 */
package com.drasatia.common.util.tree;

import java.util.ArrayList;
import java.util.List;

class ExampleTree extends AbstractTree<ExampleTree.Node> {
	Node root, tech, comp, mobile, photo, life, news, domestic, local, boler,
			oslo, helsfyr, bydelen, pol, helth, politics, sports, soccer, hand,
			friidrett, international, economics;

	public class Node {

		private Node parent;

		private ArrayList<Node> children;

		private String name;

		public Node() {
			name = "FrontPage";
			parent = null;
			children = new ArrayList<Node>();
		}

		/**
		 * The parent must be non-null, because this constructor adds the new node to the parent's
		 * child list; only the no-argument form makes a root.
		 */
		public Node(String pName, Node pParent) {
			name = pName;
			parent = pParent;
			children = new ArrayList<Node>();
			parent.addChild(this);
		}

		public Node getParent() {
			return parent;
		}

		public List<Node> getChildren() {
			return children;
		}

		private void addChild(Node pChild) {
			children.add(pChild);
		}

		public String getName() {
			return name;
		}

		/**
		 * Prints the name and then the children recursively in list form, for example "Teknologi:
		 * [Data & Nett, Mobil, Foto]"; a leaf prints only its name.
		 */
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append(getName());
			if (children.size() > 0) {
				result.append(": ");
				result.append(children.toString());
			}
			return result.toString();
		}
	}

	public ExampleTree() {
		root = new Node();
		tech = new Node("Teknologi", root);
		comp = new Node("Data & Nett", tech);
		mobile = new Node("Mobil", tech);
		photo = new Node("Foto", tech);
		life = new Node("Livsstil", root);
		news = new Node("Nyheter", root);
		domestic = new Node("Innenriks", news);
		international = new Node("Utenriks", news);
		economics = new Node("\u00d8konomi", news);
		local = new Node("Lokal", domestic);
		// Names need not be unique: Politikk appears under both Innenriks and Helsfyr/Sinsen.
		politics = new Node("Politikk", domestic);
		sports = new Node("Sport", domestic);
		boler = new Node("B\u00f8ler", local);
		oslo = new Node("Gamle Oslo", local);
		helsfyr = new Node("Helsfyr/Sinsen", local);
		bydelen = new Node("Bydelen", helsfyr);
		pol = new Node("Politikk", helsfyr);
		helth = new Node("Helse/Sosial", helsfyr);
		soccer = new Node("Fotball", sports);
		hand = new Node("H\u00e5ndball", sports);
		friidrett = new Node("Friidrett", sports);

	}

	public Node getRoot() {
		return root;
	}

	public Node getParentOf(Node pNode) {
		return pNode.getParent();
	}

	public Node getChildOf(Node pNode, int pIndex) {
		return pNode.getChildren().get(pIndex);
	}

	public int getChildCount(Node pNode) {
		return pNode.getChildren().size();
	}

	public String toString() {
		return root.toString();
	}
}
