/*
 * Shared constant limits for short name and short description lengths; the class is abstract, so
 * it is not instantiated.
 */
package models;

public abstract class LengthSettings {
	public static final int SHORTNAMELENGTH = 14;
	public static final int SHORTDESCRIPTIONLENGTH = 37;
}
