package acti.tool.onvif;

/**
 * A media profile of an ONVIF device: its display name and the token that selects it.
 */
public class MediaProfile {

    private String name;
    private String token;

    public MediaProfile(String name, String token) {
        this.name = name;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }
}
