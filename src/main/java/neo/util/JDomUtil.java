package neo.util;

import java.util.Iterator;

import org.apache.log4j.Category;
import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Utility methods for JDOM
 */
public final class JDomUtil {
	private static final Category cat = 
			Category.getInstance(JDomUtil.class.getName());
	
	private JDomUtil() { // not instantiable
	}

	/**
	 * Check if two <code>Element</code>s are the same. They are the same if <br/>
	 * - element2 has all attributes of element1 with the same values. <br/>
	 * - Both elements have the same value. <br/>
	 *
	 * @param element1 one of the elements to compare.
	 * @param element2 the other element to compare.
	 *
	 * @return <code>true</code> if both elements are the same, otherwise
	 * <code>false</code>.
	 */
	private static boolean equals(Element element1, Element element2) {
		// The check is one-directional: attributes present only on element2 are ignored, so
		// swapping the arguments can change the result.
		for (Iterator it = element1.getAttributes().iterator(); it.hasNext(); ) {
			Attribute attribute1 = (Attribute)it.next();
			Attribute attribute2 = element2.getAttribute(attribute1.getName());
			
			if (attribute2 == null) {
				if (cat.isDebugEnabled()) {
					cat.debug("element2=" + element2 + " does not have " + 
							"attribute=" + attribute1);
				}
				
				return false;
			}
			
			if (!attribute1.getValue().equals(attribute2.getValue())) {
				if (cat.isDebugEnabled()) {
					cat.debug("attribute values differ!" +
							" attribute1=" + attribute1 +
							" attribute2=" + attribute2);
				}
				
				return false;
			}
		}
		
		if ((element1.getText() == null) && (element2.getText() != null) ||
			(element1.getText() != null) && (element2.getText() == null)) {
			if (cat.isDebugEnabled()) {
				cat.debug("one of the element values is null! " +
						"element1.text=" + element1.getText() + 
						" element2.text=" + element2.getText());
			}
			
			return false;
		}
		
		// Text is compared exactly, whitespace included.
		if ((element1.getText() != null) && (element2.getText() != null) &&
			!element1.getText().equals(element2.getText())) {
			if (cat.isDebugEnabled()) {
				cat.debug("element values differ! " +
						"element1.text=" + element1.getText() + 
						" element2.text=" + element2.getText());
			}
			
			return false;
		}
		
		if (cat.isDebugEnabled()) {
			cat.debug("element1=" + element1 + " and element2=" + element2 +
					" are equal");
		}
		
		return true;
	}
	
	/**
	 * Walks through two jdom element and their children and compares them for
	 * equality. For each element that is encountered,
	 * {@link #equals(Element, Element)} is invoked.
	 *
	 * @param element1
	 * @param element2
	 * @return <code>true</code> if the elements are equal.
	 */
	public static boolean equalWalk(Element element1, Element element2) {
		// A missing counterpart child arrives here as null and makes the whole walk unequal.
		if ((element1 == null) || (element2 == null)) {
			if (cat.isDebugEnabled()) {
				cat.debug("one of element1=" + element1 + " and element2=" + 
						element2 + " is null");
			}
			
			return false;
		}
		
		if (!JDomUtil.equals(element1, element2)) {
			return false;
		}
		
		// Each child is matched to the first child of element2 with the same name, so repeated
		// siblings are all compared to that one child. Extra children of element2 are ignored.
		for (Iterator it = element1.getChildren().iterator(); it.hasNext(); ) {
			Element el1 = (Element)it.next();
			Element el2 = element2.getChild(el1.getName());
			
			if (!JDomUtil.equalWalk(el1, el2)) {
				return false;
			}
		}
		
		return true;
	}
	
} // JDomUtil
