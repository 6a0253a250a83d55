package unnamed;

/**
 * The chosen music player, as stored under "music_player": app label, package and the class of its
 * media button receiver.
 */
public class MusicPlayerInfo {
    public String appName;
    public String packageName;
    public String className;
}
