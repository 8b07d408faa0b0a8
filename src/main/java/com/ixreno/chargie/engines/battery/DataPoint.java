package com.ixreno.chargie.engines.battery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable record of one battery sample. The timestamp is fixed when the point is made and
 * survives a JSON round trip unchanged.
 */
class DataPoint {
    private final double batteryLevel;
    private final double degradation;
    private final double realCapacity;
    private final double temperature;
    private final long timestamp;

    public DataPoint(double batteryLevel, double degradation, double realCapacity, double temperature) {
        this.batteryLevel = batteryLevel;
        this.degradation = degradation;
        this.realCapacity = realCapacity;
        this.temperature = temperature;
        // The public constructor always stamps the current wall-clock time. Restoring saved points
        // goes through the private constructor so their original time is kept.
        this.timestamp = System.currentTimeMillis();
    }

    // Getters
    public double getBatteryLevel() {
        return batteryLevel;
    }

    public double getDegradation() {
        return degradation;
    }

    public double getRealCapacity() {
        return realCapacity;
    }

    public double getTemperature() {
        return temperature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("batteryLevel", batteryLevel);
        json.put("degradation", degradation);
        json.put("realCapacity", realCapacity);
        json.put("temperature", temperature);
        json.put("timestamp", timestamp);
        return json;
    }

    /**
     * A missing or non-numeric key throws JSONException, so a partial point is never built.
     */
    public static DataPoint fromJSON(JSONObject json) throws JSONException {
        double batteryLevel = json.getDouble("batteryLevel");
        double degradation = json.getDouble("degradation");
        double realCapacity = json.getDouble("realCapacity");
        double temperature = json.getDouble("temperature");
        long timestamp = json.getLong("timestamp");
        return new DataPoint(batteryLevel, degradation, realCapacity, temperature, timestamp);
    }

    private DataPoint(double batteryLevel, double degradation, double realCapacity, double temperature, long timestamp) {
        this.batteryLevel = batteryLevel;
        this.degradation = degradation;
        this.realCapacity = realCapacity;
        this.temperature = temperature;
        this.timestamp = timestamp;
    }
}
