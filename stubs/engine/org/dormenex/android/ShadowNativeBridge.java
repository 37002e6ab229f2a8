/*
 * Stand-in for the game's native library (libmain, with SDL3) behind NativeBridge, as a Robolectric
 * shadow registered in robolectric.properties. It loads no library and works from the files and
 * bytes it is given, in plain formats: carmodels.dat holds MODEL=Display name lines, and a save
 * container holds key=value lines: money=N, respect=eight comma-separated ints and
 * garage=comma-separated car models.
 */
package org.dormenex.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.dormenex.android.NativeBridge", isInAndroidSdk = false)
public final class ShadowNativeBridge {
    /** Replaces the block that loads the native libraries. */
    @Implementation
    protected static void __staticInitializer__() {}

    /** Checks the game data and counts the active packages (no "disabled" marker) in modsRoot. */
    @Implementation
    protected static String validate(String gameRoot, String modsRoot) {
        List<String> missing = new ArrayList<>();
        if (find(new File(gameRoot), "tracks") == null) missing.add("tracks/");
        for (String name : new String[] {"carmodels.dat", "scripts.dat"})
            if (find(new File(gameRoot), name) == null) missing.add(name);
        if (!missing.isEmpty()) return "Game data is incomplete, missing " + String.join(", ", missing);
        return "OK: game data complete, " + active(modsRoot).size() + " active mod packages";
    }

    @Implementation
    protected static String saveCatalog(String root, boolean mod) throws IOException {
        JSONArray cars = new JSONArray();
        try {
            for (Map.Entry<String, String> car : roster(root, mod).entrySet())
                cars.put(new JSONObject().put("model", car.getKey()).put("name", car.getValue()));
            return new JSONObject().put("root", new File(root, mod ? "ModSaves" : "saves").getPath())
                    .put("cars", cars).toString();
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    @Implementation
    protected static String inspectSave(String root, boolean mod, byte[] container) throws IOException {
        Map<String, String> save = read(container);
        Map<String, String> cars = roster(root, mod);
        JSONArray respect = new JSONArray(), garage = new JSONArray();
        for (int value : respect(save)) respect.put(value);
        for (String model : garage(save)) garage.put(cars.getOrDefault(model, model));
        try {
            return new JSONObject().put("money", money(save)).put("respect", respect)
                    .put("garage", garage).toString();
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /** Sets the balance and the eight respect values and adds the models to the garage. */
    @Implementation
    protected static byte[] editSave(String root, boolean mod, byte[] container, int balance,
            int[] respect, String[] models) throws IOException {
        Map<String, String> save = read(container);
        Map<String, String> cars = roster(root, mod);
        List<String> garage = new ArrayList<>(garage(save));
        for (String model : models) {
            if (!cars.containsKey(model)) throw new IOException("Unknown car model: " + model);
            garage.add(model);
        }
        save.put("money", Integer.toString(balance));
        save.put("respect", Arrays.toString(respect).replaceAll("[\\[\\] ]", ""));
        save.put("garage", String.join(",", garage));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> line : save.entrySet())
            text.append(line.getKey()).append('=').append(line.getValue()).append('\n');
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The car roster: the game's carmodels.dat and, with mods, each active package's. */
    private static Map<String, String> roster(String root, boolean mod) throws IOException {
        Map<String, String> cars = new LinkedHashMap<>();
        List<File> sources = new ArrayList<>();
        sources.add(new File(root, "game"));
        if (mod) sources.addAll(active(new File(root, "mods").getPath()));
        for (File folder : sources) {
            File file = find(folder, "carmodels.dat");
            if (file != null) cars.putAll(pairs(Files.readAllBytes(file.toPath())));
        }
        return cars;
    }

    private static List<File> active(String modsRoot) {
        List<File> result = new ArrayList<>();
        File[] children = modsRoot.isEmpty() ? null : new File(modsRoot).listFiles();
        if (children != null) for (File child : children)
            if (new File(child, "mod.ini").isFile() && !new File(child, "disabled").exists()) result.add(child);
        return result;
    }

    /** Finds a child by name, ignoring case, as the game does. */
    private static File find(File folder, String name) {
        File[] children = folder.listFiles();
        if (children != null) for (File child : children)
            if (child.getName().toLowerCase(Locale.ROOT).equals(name)) return child;
        return null;
    }

    private static Map<String, String> read(byte[] container) throws IOException {
        Map<String, String> save = pairs(container);
        money(save);
        respect(save);
        if (!save.containsKey("garage")) throw new IOException("Unreadable save: no garage");
        return save;
    }

    /** The key=value lines of a carmodels.dat or a save container, in order. */
    private static Map<String, String> pairs(byte[] text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String line : new String(text, StandardCharsets.UTF_8).split("\\R")) {
            int split = line.indexOf('=');
            if (split > 0) pairs.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
        }
        return pairs;
    }

    private static int money(Map<String, String> save) throws IOException {
        try {
            return Integer.parseInt(save.getOrDefault("money", ""));
        } catch (NumberFormatException error) {
            throw new IOException("Unreadable save: no money");
        }
    }

    private static int[] respect(Map<String, String> save) throws IOException {
        String[] values = save.getOrDefault("respect", "").split(",");
        if (values.length != 8) throw new IOException("Unreadable save: respect needs 8 values");
        int[] result = new int[8];
        try {
            for (int index = 0; index < 8; index++) result[index] = Integer.parseInt(values[index].trim());
        } catch (NumberFormatException error) {
            throw new IOException("Unreadable save: respect needs 8 values");
        }
        return result;
    }

    private static List<String> garage(Map<String, String> save) {
        String value = save.get("garage");
        return value.isEmpty() ? new ArrayList<>() : Arrays.asList(value.split(","));
    }
}
