/*
 * Stand-in for the cloud's appliance property files, for the three models of the app's demo mode
 * (AY-N28X-W, KILP100, AY-N22P-W). It adds their spec lines under app/static/air/property/, where
 * the splash screen downloads every model's line (SpecLoader) and stores it (PrefStore). The demo
 * screens read them through Appliance.readProperty(): the year code in byte 4, bit 5 of byte 7
 * for the combined air conditioner with air cleaning, which opens its own demo screen, and the
 * air purifier's features from byte 8 on.
 */
package standin;

public class DemoSpecFiles {
    static final String DIR = "app/static/air/property/";

    /** The spec file: "eoj,year,model,property,option" a line. */
    public static final String SPEC_CSV =
            line("AY-N28X-W", "0000000000")
            + line("AY-N22P-W", "2000000000")
            + line("KILP100", "0060100044");

    /** A 32-byte property: year code 21 in byte 4, bytes 7 to 11 as given, valueC 02 in byte 29. */
    private static String line(String model, String bytes7to11) {
        StringBuilder property = new StringBuilder("00000000" + "21" + "0000" + bytes7to11);
        while (property.length() < 58) property.append('0');
        property.append("02");
        while (property.length() < 64) property.append('0');
        return "demo,2021," + model + "," + property + ",0\r\n";
    }

    /** Adds the demo spec file to the files the server serves, and its line to spec_versions.csv. */
    public static void addTo(CloudServer server) {
        String versions = server.files.get(DIR + "spec_versions.csv");
        server.files.put(DIR + "spec_versions.csv", (versions == null ? "" : versions) + "demo,1,spec_demo.csv\r\n");
        server.files.put(DIR + "spec_demo.csv", SPEC_CSV);
    }
}
