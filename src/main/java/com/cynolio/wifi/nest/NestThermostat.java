/*
 * A serializable data holder for one thermostat's settings and readings, with a private field and
 * a plain getter/setter pair for each value. It performs no conversion, validation or derivation:
 * each getter returns the field as last set, or the field's default if it was never set. Celsius
 * and Fahrenheit values are kept in separate fields that nothing links, so a caller that changes
 * one unit must set the other too if both are read later. Because no field is transient, default
 * Java serialization writes every value shown here.
 */
package com.cynolio.wifi.nest;

import java.io.Serializable;

/**
 * Instances start with a full set of defaults rather than nulls or zeros, so a freshly constructed
 * object can be read right away without any setter having been called.
 */
public class NestThermostat implements Serializable {

    /**
     * Whole-number humidity; no range is enforced, so values below 0 or above 100 are stored as
     * given.
     */
    private int humidity = 40;
    /**
     * A free-form string; nothing here ties it to which of the paired _c or _f fields a caller
     * should read.
     */
    private String temperature_scale = "C";
    private boolean is_using_emergency_heat = false;
    private boolean has_fan = false;
    private boolean has_leaf = false;
    /**
     * Defaults to an empty string, not null, so it can be read without a null check until a caller
     * sets null.
     */
    private String device_id = "";
    private String name = "Nest Thermostat";
    private boolean can_heat = false;
    private boolean can_cool = false;
    /**
     * Any string is accepted; the code defines no set of allowed modes and does not compare the
     * mode with can_heat or can_cool.
     */
    private String hvac_mode = "heat";
    /**
     * Each temperature below comes as a _c and _f pair whose setters are independent: after
     * setTarget_temperature_c(20f), getTarget_temperature_f() still returns the default 72 until
     * it is set separately.
     */
    private float target_temperature_c = 21.5f;
    private float target_temperature_f = 72;
    /**
     * The high and low targets are not checked against each other, so a low above the high is
     * stored unchanged.
     */
    private float target_temperature_high_c = 25f;
    private float target_temperature_high_f = 77;
    private float target_temperature_low_c = 22f;
    private float target_temperature_low_f = 72;
    private float ambient_temperature_c = 24f;
    private float ambient_temperature_f = 76;
    /**
     * Away limits are a separate high/low pair from the target range; no setter moves one range
     * when the other changes.
     */
    private float away_temperature_high_c = 27.5f;
    private float away_temperature_high_f = 82;
    private float away_temperature_low_c = 10;
    private float away_temperature_low_f = 50;
    private boolean fan_timer_active = false;
    private String name_long = "Nest Thermostat";
    private boolean is_online = true;
    /**
     * Holds a reported state string, defaulting to "off", apart from hvac_mode; nothing keeps the
     * two consistent.
     */
    private String hvac_state = "off";

    public int getHumidity() {
        return humidity;
    }

    /**
     * Stores the argument unchanged, including negative values.
     */
    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public String getTemperature_scale() {
        return temperature_scale;
    }

    /**
     * Accepts any string, including null, which later replaces the "C" default in
     * getTemperature_scale().
     */
    public void setTemperature_scale(String temperature_scale) {
        this.temperature_scale = temperature_scale;
    }

    /**
     * Unlike the isHas_ and isCan_ getters, this name keeps the field's own spelling.
     */
    public boolean is_using_emergency_heat() {
        return is_using_emergency_heat;
    }

    public void setIs_using_emergency_heat(boolean is_using_emergency_heat) {
        this.is_using_emergency_heat = is_using_emergency_heat;
    }

    public boolean isHas_fan() {
        return has_fan;
    }

    public void setHas_fan(boolean has_fan) {
        this.has_fan = has_fan;
    }

    public boolean isHas_leaf() {
        return has_leaf;
    }

    public void setHas_leaf(boolean has_leaf) {
        this.has_leaf = has_leaf;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCan_heat() {
        return can_heat;
    }

    public void setCan_heat(boolean can_heat) {
        this.can_heat = can_heat;
    }

    public boolean isCan_cool() {
        return can_cool;
    }

    public void setCan_cool(boolean can_cool) {
        this.can_cool = can_cool;
    }

    public String getHvac_mode() {
        return hvac_mode;
    }

    public void setHvac_mode(String hvac_mode) {
        this.hvac_mode = hvac_mode;
    }

    public float getTarget_temperature_c() {
        return target_temperature_c;
    }

    public void setTarget_temperature_c(float target_temperature_c) {
        this.target_temperature_c = target_temperature_c;
    }

    public float getTarget_temperature_f() {
        return target_temperature_f;
    }

    public void setTarget_temperature_f(float target_temperature_f) {
        this.target_temperature_f = target_temperature_f;
    }

    public float getTarget_temperature_high_c() {
        return target_temperature_high_c;
    }

    public void setTarget_temperature_high_c(float target_temperature_high_c) {
        this.target_temperature_high_c = target_temperature_high_c;
    }

    public float getTarget_temperature_high_f() {
        return target_temperature_high_f;
    }

    public void setTarget_temperature_high_f(float target_temperature_high_f) {
        this.target_temperature_high_f = target_temperature_high_f;
    }

    public float getTarget_temperature_low_c() {
        return target_temperature_low_c;
    }

    /**
     * No comparison with target_temperature_low_f or the high fields; for example, setting 26
     * while the high stays at 25 is accepted as is.
     */
    public void setTarget_temperature_low_c(float target_temperature_low_c) {
        this.target_temperature_low_c = target_temperature_low_c;
    }

    public float getTarget_temperature_low_f() {
        return target_temperature_low_f;
    }

    public void setTarget_temperature_low_f(float target_temperature_low_f) {
        this.target_temperature_low_f = target_temperature_low_f;
    }

    public float getAmbient_temperature_c() {
        return ambient_temperature_c;
    }

    public void setAmbient_temperature_c(float ambient_temperature_c) {
        this.ambient_temperature_c = ambient_temperature_c;
    }

    public float getAmbient_temperature_f() {
        return ambient_temperature_f;
    }

    public void setAmbient_temperature_f(float ambient_temperature_f) {
        this.ambient_temperature_f = ambient_temperature_f;
    }

    public float getAway_temperature_high_c() {
        return away_temperature_high_c;
    }

    public void setAway_temperature_high_c(float away_temperature_high_c) {
        this.away_temperature_high_c = away_temperature_high_c;
    }

    public float getAway_temperature_high_f() {
        return away_temperature_high_f;
    }

    public void setAway_temperature_high_f(float away_temperature_high_f) {
        this.away_temperature_high_f = away_temperature_high_f;
    }

    public float getAway_temperature_low_c() {
        return away_temperature_low_c;
    }

    public void setAway_temperature_low_c(float away_temperature_low_c) {
        this.away_temperature_low_c = away_temperature_low_c;
    }

    public float getAway_temperature_low_f() {
        return away_temperature_low_f;
    }

    public void setAway_temperature_low_f(float away_temperature_low_f) {
        this.away_temperature_low_f = away_temperature_low_f;
    }

    public boolean isFan_timer_active() {
        return fan_timer_active;
    }

    public void setFan_timer_active(boolean fan_timer_active) {
        this.fan_timer_active = fan_timer_active;
    }

    public String getName_long() {
        return name_long;
    }

    public void setName_long(String name_long) {
        this.name_long = name_long;
    }

    /**
     * Defaults to true, so a device counts as online until a caller sets it otherwise.
     */
    public boolean is_online() {
        return is_online;
    }

    public void setIs_online(boolean is_online) {
        this.is_online = is_online;
    }

    public String getHvac_state() {
        return hvac_state;
    }

    /**
     * Replaces the state string as given; hvac_mode is left unchanged.
     */
    public void setHvac_state(String hvac_state) {
        this.hvac_state = hvac_state;
    }
}
