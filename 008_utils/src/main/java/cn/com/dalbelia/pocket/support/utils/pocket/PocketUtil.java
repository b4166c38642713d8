package cn.com.dalbelia.pocket.support.utils.pocket;

import cn.com.dalbelia.pocket.support.utils.http.HttpClient;
import cn.com.dalbelia.pocket.support.utils.message.Cryptor;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

/**
 * @description iPocket
 */
@Slf4j
public class PocketUtil {
    /**
     * Starts as null; setProperties must run before sendPocket, or the first flag read throws.
     */
    private static PocketProperties pocketProperties;

    public static void setProperties(PocketProperties pocket) {
        pocket.checkInit();

        pocketProperties = pocket;

        log.debug(">> PocketUtil init properties, {}", pocketProperties);
    }

    /**
     * @param salesId        经销商范Id
     * @param iosTitle       苹果标题
     * @param androidTitle   安卓标题
     * @param iosContent     苹果内容
     * @param androidContent 安卓内容
     * @param orderType      事件类型
     * @return 信息推送结果
     */
    public static String sendPocket(long salesId, String iosTitle, String androidTitle, String iosContent, String androidContent, String orderType) throws Exception {
        // 测试环境
        if (pocketProperties.isTest()) {
            // Test is checked before enable, so with the default test=true this fixed success text
            // comes back without any request, whatever enable holds.
            return "{\"code\":1,\"msg\":\"推送成功!\"}";
        }

        // Returned as-is when sending is disabled; json2Map turns this into an empty map.
        String sendResult = "{}";

        boolean isCanSend = pocketProperties.isEnable();
        // 禁止内网服务 不推送
        if (!isCanSend) {
            log.warn(">> PocketUtil sendPocket fail enable:{}", isCanSend);
            return sendResult;
        }

        try {

            MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
            params.add("iosTitle", iosTitle);
            params.add("iosContent", iosContent);
            params.add("andriodTitle", androidTitle);
            params.add("andriodContent", androidContent);

            // The plain text joins the two ids with an underscore, so salesId 42 and orderType "A"
            // give "42_A". It is encrypted with the configured appKey through Cryptor using "DES".
            String encodeData = Cryptor.encode(salesId + "_" + orderType, pocketProperties.getAppKey(), "DES");
            params.add("encodeDatas", encodeData);

            // 调用iPocket接口
            String pocketUrl = pocketProperties.getServerRoot() + "/interface/app/bee/push_news_to_app.jsp";
            if (log.isDebugEnabled()) {
                log.debug(">> PocketUtil sendPocket url:{}, params:{}", pocketUrl, toJson(params));
            }

            // The call always uses HttpClient, even when serverRoot is https, unlike the scheme
            // switch in Phone400Util.
            sendResult = HttpClient.post(pocketUrl, params);

            log.debug(">> PocketUtil sendPocket result:{}", sendResult);

            return sendResult;
        } catch (Exception e) {
            // Wraps encryption and HTTP failures with their cause, so callers see only unchecked
            // exceptions from this block.
            throw new RuntimeException("PocketUtil sendPocket error", e);
        }
    }

    /**
     * One shared mapper for all the helpers below; it is configured once in the static block
     * before the class is used.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        // Relaxes parsing so that replies with comments, unquoted names, single quotes or raw
        // control characters still parse.
        OBJECT_MAPPER.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        OBJECT_MAPPER.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        OBJECT_MAPPER.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        OBJECT_MAPPER.configure(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS.mappedFeature(), true);
        // Unknown properties are not rejected, so extra fields in a reply never fail mapping.
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String toJson(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            log.error("encode(Object)", e);
            // Returns an empty string instead of throwing, so the debug logging callers never
            // break on a value that cannot be serialized.
            return "";
        }
    }

    /**
     * A null or empty input, or invalid JSON, returns an immutable empty map; callers must not add
     * to the result in those cases.
     */
    public static Map<String, Object> json2Map(String jsonStr) {
        if (!StringUtils.isEmpty(jsonStr)) {
            try {
                return OBJECT_MAPPER.readValue(jsonStr, new TypeReference<Map<String, Object>>() {
                });
            } catch (JsonProcessingException e) {
                log.error("encode(Object)", e);
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Same contract as json2Map, but the input must be a JSON array of objects, and an immutable
     * empty list comes back on failure.
     */
    public static List<Map<String, Object>> json2Array(String jsonStr) {
        if (!StringUtils.isEmpty(jsonStr)) {
            try {
                return OBJECT_MAPPER.readValue(jsonStr, new TypeReference<List<Map<String, Object>>>() {
                });
            } catch (JsonProcessingException e) {
                log.error("encode(Object)", e);
            }
        }
        return Collections.emptyList();
    }
}
