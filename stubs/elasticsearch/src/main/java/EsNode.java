// Stand-in host for the tests and the example: launches a real Elasticsearch 5.6.16 node (see the class comment).
import java.nio.file.Files;
import java.util.Collections;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

/**
 * A real Elasticsearch 5.6.16 node for the tests and the example: cluster "elasticsearch" on
 * 127.0.0.1, HTTP port 9200 and transport port 9300, its data in a temporary folder. Started by
 * stubs/start.sh.
 */
public class EsNode extends Node {

    private EsNode(Settings settings) {
        // Node's constructor that takes plugin classes is protected; Netty4Plugin brings HTTP and
        // transport.
        super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class));
    }

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.builder()
                .put("path.home", Files.createTempDirectory("es-node").toString())
                .put("cluster.name", "elasticsearch")
                .put("network.host", "127.0.0.1")
                .put("http.port", 9200)
                .put("transport.tcp.port", 9300)
                .put("transport.type", "netty4")
                .put("http.type", "netty4")
                .build();
        new EsNode(settings).start();
        // The node's threads don't keep the JVM up.
        Thread.currentThread().join();
    }
}
