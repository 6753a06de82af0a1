/*
 * Holds the yvan.capture.* settings. enable switches the whole feature on, wsAddress is the
 * WebSocket endpoint path, token is the handshake secret, and filterPattern and ignore choose
 * which requests the filter records. The three template strings are printed in the filter's
 * startup banner. equals, hashCode and toString cover all eight fields, and the ignore array is
 * compared, hashed and printed element by element.
 */
package com.torrorex.platform.capture;

import java.util.Arrays;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = CaptureProperties.PREFIX)
public class CaptureProperties {

    public static final String PREFIX = "yvan.capture";

    private String wsAddress;
    /**
     * Boxed, so an unset value stays null. The configuration class is activated only when the
     * property string is exactly "true".
     */
    private Boolean enable;
    /**
     * Compared with the token query parameter during the WebSocket handshake. When null or empty,
     * every handshake is refused.
     */
    private String token;
    private String filterPattern;
    /**
     * Ant-style patterns. A request whose URI matches any of them passes through without capture.
     */
    private String[] ignore;
    private String postJsonTemplate;
    private String postFormTemplate;
    private String getMethodTemplate;

    public String getWsAddress() {
        return this.wsAddress;
    }

    public Boolean getEnable() {
        return this.enable;
    }

    public String getToken() {
        return this.token;
    }

    public String getFilterPattern() {
        return this.filterPattern;
    }

    public String[] getIgnore() {
        return this.ignore;
    }

    public String getPostJsonTemplate() {
        return this.postJsonTemplate;
    }

    public String getPostFormTemplate() {
        return this.postFormTemplate;
    }

    public String getGetMethodTemplate() {
        return this.getMethodTemplate;
    }

    public void setWsAddress(String wsAddress) {
        this.wsAddress = wsAddress;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setFilterPattern(String filterPattern) {
        this.filterPattern = filterPattern;
    }

    public void setIgnore(String[] ignore) {
        this.ignore = ignore;
    }

    public void setPostJsonTemplate(String postJsonTemplate) {
        this.postJsonTemplate = postJsonTemplate;
    }

    public void setPostFormTemplate(String postFormTemplate) {
        this.postFormTemplate = postFormTemplate;
    }

    public void setGetMethodTemplate(String getMethodTemplate) {
        this.getMethodTemplate = getMethodTemplate;
    }

    /**
     * Compares the fields in a fixed order and stops at the first difference. The canEqual check
     * lets a subclass that overrides it refuse equality with a plain instance, which keeps the
     * relation symmetric.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CaptureProperties)) return false;
        final CaptureProperties other = (CaptureProperties) o;
        if (!other.canEqual(this)) return false;
        final Object this$enable = this.getEnable();
        final Object other$enable = other.getEnable();
        // Two nulls count as equal, while null and non-null differ. The same pattern repeats for
        // every object field below.
        if (this$enable == null ? other$enable != null : !this$enable.equals(other$enable)) return false;
        final Object this$wsAddress = this.getWsAddress();
        final Object other$wsAddress = other.getWsAddress();
        if (this$wsAddress == null ? other$wsAddress != null : !this$wsAddress.equals(other$wsAddress)) return false;
        final Object this$token = this.getToken();
        final Object other$token = other.getToken();
        if (this$token == null ? other$token != null : !this$token.equals(other$token)) return false;
        final Object this$filterPattern = this.getFilterPattern();
        final Object other$filterPattern = other.getFilterPattern();
        if (this$filterPattern == null ? other$filterPattern != null : !this$filterPattern.equals(other$filterPattern))
            return false;
        // deepEquals compares contents, so two separate arrays {"/a"} and {"/a"} are equal even
        // though == would say otherwise.
        if (!Arrays.deepEquals(this.getIgnore(), other.getIgnore())) return false;
        final Object this$postJsonTemplate = this.getPostJsonTemplate();
        final Object other$postJsonTemplate = other.getPostJsonTemplate();
        if (this$postJsonTemplate == null ? other$postJsonTemplate != null : !this$postJsonTemplate.equals(other$postJsonTemplate))
            return false;
        final Object this$postFormTemplate = this.getPostFormTemplate();
        final Object other$postFormTemplate = other.getPostFormTemplate();
        if (this$postFormTemplate == null ? other$postFormTemplate != null : !this$postFormTemplate.equals(other$postFormTemplate))
            return false;
        final Object this$getMethodTemplate = this.getGetMethodTemplate();
        final Object other$getMethodTemplate = other.getGetMethodTemplate();
        if (this$getMethodTemplate == null ? other$getMethodTemplate != null : !this$getMethodTemplate.equals(other$getMethodTemplate))
            return false;
        return true;
    }

    /**
     * Returns true for any CaptureProperties instance. A subclass that adds fields would override
     * this to require its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CaptureProperties;
    }

    /**
     * Folds each field into the result with multiplier 59, using 43 for null. It uses the same
     * fields as equals, so equal objects hash equally.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $enable = this.getEnable();
        // For example, with enable null, the result becomes 1*59 + 43 = 102 before the next field
        // is folded in.
        result = result * PRIME + ($enable == null ? 43 : $enable.hashCode());
        final Object $wsAddress = this.getWsAddress();
        result = result * PRIME + ($wsAddress == null ? 43 : $wsAddress.hashCode());
        final Object $token = this.getToken();
        result = result * PRIME + ($token == null ? 43 : $token.hashCode());
        final Object $filterPattern = this.getFilterPattern();
        result = result * PRIME + ($filterPattern == null ? 43 : $filterPattern.hashCode());
        // deepHashCode hashes the array contents and gives 0 for a null array.
        result = result * PRIME + Arrays.deepHashCode(this.getIgnore());
        final Object $postJsonTemplate = this.getPostJsonTemplate();
        result = result * PRIME + ($postJsonTemplate == null ? 43 : $postJsonTemplate.hashCode());
        final Object $postFormTemplate = this.getPostFormTemplate();
        result = result * PRIME + ($postFormTemplate == null ? 43 : $postFormTemplate.hashCode());
        final Object $getMethodTemplate = this.getGetMethodTemplate();
        result = result * PRIME + ($getMethodTemplate == null ? 43 : $getMethodTemplate.hashCode());
        return result;
    }

    public String toString() {
        // Arrays.deepToString prints ignore as, for example, [/a, /b], or as null when unset.
        return "CaptureProperties(wsAddress=" + this.getWsAddress() + ", enable=" + this.getEnable() + ", token=" + this.getToken() + ", filterPattern=" + this.getFilterPattern() + ", ignore=" + Arrays.deepToString(this.getIgnore()) + ", postJsonTemplate=" + this.getPostJsonTemplate() + ", postFormTemplate=" + this.getPostFormTemplate() + ", getMethodTemplate=" + this.getGetMethodTemplate() + ")";
    }
}
