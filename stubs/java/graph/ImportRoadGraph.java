// Builds the stand-in road graph: the real road data can't be had, so the hand-made
// stubs/routing/roads.osm is imported with GraphHopper's OSM reader (the version RouteCalculator
// loads) and zipped, folder entry first, into the app's assets for UnzipAssetFile.
// Run: mvn -q compile exec:java -Dexec.mainClass=graph.ImportRoadGraph -Dexec.classpathScope=compile
package graph;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.util.CmdArgs;

public class ImportRoadGraph {
    public static void main(String[] args) throws Exception {
        File graph = Files.createTempDirectory("graph").resolve("graph-gh").toFile();
        GraphHopperOSM hopper = new GraphHopperOSM();
        hopper.init(new CmdArgs()
                .put("datareader.file", "stubs/routing/roads.osm")
                .put("graph.location", graph.getPath())
                .put("graph.flag_encoders", "car")
                .put("prepare.ch.weightings", "fastest")
                .put("prepare.min_network_size", 0)
                .put("graph.dataaccess.segment_size", 4096));
        hopper.importOrLoad();
        hopper.close();

        File zip = new File("src/main/assets/routing/graph.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(graph.getName() + "/"));
            for (File file : graph.listFiles()) {
                out.putNextEntry(new ZipEntry(graph.getName() + "/" + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        System.out.println("wrote " + zip);
    }
}
