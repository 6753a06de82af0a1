/*
 * Builds a Spring environment from YAML configuration. It loads classpath application.yml, adds
 * the profile file when a profile is active, and optionally merges an external configuration
 * described under a top-level "config" key. The resulting tree is flattened into dotted keys and
 * placed first in a new servlet environment. Control runs getRemoteEnv, readApplicationConfig,
 * getBaseApplicationConfig, getExtConfig, then translate. The only instance state is the argument
 * list given to the constructor.
 */
package com.torrorex.spring;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.torrorex.JsonWapper;
import com.torrorex.SettingProperties;
import com.torrorex.YvanUtil;
import com.torrorex.platform.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.web.context.support.StandardServletEnvironment;

//通过配置中心的配置文件，构建特定（读取配置中心的配置服务包，读取config.*配置）环境，并且返回该环境，
public class ConfigClient {
    //本地默认配置目录
    private static final String CONFIG_DIR_PATH = "classpath:";

    /**
     * Profile files are named prefix + profile + suffix, so profile "dev" gives
     * classpath:application-dev.yml.
     */
    private static final String APPLICATION_FILE_PREFIX = "application-";
    private static final String APPLICATION_FILE_SUFFIX = ".yml";
    private static final String APPLICATION_FILE_NAME = "application.yml";

    /**
     * Stays null when built without arguments or with an empty array; getBaseApplicationConfig
     * checks for null before scanning.
     */
    private List<String> extArgsList = null;

    public ConfigClient() {
    }

    public ConfigClient(String[] args) {
        if (args != null && args.length > 0) {
            // Arrays.asList returns a fixed-size view backed by the array, so later changes to the
            // array show through.
            extArgsList = Arrays.asList(args);
        }
    }


    /**
     * sourceName only names the property source; addFirst gives it precedence over the system and
     * environment sources the new environment already holds.
     */
    public ConfigurableEnvironment getRemoteEnv(String sourceName) {
        ConfigurableEnvironment environment = new StandardServletEnvironment();

        Properties properties = new Properties();

        //读取文件完成基于数据中心的配置构建
        Map<String, String> setting = this.readApplicationConfig();
        for (String key : setting.keySet()) {
            properties.setProperty(key, setting.get(key));
        }
        environment.getPropertySources().addFirst(new PropertiesPropertySource(sourceName, properties));
        return environment;
    }

    public JsonNode getBaseApplicationConfig() {
        return getBaseApplicationConfig(this.extArgsList);
    }

    /**
     * The profile comes from the arguments first and from application.yml only when no argument
     * supplies one.
     */
    public JsonNode getBaseApplicationConfig(List<String> argsList) {

        //读取基础配置
        List<String> localConfigs = new ArrayList<>();
        String baseConfigPath = CONFIG_DIR_PATH + APPLICATION_FILE_NAME;
        JsonWapper base = YvanUtil.loadYamlResource(baseConfigPath);
        localConfigs.add(baseConfigPath);

        //基于当前配置、执行配置（启动命令）
        String activeApplicationConfig = "";

        //尝试从启动参数获取当前运行环境
        if (argsList != null) {
            // The loop does not break, so when several arguments match the last one wins;
            // "--spring.profiles.active=dev" yields "dev".
            for (String arg : argsList) {
                if (arg.contains("--spring.profiles.active=")) {
                    activeApplicationConfig = arg.substring("--spring.profiles.active=".length());
                }
            }
        }

        // Three layouts are tried in order and the first key found wins.
        if (StringUtils.isNullOrEmpty(activeApplicationConfig)) {
            if (base.contains("spring.profiles.active")) {
                //兼容手工将完整key-value放到properties中或者yml中的第一级
                activeApplicationConfig = base.asStr("spring.profiles.active");
            } else if (base.contains("spring", "profiles.active")) {
                //key-value在spring下，构成：{spring:{profiles.active:xxx}} 格式
                activeApplicationConfig = base.asStr("spring", "profiles.active");
            } else if (base.contains("spring", "profiles", "active")) {
                //key-value在spring下，构成：{spring:{{profiles:{active:xxx}}} 非常常见的标准格式
                activeApplicationConfig = base.asStr("spring", "profiles", "active");
            }
        }
        // A blank profile leaves only the base file in the list.
        if (StringUtils.isNotBlank(activeApplicationConfig)) {
            localConfigs.add(CONFIG_DIR_PATH + APPLICATION_FILE_PREFIX + activeApplicationConfig + APPLICATION_FILE_SUFFIX);
        }
        // The list holds the base path first, then the profile path if one was resolved.
        return YvanUtil.readYamlNode(localConfigs);
    }

    //config 表达式为EL,尝试获取其中文件文件配置
    public JsonNode getExtConfig(JsonNode baseConfig) {
        // Stays null when the base tree has no "config" key, and the caller then uses the base
        // tree alone.
        JsonNode extNodeConfig = null;
        JsonWapper jwBaseConfig = YvanUtil.node2Wapper(baseConfig);
        if (jwBaseConfig.contains("config")) {
            // The "config" subtree is bound to SettingProperties, whose URL is printed to standard
            // output before the external configuration is read.
            SettingProperties baseLocal = jwBaseConfig.asObject(SettingProperties.class, "config");
            System.out.println(baseLocal.getUrl());
            extNodeConfig = YvanUtil.readYamlInner(baseLocal);
        }
        return extNodeConfig;
    }


    private Map<String, String> readApplicationConfig() {
        JsonNode baseConfig = getBaseApplicationConfig();
        JsonNode extConfig = getExtConfig(baseConfig);
        JsonNode allConfig = baseConfig;
        // Merging happens only when an external tree was found.
        if (extConfig != null) {
            allConfig = YvanUtil.merge(baseConfig, extConfig);
        }
        // A LinkedHashMap keeps the keys in tree traversal order.
        Map<String, String> envMap = new LinkedHashMap<>();
        translate(allConfig, "", envMap);
        return envMap;
    }

    /**
     * Flattens nested objects into dotted keys, for example {spring:{redis:{host:h}}} becomes
     * "spring.redis.host" = "h". Array elements are walked under the same key without an index, so
     * a later element's field replaces an earlier one: servers:[{port:1},{port:2}] gives
     * servers.port=2. Scalar array elements have no field names and add nothing.
     */
    private void translate(JsonNode config, String parent, Map<String, String> envMap) {
        Iterator<String> fieldNames = config.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();

            String parentNames;
            // At the root the parent is empty, so no leading dot is added.
            if (parent.length() > 0) {
                parentNames = parent + "." + fieldName;
            } else {
                parentNames = fieldName;
            }

            JsonNode child = config.get(fieldName);
            if (child.isObject() || child.isArray()) {
                if (child != null && child.isObject()) {
                    translate(child, parentNames, envMap);
                } else if (child != null && child.isArray()) {
                    for (JsonNode node : child) {
                        translate(node, parentNames, envMap);
                    }
                } else if (child instanceof ObjectNode) {
                    translate(child, parentNames, envMap);
                } else {
                    System.out.println("config client translate with unknown child type,ignore it");
                }
            } else if (child.isNull()) {
                System.out.println(parentNames + " value is null,ignore it");
            } else {
                // Scalars become text, so true becomes "true" and 8080 becomes "8080".
                envMap.put(parentNames, child.asText());
            }
        }
    }
}
