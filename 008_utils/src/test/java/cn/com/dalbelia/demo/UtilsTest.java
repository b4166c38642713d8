package cn.com.dalbelia.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.dalbelia.pocket.support.utils.phone400.Phone400Properties;
import cn.com.dalbelia.pocket.support.utils.phone400.Phone400Util;
import cn.com.dalbelia.pocket.support.utils.pocket.PocketProperties;
import cn.com.dalbelia.pocket.support.utils.pocket.PocketUtil;
import cn.com.dalbelia.pocket.support.utils.properties.UtilsProperties;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(properties = {"common.utils.pocket.test=false", "common.utils.pocket.enable=true",
        "common.utils.pocket.app-key=pocket-app-key", "common.utils.phone400.server-root= "})
@SpringBootApplication
class UtilsTest {
    static final MockWebServer SERVER = new MockWebServer();

    @Autowired
    UtilsProperties utilsProperties;

    @DynamicPropertySource
    static void serverRoot(DynamicPropertyRegistry registry) {
        registry.add("common.utils.pocket.server-root", () -> "http://127.0.0.1:" + SERVER.getPort());
    }

    private static Map<String, String> form(RecordedRequest request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : null);
        }
        return form;
    }

    @Test
    void sendPocketPostsTheEncryptedNoticeOnlyWhenEnabledAndNotTesting() throws Exception {
        SERVER.enqueue(new MockResponse().setBody("{\"code\":1}"));
        assertThat(PocketUtil.sendPocket(42, "新订单", "new order", "ios body", "android body", "order")).isEqualTo("{\"code\":1}");
        RecordedRequest request = SERVER.takeRequest();
        assertThat(request.getPath()).isEqualTo("/interface/app/bee/push_news_to_app.jsp");
        Map<String, String> form = form(request);
        assertThat(form).containsEntry("iosTitle", "新订单").containsEntry("andriodTitle", "new order")
                .containsEntry("iosContent", "ios body").containsEntry("andriodContent", "android body");
        assertThat(new SymmetricCrypto("DES", "pocket-app-key".getBytes()).decryptStr(form.get("encodeDatas"))).isEqualTo("42_order");

        PocketProperties pocket = utilsProperties.getPocket();
        int requests = SERVER.getRequestCount();
        try {
            pocket.setTest(true);
            assertThat(PocketUtil.sendPocket(1, "t", "t", "c", "c", "o")).isEqualTo("{\"code\":1,\"msg\":\"推送成功!\"}");
            pocket.setTest(false);
            pocket.setEnable(false);
            assertThat(PocketUtil.sendPocket(1, "t", "t", "c", "c", "o")).isEqualTo("{}");
        } finally {
            pocket.setEnable(true);
        }
        assertThat(SERVER.getRequestCount()).isEqualTo(requests);
    }

    @Test
    void blacklistSyncPostsOverHttpAndHttps() throws Exception {
        Phone400Properties phone400 = utilsProperties.getPhone400();
        assertThat(phone400.getServerRoot()).isEqualTo("http://price.autoportal.example");

        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        MockWebServer httpsServer = new MockWebServer();
        httpsServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        try {
            for (MockWebServer server : new MockWebServer[]{SERVER, httpsServer}) {
                phone400.setServerRoot(server.url("").toString().replaceAll("/$", ""));
                server.enqueue(new MockResponse().setBody("{code: 1, 'phone': '13800000000'}"));
                Map<String, Object> result = Phone400Util.phone400BlacklistSync(1, "13800000000", "add", "d1", "user", "pass", "i4",
                        "ent-1", "b1");
                assertThat(result).containsEntry("code", 1).containsEntry("phone", "13800000000");
                RecordedRequest request = server.takeRequest();
                assertThat(request.getPath()).isEqualTo("/dealershop/intf/blacklist400/sync");
                assertThat(form(request)).containsEntry("type", "1").containsEntry("phone", "13800000000")
                        .containsEntry("entId", "ent-1").containsEntry("passwordDulihao", "pass")
                        .containsEntry("id400", "i4");
            }
            phone400.setServerRoot("http://127.0.0.1:1");
            assertThatThrownBy(() -> Phone400Util.phone400BlacklistSync(1, "1", "add", "d", "u", "p", "i", "e", "b"))
                    .isInstanceOf(RuntimeException.class).hasMessage(">> Phone400Util blacklistSync error");
        } finally {
            httpsServer.shutdown();
        }
    }

    @Test
    void jsonHelpersReadLenientJsonAndGiveEmptyResultsOtherwise() {
        assertThat(PocketUtil.json2Map("{/* note */ name: 'a', \"n\": 1}")).containsEntry("name", "a").containsEntry("n", 1);
        assertThat(PocketUtil.json2Array("[{id: 1}, {'id': 2}]")).extracting(m -> m.get("id")).containsExactly(1, 2);
        assertThat(PocketUtil.json2Map("not json")).isEmpty();
        assertThat(PocketUtil.json2Array("{}")).isEmpty();
        assertThat(PocketUtil.json2Map(PocketUtil.toJson(Collections.singletonMap("k", "v")))).containsEntry("k", "v");
    }
}
