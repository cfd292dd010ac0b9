/*
 * Converts between strings and Integers. Parsing null or non-numeric text throws
 * NumberFormatException, and a null Integer becomes the text "null".
 */
package neo.util.collection;

public class StringIntegerTransformer extends TwoWayTransformer<String, Integer> {

    public StringIntegerTransformer() {
        super(String.class, Integer.class);
    }
    
    @Override
    protected Integer fromAtoB(String pString) {
        return new Integer(pString);
    }

    @Override
    protected String fromBtoA(Integer pInteger) {
        return String.valueOf(pInteger);
    }
}
