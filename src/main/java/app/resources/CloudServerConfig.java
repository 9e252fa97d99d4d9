package app.resources;

import app.ui.Titled;

public class CloudServerConfig implements Titled {
    @Override
    public String getTitle() {
        return "https://server.example/";
    }
}
