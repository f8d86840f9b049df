// Part of the stand-in dispatch server (stubs/server; it replaces the taxi service's SOAP server,
// which cannot be had). The fixed data it answers from, read from stubs/data/addresses.txt,
// stubs/data/tariffs.txt and stubs/data/clients.txt: streets, houses, institutions, tariffs, pay
// methods, discount cards, options, the cars of its fleet and corporate clients; plus distance and
// pricing rules.
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {
    static final class Street {
        String id, name;
    }

    static final class House {
        String id, number;
        Street street;
        double lat, lon;
    }

    static final class Institution {
        String id, group, name, typeId, typeName;
        House house;
        double lat, lon;
    }

    static final class Tariff {
        String id, name, taxometerId, transClass, payIds, wheelchair, onlyNear, description;
        double boarding, perKm, minimum;
    }

    final Map<String, Street> streets = new LinkedHashMap<>();
    final Map<String, House> houses = new LinkedHashMap<>();
    final Map<String, String> groups = new LinkedHashMap<>();
    final List<Institution> institutions = new ArrayList<>();
    final List<Tariff> tariffs = new ArrayList<>();
    /** Other lines by kind (paymethod, mixpay, cardtype, option, car, corp): the fields after the kind. */
    private final Map<String, List<String[]>> other = new LinkedHashMap<>();

    Catalog(Path dir) throws IOException {
        for (String file : new String[] {"addresses.txt", "tariffs.txt", "clients.txt"}) {
            for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    add(line.split("\\|", -1));
                }
            }
        }
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "street":
                Street street = new Street();
                street.id = f[1];
                street.name = f[2];
                streets.put(street.id, street);
                break;
            case "house":
                House house = new House();
                house.id = f[1];
                house.street = streets.get(f[2]);
                house.number = f[3];
                house.lat = Double.parseDouble(f[4]);
                house.lon = Double.parseDouble(f[5]);
                houses.put(house.id, house);
                break;
            case "group":
                groups.put(f[1], f[2]);
                break;
            case "inst":
                Institution inst = new Institution();
                inst.id = f[1];
                inst.group = f[2];
                inst.name = f[3];
                inst.typeId = f[4];
                inst.typeName = f[5];
                inst.house = houses.get(f[6]);
                inst.lat = Double.parseDouble(f[7]);
                inst.lon = Double.parseDouble(f[8]);
                institutions.add(inst);
                break;
            case "tariff":
                Tariff tariff = new Tariff();
                tariff.id = f[1];
                tariff.name = f[2];
                tariff.taxometerId = f[3];
                tariff.transClass = f[4];
                tariff.payIds = f[5];
                tariff.wheelchair = f[6];
                tariff.onlyNear = f[7];
                tariff.boarding = Double.parseDouble(f[8]);
                tariff.perKm = Double.parseDouble(f[9]);
                tariff.minimum = Double.parseDouble(f[10]);
                tariff.description = f[11];
                tariffs.add(tariff);
                break;
            default:
                other.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, f.length));
        }
    }

    List<String[]> rows(String kind) {
        return other.getOrDefault(kind, List.of());
    }

    /** The row of the given kind whose first field is id, or null. */
    String[] row(String kind, String id) {
        for (String[] row : rows(kind)) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    /** A tariff by its Id or by its taximeter id (which one-point orders send). */
    Tariff tariff(String id) {
        for (Tariff tariff : tariffs) {
            if (tariff.id.equals(id) || tariff.taxometerId.equals(id)) {
                return tariff;
            }
        }
        return null;
    }

    Institution institution(String id) {
        for (Institution inst : institutions) {
            if (inst.id.equals(id)) {
                return inst;
            }
        }
        return null;
    }

    /** Houses by distance from the point, nearest first. */
    List<House> housesNear(double lat, double lon) {
        List<House> near = new ArrayList<>(houses.values());
        near.sort(Comparator.comparingDouble(h -> km(lat, lon, h.lat, h.lon)));
        return near;
    }

    /**
     * Price in whole roubles: boarding plus the distance rate, at least the minimum, plus the
     * options' prices; then the discount card's percent off. Returns {cost, cost before discount}.
     */
    long[] price(Tariff tariff, double km, List<String> optionIds, String discountCardTypeId) {
        double sum = Math.max(tariff.minimum, tariff.boarding + tariff.perKm * km);
        for (String id : optionIds) {
            String[] option = row("option", id);
            if (option != null) {
                sum += Double.parseDouble(option[2]);
            }
        }
        long full = Math.round(sum);
        String[] card = discountCardTypeId == null ? null : row("cardtype", discountCardTypeId);
        int percent = card == null ? 0 : Integer.parseInt(card[4]);
        return new long[] {Math.round(full * (100 - percent) / 100.0), full};
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Compass bearing in degrees from the first point to the second. */
    static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        return Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }
}
