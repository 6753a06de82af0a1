package com.torrorex;

/**
 * The config: section of application.yml; url is the location of the extension YAML.
 */
public class SettingProperties {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
