/*
 * Builds an Elasticsearch TransportClient bean from a comma-separated address list and an optional
 * cluster name. The client is kept in a static field shared across instances.
 */
package com.torrorex.spring.autoconfig;

import com.torrorex.Conv;
import com.torrorex.platform.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

public class EsAutoConfiguration {
    /**
     * Both properties default to empty strings when absent.
     */
    @Value("${jzt.es.cluster-name:}")
    public String clusterName;

    @Value("${jzt.es.transport-address:}")
    public String transportAddress;

    /**
     * Holds the last client built; with no addresses configured, the bean method returns this
     * field unchanged.
     */
    public static TransportClient client = null;

    @Bean
    public TransportClient transportClient() {
        if (StringUtils.isNullOrEmpty(transportAddress)) {
           return client;
        }
        Settings settings;
        // Without a cluster name, any cluster is accepted; with one, cluster.name is set and
        // checked. Sniffing is on in both cases.
        if (StringUtils.isNullOrEmpty(clusterName)) {
            settings = Settings.builder()
                    .put("client.transport.sniff", true)
                    .put("client.transport.ignore_cluster_name", true)
                    .build();
        } else {
            settings = Settings.builder()
                    .put("cluster.name", clusterName)
                    .put("client.transport.sniff", true)
                    .put("client.transport.ignore_cluster_name", false)
                    .build();
        }


        client = new PreBuiltTransportClient(settings);
        try {
            for (String addressInfo : transportAddress.trim().split("\\s*,\\s*")) {
                String address = addressInfo.split(":")[0];
                int port = Conv.NI(addressInfo.split(":")[1]);
                client.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(address), port));
            }
        } catch (UnknownHostException e) {
            System.out.println("Unknown Host:" + e.getMessage());
        }
        return client;
    }
}
