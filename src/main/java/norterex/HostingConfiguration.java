package norterex;

/**
 * One hosting account: its name, and the server URL, user and token it connects with.
 */
public class HostingConfiguration {
    private String name;
    private String url;
    private String user;
    private String token;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The account as one string: the user at the server URL.
     */
    public String accountKey() {
        return user + "@" + url;
    }
}
