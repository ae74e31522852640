/*
 * Exposes the content provider authority that the app uses.
 */
package dk.zalvevan.app;

public interface NatureAppIf {
    public String getProviderAuthName();	
}
