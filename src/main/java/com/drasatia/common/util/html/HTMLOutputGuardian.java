/*
 * Rewrites an HTML fragment token by token with the htmlparser Lexer. A tag whose lower-cased name
 * is on the element list is rebuilt from scratch. Text, comment contents and any other tag are
 * copied with < and > turned into entities. Rebuilt tags keep only attributes from the attribute
 * list, in that list's order, and only when the value is non-empty and does not start with a
 * script scheme. With the no-argument constructor both lists are empty, so every tag is escaped.
 */
package com.drasatia.common.util.html;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.htmlparser.Node;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;
import org.jsoup.parser.Parser;

public final class HTMLOutputGuardian {

	private List<String> mElementWhiteList = new ArrayList<String>();
	private List<String> mAttributeWhiteList = new ArrayList<String>();

	public HTMLOutputGuardian() {
	}

	public HTMLOutputGuardian(final List<String> pElementWhiteList,
			final List<String> pAttributeWhiteList) {
		mElementWhiteList = pElementWhiteList;
		mAttributeWhiteList = pAttributeWhiteList;
	}

	public String getSafeMarkup(String pString) throws ParserException {
		// Null, empty or whitespace-only input returns an empty string before any lexing.
		if (StringUtils.isBlank(pString)) {
			return "";
		}
		final StringBuilder safeMarkup = new StringBuilder();
		final Lexer lexer = new Lexer(pString);
		Node node = lexer.nextNode();
		while (node != null) {
			if (node instanceof Tag) {
				final Tag tag = (Tag) node;
				if (mElementWhiteList.contains(tag.getTagName().toLowerCase())) {
					addElementToSafeMarkup(tag, safeMarkup);
				} else {
					// The unlisted tag's markup is written out as literal text, so <script>
					// becomes &lt;script&gt;.
					final String html = tag.toHtml(true);
					safeMarkup.append(html.replaceAll("<", "&lt;").replaceAll(
							">", "&gt;"));
				}
			} else if (node instanceof Text) {
				final String text = ((Text) node).getText();
				safeMarkup.append(text.replaceAll("<", "&lt;").replaceAll(
						">", "&gt;"));
			} else if (node instanceof Remark) {
				final String remark = ((Remark) node).getText();
				// comment contents may hold markup, so escape it
				safeMarkup.append(remark.replaceAll("<", "&lt;").replaceAll(
						">", "&gt;"));
			}
			node = lexer.nextNode();
		}
		return safeMarkup.toString();
	}

	private void addElementToSafeMarkup(final Tag pTag,
			final StringBuilder pSafeMarkup) {
		if (!pTag.isEndTag()) {
			pSafeMarkup.append("<" + pTag.getTagName().toLowerCase());
			for (final String attributeName : mAttributeWhiteList) {
				final String attributeValue = pTag.getAttribute(attributeName);
				if (!StringUtils.isEmpty(attributeValue)
						&& !isScriptUrl(attributeValue)) {
					// A value such as a"b is written as a&quot;b, so it stays inside its
					// double-quoted attribute.
					pSafeMarkup.append(" " + attributeName + "=\""
							+ attributeValue.replaceAll("\"", "&quot;") + "\"");
				}
			}
			// A self-closing source tag such as <br/> keeps its trailing slash.
			if (pTag.isEmptyXmlTag()) {
				pSafeMarkup.append("/");
			}
			pSafeMarkup.append(">");
		} else {
			// A closing tag is written with no attributes.
			pSafeMarkup.append("</" + pTag.getTagName().toLowerCase() + ">");
		}
	}

	/**
	 * Entities are unescaped as a browser reads an attribute (HTML5 names, numeric references
	 * without their semicolon) and every character at or below space is dropped before the scheme
	 * check. For example, " Java\tScript:x" becomes "javascript:x" and matches.
	 */
	private static boolean isScriptUrl(final String pValue) {
		final String decoded = Parser.unescapeEntities(pValue, true);
		final StringBuilder compact = new StringBuilder();
		for (final char c : decoded.toCharArray()) {
			if (c > ' ') {
				compact.append(c);
			}
		}
		// "&colon;" is replaced after lower-casing, so "&COLON;" also counts.
		final String value = compact.toString().toLowerCase()
				.replace("&colon;", ":");
		return value.startsWith("javascript:") || value.startsWith("vbscript:");
	}
}
