package neo.nursery;

/**
 * A {@link Configurator} that reads its data from a {@link Depot}.
 */
public interface DepotConfigurator extends Configurator {

    Depot getDepot();
}
