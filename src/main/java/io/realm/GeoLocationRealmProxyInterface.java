/*
 * Accessor pairs for two double fields, longitude and latitude.
 */
package io.realm;

public interface GeoLocationRealmProxyInterface {
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
}
