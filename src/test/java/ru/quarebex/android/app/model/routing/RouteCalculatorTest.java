package ru.quarebex.android.app.model.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quarebex.android.app.helpers.UnzipAssetFile;
import ru.quarebex.android.app.model.domain.LatLon;

/** Routes on the road graph that ships in the assets, unzipped as the app does it. */
@RunWith(RobolectricTestRunner.class)
public class RouteCalculatorTest {
    private static final LatLon WEST = new LatLon(44.950, 34.080);
    private static final LatLon EAST = new LatLon(44.950, 34.120);
    private static final LatLon FAR_FROM_ROADS = new LatLon(44.500, 33.500);

    private RouteCalculator calculator() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "routing");
        new UnzipAssetFile("routing/graph.zip", folder.getPath() + File.separator, RuntimeEnvironment.getApplication()).execute();
        return new RouteCalculator(new File(folder, "graph-gh"));
    }

    @Test
    public void routeAlongAStreetHasItsLength() throws Exception {
        RouteCalculationResult route = calculator().calculateRoutePath(WEST, EAST);
        // 0.04 degrees of longitude at latitude 44.95 are about 3152 m.
        assertEquals(3152, route.getDistance(), 25);
        assertEquals(EAST, route.getToPoint());
    }

    @Test
    public void closestOfSeveralIsTheShortestRoute() throws Exception {
        LatLon town = new LatLon(45.030, 34.600);
        RouteCalculationResult route = calculator().calculateRouteFromSelected(WEST, Arrays.asList(town, EAST, FAR_FROM_ROADS));
        assertEquals(EAST, route.getToPoint());
    }

    @Test
    public void unreachablePointGivesNullAndMinusOne() throws Exception {
        RouteCalculator calculator = calculator();
        assertNull(calculator.calculateRoutePath(WEST, FAR_FROM_ROADS));
        HashMap<LatLon, Double> distances = calculator.calculateRouteDistance(WEST, new LatLon[] { EAST, FAR_FROM_ROADS });
        assertEquals(-1, distances.get(FAR_FROM_ROADS), 0);
        assertEquals(3152, distances.get(EAST), 25);
    }

    @Test(expected = IOException.class)
    public void unzipOfAMissingAssetFails() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing");
        new UnzipAssetFile("routing/missing.zip", folder.getPath() + File.separator, RuntimeEnvironment.getApplication()).execute();
    }
}
