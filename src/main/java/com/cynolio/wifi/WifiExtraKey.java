package com.cynolio.wifi;

import java.io.Serializable;

/**
 * A key beyond the WifiFeature set: an int id, a label, a text value and an optional integer
 * value. Remotes dispatch on the text value.
 */
public class WifiExtraKey implements Serializable {

	public enum Type {
		BUTTON, SLIDER, TOGGLE
	}

	private int id;
	private String name;
	private String textValue;
	private int value;
	/**
	 * BUTTON unless set. minValue and maxValue both stay 0 until they are set.
	 */
	private Type type = Type.BUTTON;
	private int minValue;
	private int maxValue;

	public WifiExtraKey() {
	}

	public WifiExtraKey(int id, String name) {
		// The text value defaults to the name, so a key built from a name alone dispatches on that
		// name.
		this(id, name, name);
	}

	public WifiExtraKey(int id, String name, String textValue) {
		this.id = id;
		this.name = name;
		this.textValue = textValue;
	}

	public WifiExtraKey(int id, String name, String textValue, int value) {
		this(id, name, textValue);
		this.value = value;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public int getMinValue() {
		return minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * id, name and text value joined by '|', the form kept beside feature names.
	 */
	public String toSerializedString() {
		// Example: new WifiExtraKey(7, "Mute") gives "7|Mute|Mute". value, type and range are not
		// included. A '|' inside the name or text value is not escaped.
		return id + "|" + name + "|" + textValue;
	}

	@Override
	public String toString() {
		return toSerializedString();
	}
}
