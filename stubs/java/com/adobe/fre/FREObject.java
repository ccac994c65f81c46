// Stand-in for the Adobe AIR runtime's FREObject (com.adobe.fre): holds one ActionScript value.
// Reading a value as the wrong type throws, as the runtime's type mismatch does.
package com.adobe.fre;

public class FREObject {
	private final Object mValue;

	private FREObject(Object value) {
		mValue = value;
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public String getAsString() {
		return (String) as(String.class);
	}

	public int getAsInt() {
		Number n = (Number) as(Number.class);
		if (n.doubleValue() != n.intValue()) {
			throw new IllegalStateException("type mismatch: " + mValue + " is not an int");
		}
		return n.intValue();
	}

	public boolean getAsBool() {
		return (Boolean) as(Boolean.class);
	}

	private Object as(Class<?> type) {
		if (!type.isInstance(mValue)) {
			throw new IllegalStateException("type mismatch: " + mValue + " is not a " + type.getSimpleName());
		}
		return mValue;
	}

	@Override
	public String toString() {
		return String.valueOf(mValue);
	}
}
