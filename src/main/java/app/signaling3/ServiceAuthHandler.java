/*
 * Callback that receives a Credentials object; Credentials declares no members.
 */
package app.signaling3;

public interface ServiceAuthHandler {

    public interface Credentials {

    }

    void provideCredentials(Credentials credentials);
}
