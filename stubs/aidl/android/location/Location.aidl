// Stands in for the platform's framework.aidl declaration of android.location.Location (the
// Android SDK's framework.aidl, which Debian does not package), so aidl knows it is a parcelable.
package android.location;

parcelable Location;
