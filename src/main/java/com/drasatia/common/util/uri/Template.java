package com.drasatia.common.util.uri;

import com.drasatia.common.util.URIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * URI template.
 * 
 */
public final class Template {
    /**
     * How expansion treats a variable with no value: a null map value counts as missing, the same
     * as an absent key.
     */
    public enum Unset {
        /**
         * Fail with an {@link IllegalArgumentException} on missing values when
         * expanding a template.
         */
        FAIL,

        /**
         * Leave missing template values as empty during expansion.
         */
        EMPTY,

        /**
         * Leave the template variable unexpanded in the expanded URI.
         */
        IGNORE
    }

    /** Template value pattern. */
    private static final String TEMPLATE_VALUE_PATTERN = "[^/]+?";

    /**
     * Match the variable names.
     * <p>
     * Name matching rules: Must start with a word character, rest may also
     * contain dashes '-' or dots '.'.
     */
    private static final Pattern TEMPLATE_NAMES_PATTERN = Pattern
            .compile("\\{(\\w[-\\w\\.]*)\\}");

    /** Variable names. */
    private final List<String> mVariables;

    /** Value pattern used to match replicated parameters. */
    private final Pattern mValuePattern;

    /** The URL template. */
    private final String mTemplate;

    /** Pre assigned values for this template. */
    private final Map<String, Object> mValues = new HashMap<String, Object>();

    /**
     * Constructor.
     * 
     * @param pTemplate
     *            the URL template containing template variables.
     */
    public Template(String pTemplate) {
        this(pTemplate, true);
    }

    /**
     * Constructor.
     * 
     * @param pTemplate
     *            the URL template containing template variables.
     * 
     * @param pStrict
     *            if <code>true</code>, the template must contain at least one
     *            template variable.
     */
    public Template(String pTemplate, boolean pStrict) {
        this(pTemplate, pStrict, null);
    }

    /**
     * Constructor.
     * 
     * @param pTemplate
     *            the URL template containing template variables.
     * 
     * @param pStrict
     *            if <code>true</code>, the template must contain at least one
     *            template variable.
     * 
     * @param pValuePattern
     *            a pattern used to match all replicated uri elements.
     */
    public Template(String pTemplate, boolean pStrict, String pValuePattern) {
        // Variables are collected in order of appearance and duplicates are kept, so a name used
        // twice occupies two positions.
        Matcher matcher = TEMPLATE_NAMES_PATTERN.matcher(pTemplate);
        mVariables = new ArrayList<String>();
        while (matcher.find()) {
            mVariables.add(matcher.group(1));
        }

        // A non-strict template with no variables yields a pattern that matches only the literal
        // template text.
        if (mVariables.isEmpty() && pStrict) {
            throw new IllegalArgumentException("Not a template");
        }

        mTemplate = pTemplate;
        // The literal text is quoted and each variable becomes a lazy group with an optional
        // trailing slash, so "/a/{id}/b" becomes "\Q/a/\E([^/]+?)/?\Q/b\E". A supplied pattern
        // must have its groups in the same order as the variables, because extract reads them by
        // position.
        mValuePattern = Pattern.compile(pValuePattern == null ? TEMPLATE_NAMES_PATTERN.matcher(Pattern.quote(pTemplate))
                .replaceAll(Matcher.quoteReplacement("\\E(" + TEMPLATE_VALUE_PATTERN + ")/?\\Q")) : pValuePattern);
    }

    /**
     * Extract the actual variable values in this template from the supplied
     * <code>pPath</code> and return the values in a Map with <code>String</code>
     * key for the parameter name, and <code>String</code> value with the actual
     * value in the path.
     * 
     * @param pPath
     *            the path to analyze and extract parameter values from.
     * @return a Map of all parameter values in this Template found in the
     *         <code>pPath</code> supplied.
     */
    public Map<String, String> extract(String pPath) {
        Matcher matcher = mValuePattern.matcher(pPath);
        Map<String, String> extracted = new LinkedHashMap<String, String>();
        // A path that does not match as a whole yields an empty map, not an exception.
        if (matcher.matches()) {
            int i = 1;
            for (String part : mVariables) {
                // Group i belongs to the i-th variable. A repeated name keeps the value of its
                // last group. A supplied pattern with fewer groups than variables makes group(i)
                // throw.
                extracted.put(part, matcher.group(i++));
            }
        }

        return extracted;
    }

    /**
     * Expand this template with replicated values encoded with
     * {@link URIUtil#encode(String)}.
     * 
     * @param pValues
     *            replicated values to be assigned to the template variables in
     *            the order they appear in both this template and the pValues
     *            list.
     * 
     * @return the expanded template with replicated values.
     * 
     * @exception IllegalArgumentException
     *                for no value replicaion for a given variable.
     */
    public String expand(List<?> pValues) {
        // Null elements are rejected here, before toString could be called on them.
        Validate.noNullElements(pValues, "No elements may be null");
        // The count is per occurrence, so a name that appears twice needs two list entries.
        if (mVariables.size() != pValues.size()) {
            throw new IllegalArgumentException(
                    String.format(
                            "Wrong number of arguments for template %s, expected %s; got %s",
                            mTemplate, mVariables.size(), pValues.size()));
        }

        Matcher matcher = TEMPLATE_NAMES_PATTERN.matcher(mTemplate);
        int i = 0;
        StringBuffer buf = new StringBuffer();
        while (matcher.find()) {
            // appendReplacement reads '$' and '\' in the replacement as group references and
            // escapes, so the encoded value is quoted.
            matcher.appendReplacement(buf,
                    Matcher.quoteReplacement(encode(pValues.get(i++).toString()).toString()));
        }
        matcher.appendTail(buf);
        return buf.toString();
    }

    /**
     * Expand this template with supplied values and
     * {@link Unset#FAIL fail} on unbound variables.
     * 
     * @param pValues
     *            values to be assigned to the template variables in this
     *            instance.
     * 
     * @return the expanded template with values replicated from the value map.
     * 
     * @exception IllegalArgumentException
     *                for no value replicaion for a given variable.
     * 
     * @see #expand(Map, Unset)
     */
    public String expand(Map<String, ?> pValues) {
        return expand(pValues, Unset.FAIL);
    }

    /**
     * Expand this template with supplied values.
     * 
     * @param pValues
     *            values to be assigned to the template variables in this
     *            instance.
     * 
     * @return the expanded template with values replicated from the value map.
     * 
     * @exception IllegalArgumentException
     *                for no value replicaion for a given variable and
     *                <code>pUnset</code> is {@link Unset#FAIL}.
     */
    public String expand(Map<String, ?> pValues, Unset pUnset) {
        Matcher matcher = TEMPLATE_NAMES_PATTERN.matcher(mTemplate);
        StringBuffer buf = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            Object value = pValues.get(key);
            // With EMPTY, missing and null-valued keys both expand to "", and the neighbouring
            // slashes stay in place.
            if (value == null && pUnset == Unset.EMPTY) {
                value = "";
            }

            // With IGNORE nothing is appended here, so the next appendReplacement or appendTail
            // copies the original "{name}" text through unchanged.
            if (value != null) {
                matcher.appendReplacement(buf,
                        Matcher.quoteReplacement(encode(value.toString()).toString()));
            } else if (pUnset == Unset.FAIL) {
                // Fails on the first missing variable, and the partly built result is discarded.
                throw new IllegalArgumentException(String.format(
                        "Argument \"%s\" missing for template %s", key,
                        mTemplate));
            }
        }
        matcher.appendTail(buf);
        return buf.toString();
    }

    /**
     * Use {@link #putValue(String, Object) replicated values} to replicate
     * template variables.
     * 
     * @param pUnset
     *            the action to take on unset variables.
     * 
     * @return an expanded template for all variables that have been
     *         {@link #putValue(String, Object) replicated}.
     * 
     * @see #expand(Map, Unset)
     */
    public String expand(Unset pUnset) {
        // Values set with putValue stay in effect across calls until clearValues, so each
        // expansion sees everything put so far.
        return expand(mValues, pUnset);
    }

    /**
     * Use {@link #putValue(String, Object) replicated values} to replicate
     * template variables.
     * <p>
     * Equivalent to <code>expand(Unset.FAIL)</code>.
     * 
     * @return an expanded template for all variables that have been
     *         {@link #putValue(String, Object) replicated}.
     * 
     * @see #expand(Map, Unset)
     */
    public String expand() {
        return expand(Unset.FAIL);
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("template=").append(mTemplate).append("\n");
        builder.append("variables=").append(mVariables).append("\n");
        return builder.toString();
    }

    /**
     * Encode a <code>pInput</code> string to be URI friendly.
     * <p>
     * This is meant to be used by implementations when
     * {@link #expand(Map, Unset) expanding} template.
     * 
     * @param pInput
     *            the string to encode.
     * 
     * @return the encoded string.
     */
    private String encode(String pInput) {
        return URIUtil.encode(pInput);
    }

    /**
     * Get the template used to initialize this instance.
     * 
     * @return the template.
     */
    public String getTemplate() {
        return mTemplate;
    }

    /**
     * See if a variable exists in this template.
     * 
     * @param pVariable
     *            the variable to locate.
     * 
     * @return <code>true</code> if the var exists, <code>false</code>
     *         otherwise.
     */
    public boolean containsVariable(String pVariable) {
        return mVariables.contains(pVariable);
    }

    /**
     * Replicate a value to a variable in this template.
     * 
     * @param pVariable
     *            the variable to set.
     * 
     * @param pValue
     *            the value to set.
     */
    public void putValue(String pVariable, Object pValue) {
        // The name is not checked against the template. Names the template lacks are ignored on
        // expansion, and a null value counts as unset.
        mValues.put(pVariable, pValue);
    }

    /**
     * Clear all replicated values.
     */
    public void clearValues() {
        mValues.clear();
    }

    /**
     * Get a list of all variables.
     * 
     * @return a possibly empty list of variables.
     */
    public List<String> getVariables() {
        // Read-only view of the live list, not a copy.
        return Collections.unmodifiableList(mVariables);
    }
}
