package app.metadata;

/**
 * Stand-in for Play services' Drive metadata cleaner type (not rebuilt here), under the name
 * FieldRegistry.registerCleaner gives it: FieldRegistry keys cleaners by getKey().
 */
public interface AchievementConfig {
   String getKey();
}
