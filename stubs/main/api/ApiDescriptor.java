package api;

/**
 * Stand-in for Play services' API options (not rebuilt here): marks what an API client is built
 * with, such as GoogleSignInOptions.
 */
public interface ApiDescriptor {
}
