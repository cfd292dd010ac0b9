package neo.nursery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "/Nursery" component: its layers become the configurators of the bus, the last one
 * dominant.
 */
public class Bootstrapper {

    private Configurator[] mLayers = new Configurator[0];

    public Configurator[] getLayers() {
        return mLayers;
    }

    public void setLayers(Configurator[] pLayers) {
        mLayers = pLayers;
    }

    public List<Configurator> getAllLayers() {
        return new ArrayList<Configurator>(Arrays.asList(mLayers));
    }

    @Override
    public String toString() {
        return "Bootstrapper " + Arrays.toString(mLayers);
    }
}
