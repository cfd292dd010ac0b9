package neo.nursery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A type of {@link Configurator} that represents multiple {@link Configurator}s.
 *
 * <p>When asked for {@link java.util.Properties} for a given component name, this class will iterate
 * over each delegate {@link Configurator}, calling {@link #getPropertiesFor(String)} on each in turn,
 * and return a Properties object that contains all the data from each of the delegate.  In other
 * words, a call to {@link #getPropertiesFor(String)} is equivalent to 
 * <code>new Properties.putAll( configurator.getPropertiesFor(String componentName) )</code>.
 * However, this is a little trickier in reality because there may be name clashes where the same
 * key is repeated in the delegates.  {@link #getPropertiesFor(String)} returns the union of the
 * {@link Properties} from each of its delegates such that a value from a Configurator that was 
 * added to this MultipleConfigurator later WINS over a value with an identical name from a
 * Configurator added earlier -- e.g. if there's a "db.username" key in <code>delegate1</code> and
 * also in <code>delegate2</code>, but <code>delegate1</code> got added to this MultipleConfigurator
 * first, then you get the value for "db.username" from <code>delegate2</code>.</p>
 *
 * <p>There are also convenience methods to designate a Configurator as "dominant" or "inferior",
 * for further clarity.</p>
 *
 * @see Configurator
 * @see #MultipleConfigurator(Configurator)
 * @see #addDominantConfigurator(Configurator)
 * @see #addInferiorConfigurator(Configurator)
 *
 */
public class MultipleConfigurator implements Configurator, AcceptsBusEventAggregator {
    /**
     * A list of Configurators. By default new items are added to the end of the list
     */
    private List<Configurator> configs;
    /**
     * Kept so that delegates added after setBusEventAggregator also receive the aggregator. It
     * stays null until that setter is called.
     */
    private BusEventAggregator mBusEventAggregator;

    /** 
     * Constructor.  Creates an empty MultipleConfigurator with no delegate Configurators
     */
    public MultipleConfigurator() {
        configs = new ArrayList<Configurator>();
    }

    /**
     * Constructor that takes and adds a single delegate Configurator.
     * To add additional Configurators, Use the various addXyzConfigurator(Configurator)
     * methods.
     *
     * @param c The delegate Configurator to initialise this MultipleConfigurator with.
     */
    public MultipleConfigurator(Configurator c) {
        this();
        // With an empty list, adding as dominant or as inferior gives the same result.
        this.addDominantConfigurator(c);
    }

    /**
     * Add a new Configurator to the list of delegates. "New" Configurators are added to the end
     * of the list, and thus "dominate" the earlier items in the list.
     *
     * @see #addInferiorConfigurator(Configurator)
     * @param config The delegate Configurator to add to the list.
     */
    public void addDominantConfigurator(Configurator config) {
        // Duplicates are kept, so a delegate added twice is queried twice and its second position
        // decides precedence.
        configs.add(config);
        // propagate to each Configurator as needed
        propagateBusEventAggregator();
    }

    /**
     * Add a new Configurator to the list of delegates, at the back of the queue (index = 0) -- in 
     * other words, this is the inferior of the lot. 
     * 
     * @see #addDominantConfigurator(Configurator)
     * @param config The delegate Configurator to add to the list.
     */
    public void addInferiorConfigurator(Configurator config) {
        // Index 0 is merged first by getPropertiesFor, so every other delegate overwrites its
        // values on a key clash.
        configs.add(0, config);
        // propagate to each Configurator as needed
        propagateBusEventAggregator();
    }

    /**
     * A helper method to propagate calls to setBusEventAggregator of this instance
     * to each Delegate Configurator, but only if the Delegate conforms to {@link AcceptsBusEventAggregator}.
     */
    private void propagateBusEventAggregator(){
        // This does nothing until an aggregator is set. Each call re-sends the aggregator to every
        // delegate, not only the new one, so the order of adding delegates and setting the
        // aggregator does not matter.
        if (mBusEventAggregator != null) {
            for (Configurator config : configs) {
                if (config instanceof AcceptsBusEventAggregator) {
                    ((AcceptsBusEventAggregator) config).setBusEventAggregator(mBusEventAggregator);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     *  The result is a union of all the Properties objects retrieved
     *  from each delegated {@link Configurator}, however this union is not a generic one -
     *  values from the delegates that were added to this {@link MultipleConfigurator} later
     *  WIN over values from the delegates added earlier where they have the same keys.
     * </p>
     * <p>
     * For example:
     * </p>
     * <pre>
     *     <code>
     *       MultipleConfigurator config = new MultipleConfigurator();
     *       config.addDominantConfigurator(new HashMapConfigurator("db.user = aaa","smtp.hostname = smtp-a"));
     *       config.addDominantConfigurator(new HashMapConfigurator("db.user = bbb","smtp.port = 8999"));
     *       config.getPropertiesFor("my-bus"); // returns "db.user = bbb", "smtp.hostname = smtp-a", "smtp.port = 8999"
     *     </code>
     * </pre>
     * <p>
     *  ...so notice how the final {@link Properties} returned has the union of the propertyNames
     *  from both {@link HashMapConfigurator}s, but values take their "priorities" from the delegate
     *  which was added to the MultipleConfigurator later.  Thus the merged String value for "db.user"
     *  is "bbb", NOT "aaa".
     * </p>
     */
    @Override
    public Properties getPropertiesFor(String name) throws BusException {
        Properties result = new Properties();
        // The order is essential because putAll overwrites existing keys, so the last delegate
        // wins. For example, [a: db.user=aaa, b: db.user=bbb] yields bbb. No delegates yields
        // empty Properties, and an exception from any delegate aborts the whole merge.
        for (Configurator config : configs) {
            Properties p = config.getPropertiesFor(name);
            result.putAll(p);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder();
        if ( isEmpty() ){
            sb.append( "MultipleConfigurator: no configurations configured (empty)" );
        } else {
            sb.append( "MultipleConfigurator (first one is dominant):\n");
            // This walks backwards so the dominant, last-added delegate prints first, matching the
            // header. Testing i != 0 avoids a trailing newline after the final entry.
            for (int i = configs.size()-1; i >= 0; i--) {
                Configurator configurator = configs.get(i);
                sb.append( configurator.toString() );
                if ( i != 0 ) sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Check to see if there are any Configurators available on this MultipleConfigurator
     * @return true if this instance is empty, false otherwise
     **/
    public boolean isEmpty(){
        return configs.size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBusEventAggregator(BusEventAggregator pBusEventAggregator) {
        mBusEventAggregator = pBusEventAggregator;
        propagateBusEventAggregator();
    }

    /**
     * @return Returns the configs.
     */
    protected List<Configurator> getConfigs() {
        // This is a read-only view, so callers cannot reorder or add delegates around the add
        // methods. Later additions still show through the view.
        return Collections.unmodifiableList( configs );
    }
}
