/*
 * Gender as one of three constants, with UNKNOWN as the third.
 */
package app.catalog.common;

public enum Gender {
    MALE,
    FEMALE,
    UNKNOWN
}
