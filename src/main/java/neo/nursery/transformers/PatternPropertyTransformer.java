/*
 * Compiles the raw text into a regular expression and turns PatternSyntaxException into
 * IllegalArgumentException. The text is not trimmed, so surrounding spaces become part of the
 * pattern.
 */
package neo.nursery.transformers;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PatternPropertyTransformer extends AbstractPropertyTransformer {

    @Override
    protected Object transform(String pValue) {
        try {
            return Pattern.compile(pValue);
        } catch (PatternSyntaxException e) {
            throw new IllegalArgumentException("'" + pValue + "' is not a valid regexp", e);
        }
    }
}
